/*
 * Runs four starts through the start helper, and each one is checked against the intro at its own
 * index. The server's intro list grows by one per start, so the final openChat's intro is at index
 * 4. Every start must end its chat before the next can begin.
 */
package com.evdedex.mobile.android.chat;

import static org.junit.Assert.*;

import android.view.View;

import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.StateHandler.ChatLifeCycle;
import com.evdedex.mobile.android.ui.chat.VerticalTabTextView;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Job 1, one chat after another in one visit. beginChat with a skill, with an account and a skill,
 * the deprecated open and a click on the chat tab each send the intro and open the chat screen with
 * the server's pre-chat survey; leaving the unanswered survey ends that chat. Last, the host's chat
 * button (EvdeDex.beginChat) opens the chat screen with its loading screen, and with no pre-chat
 * survey the chat window follows.
 */
public class BeginChatTest extends ChatTest
{
	/**
	 * One mandatory text question. start waits for the header text to appear on screen.
	 */
	static final String SURVEY = "{\"id\":7,\"header\":\"Before we start\",\"questions\":[{\"id\":1,\"logic_id\":1,\"order\":0,"
			+ "\"label\":\"Name\",\"type\":\"text_field\",\"mandatory\":true,\"validation\":\"\"}]}";

	@Test
	public void eachStartOpensTheChat() throws Exception
	{
		launchHost();
		start(() -> EvdeDex.beginChat(main, "sales"), 0, null, "sales");
		start(() -> EvdeDex.beginChat(main, "acme", "support"), 1, "acme", "support");
		start(() -> EvdeDex.open(main), 2, null, null);
		// Clicks the parent of the overlay's VerticalTabTextView rather than the text view itself.
		start(() -> ((View) overlay(VerticalTabTextView.class).getParent()).performClick(), 3, null, null);

		openChat();
		// The same visitor id on the fifth intro shows that all five chats ran in one visit.
		assertEquals("vis1", server.received("intro").get(4).getString("visitor_id"));
		assertNotNull(fragment("LoadingScreenFragment"));
		assertTrue("loading screen", shows(screen(), "Connecting"));
		// An empty prechat object means no survey, so the chat window is expected to follow.
		server.survey("prechat", new JSONObject());
		waitFor("the chat window", () -> fragment("ChatMainWindowFragment") != null && shows(screen(), "End chat")
				&& fragment("LoadingScreenFragment") == null);
		// No agent has joined yet, so the chat is still waiting for acceptance.
		assertEquals(ChatLifeCycle.WAITING_AGENT_ACCEPT, StateHandler.getChatLifecycle());
		assertTrue("welcome text", shows(screen(), "Hi"));
	}

	private void start(Runnable action, int n, String account, String skill) throws Exception
	{
		// Waits for the tab to be ON again before each start, since the previous chat's end has to
		// restore it.
		waitFor("the chat tab", () -> StateHandler.getTabState() == StateHandler.TabState.ON);
		action.run();
		// Waits for exactly n+1 intros together with an open chat screen.
		waitFor("intro " + n, () -> server.received("intro").size() == n + 1 && chat() != null);
		JSONObject intro = server.received("intro").get(n);
		// optString with a null default turns a missing key into null, which matches the null
		// expectations.
		assertEquals(account, intro.optString("account", null));
		assertEquals(skill, intro.optString("skill", null));
		server.survey("prechat", new JSONObject(SURVEY));
		waitFor("pre-chat survey " + n, () -> fragment("SurveyFragment") != null && shows(screen(), "Before we start"));
		// Pressing back on the unanswered survey ends the chat. The wait needs both the screen
		// closed and the lifecycle back to NOT_IN_CHAT.
		chat().onBackPressed();
		waitFor("chat " + n + " ended", () -> chat() == null && StateHandler.getChatLifecycle() == ChatLifeCycle.NOT_IN_CHAT);
	}
}
