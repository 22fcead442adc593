/*
 * Sets custom variables before and after launch and reads, in order, each custom_variables body
 * the server received. A variable set to null is dropped from what is sent, and a map is sent as
 * one body with exactly its keys. A later single change is sent alone, not merged with the earlier
 * variables.
 */
package com.evdedex.mobile.android.visit;

import static org.junit.Assert.assertEquals;

import com.evdedex.mobile.android.EvdeDex;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/**
 * Job: setCustomVariable / setCustomVariables reach the visit server with the next request, also
 * those set before the visit service started.
 */
public class CustomVariablesTest extends VisitTest
{
	@Test
	public void customVariablesReachTheServer() throws Exception
	{
		server.setSkill("default", "general", true);
		EvdeDex.setCustomVariable("entry", "push");
		EvdeDex.setCustomVariable("coupon", null);
		launchWithTab();
		// coupon, set to null, is absent from the first body, which holds only entry.
		assertEquals("{\"entry\":\"push\"}", server.await("custom_variables", 0, 20000).toString());

		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("plan", "gold");
		vars.put("items", 3);
		EvdeDex.setCustomVariables(vars);
		waitFor("the variables", () -> server.received("custom_variables").size() > 1);
		JSONObject sent = server.received("custom_variables").get(1);
		assertEquals("gold", sent.getString("plan"));
		assertEquals(3, sent.getInt("items"));
		// A length of 2 shows the earlier entry variable is not repeated alongside the map.
		assertEquals(2, sent.length());

		EvdeDex.setCustomVariable("plan", "silver");
		waitFor("the changed variable", () -> server.received("custom_variables").size() > 2);
		assertEquals("{\"plan\":\"silver\"}", server.received("custom_variables").get(2).toString());
	}
}
