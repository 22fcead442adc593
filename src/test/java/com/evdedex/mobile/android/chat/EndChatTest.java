/*
 * Runs five chats in one test against the same host and server, so what one ending leaves behind,
 * such as the lifecycle state and the count of outro messages, carries into the next. chat() opens
 * each one and can queue a post-chat survey first. Each chat is then ended by the end button
 * (endByButton) or by the server (closeSessionEndedAlert), and waitForClosed or waitForSurvey
 * checks where that ending led. Every endChatSession callback appends its name plus ok or failed
 * to calls, so the list's text shows which callbacks ran and in what order.
 */
package com.evdedex.mobile.android.chat;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.ViewGroup;

import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.service.LPMobileEndChatCallback;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.StateHandler.ChatLifeCycle;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job 3, one chat after another in one visit: the visitor's end button and its confirmation send
 * the logout and close the chat, or lead to the post-chat survey; the agent's outro shows the
 * session-ended alert, then closes the chat or shows the post-chat survey; EvdeDex.endChatSession
 * ends an open chat and calls onSuccess, and calls it at once with no chat.
 */
public class EndChatTest extends ChatTest
{
	/**
	 * A post-chat survey with one free-text question; its header is what waitForSurvey looks for
	 * on screen.
	 */
	static final String SURVEY = "{\"id\":9,\"header\":\"How did we do?\",\"questions\":[{\"id\":1,\"logic_id\":1,\"order\":0,"
			+ "\"label\":\"Comments\",\"type\":\"text_area\"}]}";

	/**
	 * Shared by every callback() instance; a copy-on-write list, so callbacks can append while the
	 * waits read it.
	 */
	final List<String> calls = new CopyOnWriteArrayList<String>();

	@Test
	public void chatsEnd() throws Exception
	{
		launchHost();
		// With no chat open, onSuccess is already recorded when endChatSession returns, which is
		// why a plain assert follows instead of a wait.
		EvdeDex.endChatSession(callback("no chat yet"));
		assertEquals("[no chat yet ok]", calls.toString());

		chat(false);
		endByButton();
		waitForClosed();

		chat(true);
		endByButton();
		waitForSurvey();
		chat().onBackPressed();
		waitFor("leave the survey?", () -> "Do you want to leave the survey?".equals(alert()));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForClosed();
		// Leaving the survey still sends it, with the type postchat.
		assertEquals("postchat", server.received("survey").get(0).getString("type"));

		chat(false);
		EvdeDex.endChatSession(callback("open chat"));
		// Three outros: the two button endings plus this one. calls reaching 2 means onSuccess ran
		// for the open chat.
		waitFor("the logout and onSuccess", () -> server.received("outro").size() == 3 && calls.size() == 2);
		waitForClosed();
		// elapse(2500) lets time pass after the close before endChatSession is called with nothing
		// open; that call's onSuccess is then recorded at once.
		elapse(2500);
		EvdeDex.endChatSession(callback("chat over"));
		assertEquals("[no chat yet ok, open chat ok, chat over ok]", calls.toString());

		chat(false);
		server.endChat();
		closeSessionEndedAlert();
		waitForClosed();

		chat(true);
		server.endChat();
		closeSessionEndedAlert();
		waitForSurvey();
		// The two button endings and endChatSession account for all three outros; the two endings
		// from the server added none.
		assertEquals("the agent's end sends no logout", 3, server.received("outro").size());
	}

	/** Opens a chat with an agent line, after the post-chat survey if asked. */
	private void chat(boolean postChatSurvey) throws Exception
	{
		openChat();
		joinChat();
		if (postChatSurvey)
			server.survey("postchat", new JSONObject(SURVEY));
		server.say("Anything else?");
		waitFor("the agent's line", () -> shows(screen(), "Anything else?"));
	}

	private void endByButton() throws Exception
	{
		// Counted before the click, so the wait expects exactly one more outro however many
		// earlier chats sent. The first child of the view with id 0x3ea is the end button clicked
		// next.
		int outros = server.received("outro").size();
		((ViewGroup) chat().findViewById(0x3ea)).getChildAt(0).performClick();
		waitFor("the confirmation", () -> "Do you want to end this chat?".equals(alert()));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the logout", () -> server.received("outro").size() == outros + 1);
	}

	private void closeSessionEndedAlert() throws Exception
	{
		waitFor("the session-ended alert", () -> "The agent has ended this chat.".equals(alert()));
		// Dismissing with the neutral button is what lets the chat go on to close or to the
		// survey.
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
	}

	private void waitForSurvey() throws Exception
	{
		// Both the fragment and its header text must be present, so a survey fragment with no
		// content does not pass.
		waitFor("the post-chat survey", () -> fragment("SurveyFragment") != null && shows(screen(), "How did we do?"));
		assertEquals(ChatLifeCycle.POST_CHAT_SURVEY, StateHandler.getChatLifecycle());
	}

	private void waitForClosed() throws Exception
	{
		// The screen gone and the lifecycle back at NOT_IN_CHAT together are what allow the next
		// chat() to open a fresh chat.
		waitFor("the chat screen closed", () -> chat() == null && StateHandler.getChatLifecycle() == ChatLifeCycle.NOT_IN_CHAT);
	}

	private LPMobileEndChatCallback callback(final String name)
	{
		return new LPMobileEndChatCallback()
		{
			@Override
			public void onSuccess()
			{
				calls.add(name + " ok");
			}

			@Override
			public void onFailed()
			{
				calls.add(name + " failed");
			}
		};
	}
}
