/*
 * Opens the chat screen, sends a pre-chat survey with one mandatory question, and taps Cancel on
 * its header page before any answer is given. The checks then confirm the screen is destroyed, the
 * lifecycle is back at NOT_IN_CHAT, no chat is in progress, and the server received no survey.
 */
package com.evdedex.mobile.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;

import org.junit.Test;

/** Job: Cancel on the pre-chat survey's header page, with no answers, ends the chat. */
public class PreChatCancelTest extends ScreenTest
{
	@Test
	public void cancelEndsChat() throws Exception
	{
		ChatMainActivity screen = openChat();
		survey("prechat", "{'id':7,'header':'Before we start','questions':["
				+ "{'id':1,'order':0,'label':'Name','type':'text_field','mandatory':true}]}");
		tap(page("Before we start"), "Cancel");
		waitFor("the chat screen to close", () -> screen.isDestroyed());
		assertEquals(StateHandler.ChatLifeCycle.NOT_IN_CHAT, StateHandler.getChatLifecycle());
		assertFalse(EvdeDex.chatInProgress());
		assertTrue(server.received("survey").isEmpty());
	}
}
