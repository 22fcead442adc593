/*
 * Checks, in one run, that the chat tab and getEnabled follow the skill picked by setSkill. The
 * server's table starts with acme/sales on and acme/support off, and routing starts on sales.
 * Picking support hides the tab, and a custom-variable change then sends a request naming
 * acme/support. Swapping the two skills' availability brings the tab back, and picking acme/sales
 * again hides it.
 */
package com.evdedex.mobile.android.visit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdedex.mobile.android.EvdeDex;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Job: setSkill(skill) / setSkill(account, skill) choose the skill whose availability the tab
 * follows (the default account's skills are not consulted then); getEnabled answers per skill.
 */
public class SkillTest extends VisitTest
{
	@Test
	public void availabilityFollowsTheChosenSkill() throws Exception
	{
		server.setSkill("acme", "sales", true);
		server.setSkill("acme", "support", false);
		server.setSkill("default", "general", true);
		server.setRouting("acme", "sales");
		launchWithTab();
		// the start sends two requests; an answer still on its way would route back to sales
		waitFor("both start requests", () -> server.received("visit").size() == 2);
		host.run(500);
		assertTrue(EvdeDex.getEnabled("sales"));
		assertFalse(EvdeDex.getEnabled("support"));
		assertTrue(EvdeDex.getEnabled("default", "general"));

		EvdeDex.setSkill("support");
		waitFor("the tab to hide", () -> !tabShown());
		// The test relies on a custom-variable change sending a visit request at once, so that the
		// next body carries the chosen account and skill.
		EvdeDex.setCustomVariable("step", 1);
		waitFor("a request for support", () -> {
			JSONObject last = server.received("visit").get(server.received("visit").size() - 1);
			return "acme".equals(last.optString("account")) && "support".equals(last.optString("skill"));
		});

		// The table is changed before step 2, so the answer to the request step 2 triggers carries
		// support on and sales off.
		server.setSkill("acme", "support", true);
		server.setSkill("acme", "sales", false);
		EvdeDex.setCustomVariable("step", 2);
		waitFor("the tab for support", this::tabShown);
		assertTrue(EvdeDex.getEnabled("support"));

		// The two-argument form names the account directly; the changed table now marks acme/sales
		// off.
		EvdeDex.setSkill("acme", "sales");
		waitFor("the tab to hide for sales", () -> !tabShown());
		assertFalse(EvdeDex.getEnabled("acme", "sales"));
	}
}
