/*
 * After opening a chat, sets three lifecycle states in turn. For each, it launches
 * ChatAlertActivity directly, checks the alert message and presses the positive button. It then
 * checks that the activity is destroyed and the state reset, so each round starts from the
 * NOT_IN_CHAT the previous round left.
 */
package com.evdedex.mobile.android.chat;

import static org.junit.Assert.*;

import android.content.DialogInterface;

import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.StateHandler.ChatLifeCycle;
import com.evdedex.mobile.android.ui.ChatAlertActivity;

import org.junit.Test;

/**
 * Job 7: ChatAlertActivity, when started, shows the alert for the chat's state and, once closed,
 * finishes and leaves the chat NOT_IN_CHAT.
 */
public class ChatAlertActivityTest extends ChatTest
{
	@Test
	public void alertActivityShowsTheStateAlert() throws Exception
	{
		launchHost();
		openChat();
		show(ChatLifeCycle.CHAT_ENDED, "The agent has ended this chat.");
		show(ChatLifeCycle.NETWORK_DISCONNECTED, "The network connection was lost, so the chat has ended.");
		show(ChatLifeCycle.SHOW_CHAT_FAILED_ALERT, "The chat could not start. Please try again later.");
	}

	private void show(ChatLifeCycle state, String message) throws Exception
	{
		// Set before the launch so the alert shown reflects this state.
		StateHandler.setChatLifecycle(state);
		ChatAlertActivity alertScreen = host.launch(ChatAlertActivity.class).get();
		waitFor(state + " alert", () -> message.equals(alert()));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the alert closed", () -> alertScreen.isDestroyed());
		assertEquals(ChatLifeCycle.NOT_IN_CHAT, StateHandler.getChatLifecycle());
		// Once closed, no alert dialog is left showing.
		assertNull(dialog());
	}
}
