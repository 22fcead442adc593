/*
 * Follows one chat from the tab tap to an agent joining, then checks that the invitation calls and
 * an unavailable skill leave the active chat alone. It then backs out of the chat screen while the
 * agent sends two lines. EvdeDex.chatInProgress turns true before an agent joins and stays true
 * while the screen is closed. getUnreadAgentMsgCounter counts the agent lines sent while the
 * screen is gone and resets to zero when the tab reopens it. The delegate record in told shows
 * that no coldLead or disable notice reaches the host.
 */
package com.evdedex.mobile.android.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.evdedex.example.ExampleActivity;
import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/**
 * Job: chatInProgress() and getUnreadAgentMsgCounter() as a chat goes on; the invitation calls
 * change nothing while a chat is active.
 */
public class ChatInProgressTest extends VisitTest
{
	@Test
	public void chatInProgressAndUnreadMessages() throws Exception
	{
		server.setSkill("default", "general", true);
		server.setNextInterval(1);
		recordDelegate();
		ExampleActivity main = launchWithTab();
		assertFalse(EvdeDex.chatInProgress());

		((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).performClick();
		waitFor("the chat screen", () -> server.engagementId() != null && host.activity(ChatMainActivity.class) != null);
		server.survey("prechat", new JSONObject());
		// chatInProgress is already true while the visitor waits for an agent, before
		// isInActiveChat turns true.
		waitFor("waiting for an agent", EvdeDex::chatInProgress);
		server.join();
		waitFor("the agent", StateHandler::isInActiveChat);

		// while the chat is active the invitation calls report nothing, and the chat stays
		// available when the skill's agents are not
		told.clear();
		EvdeDex.setInvitationNotAvailable();
		EvdeDex.setInvitationShown();
		server.setSkill("default", "general", false);
		int sent = server.received("visit").size();
		// Two requests are awaited, so at least one full poll runs after the funnel calls and the
		// skill change.
		waitFor("two visit requests", () -> server.received("visit").size() > sent + 1);
		List<JSONObject> visits = server.received("visit");
		// funnel_state stays past VISITTED, so setInvitationNotAvailable did not reset the stage
		// during the chat.
		assertTrue(visits.get(visits.size() - 1).getInt("funnel_state") > StateHandler.Funnels.VISITTED.getFunnelState());
		assertFalse(told.contains("event coldLead"));
		assertFalse(told.contains("enabled false"));

		// the visitor goes back to the app: agent lines are counted until the chat is opened again
		host.activity(ChatMainActivity.class).onBackPressed();
		// onBackPressed closes the chat screen without ending the chat; chatInProgress is still
		// true below.
		waitFor("the app", () -> host.activity(ChatMainActivity.class) == null);
		server.say("Still there?");
		server.say("Your order shipped.");
		waitFor("two unread messages", () -> EvdeDex.getUnreadAgentMsgCounter() == 2);
		assertTrue(EvdeDex.chatInProgress());
		waitFor("the tab", this::tabShown);
		((ViewGroup) tab()).getChildAt(0).performClick();
		waitFor("the chat screen again", () -> host.activity(ChatMainActivity.class) != null);
		// Reopening the screen from the tab resets the counter to zero.
		assertEquals(0, EvdeDex.getUnreadAgentMsgCounter());
	}
}
