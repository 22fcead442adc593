/*
 * Calls the three invitation methods in sequence and reads the funnel bodies and visit requests
 * the server received. Not shown followed by shown sends hotlead and invitation once each and
 * moves the visit's funnel_state to INVITED. Repeating either call at the same stage sends
 * nothing. setInvitationNotAvailable tells the delegate coldLead and returns funnel_state to
 * VISITTED, after which a shown invitation sends hotlead and invitation again.
 */
package com.evdedex.mobile.android.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.example.ExampleActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Job: setInvitationShown / NotShown / NotAvailable send the funnel events to the server once per
 * stage; "not available" puts the visit back to the first stage.
 */
public class FunnelTest extends VisitTest
{
	@Test
	public void invitationFunnel() throws Exception
	{
		server.setSkill("default", "general", true);
		server.setAppSetting("button_visibility", 2);
		server.setNextInterval(1);
		recordDelegate();
		host.launch(ExampleActivity.class);
		waitFor("the visit", () -> StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_LAUNCHED);

		EvdeDex.setInvitationNotShown();
		waitFor("hotlead", () -> events().size() == 1);
		EvdeDex.setInvitationShown();
		waitFor("invitation", () -> events().size() == 2);
		waitFor("the stage in a visit request", () -> lastFunnelState() == StateHandler.Funnels.INVITED.getFunnelState());
		// Repeats at the stage already reached; the final count of four shows that they sent
		// nothing.
		EvdeDex.setInvitationShown();
		EvdeDex.setInvitationNotShown();

		EvdeDex.setInvitationNotAvailable();
		// Checked right after the call with no wait, so the delegate is told before
		// setInvitationNotAvailable returns.
		assertTrue(told.contains("event coldLead"));
		waitFor("the first stage in a visit request", () -> lastFunnelState() == StateHandler.Funnels.VISITTED.getFunnelState());
		// From the first stage, a single shown call sends both hotlead and invitation.
		EvdeDex.setInvitationShown();
		waitFor("the funnel again", () -> events().size() == 4);
		assertEquals("[hotlead, invitation, hotlead, invitation]", events().toString());
	}

	private int lastFunnelState() throws Exception
	{
		// Throws if no visit request has arrived yet; the callers run only after the visit is
		// launched.
		List<JSONObject> visits = server.received("visit");
		return visits.get(visits.size() - 1).getInt("funnel_state");
	}

	private List<String> events() throws Exception
	{
		List<String> events = new ArrayList<String>();
		for (JSONObject e : server.received("funnel"))
			events.add(e.getString("event"));
		return events;
	}
}
