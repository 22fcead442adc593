/*
 * One test in three phases that share the host's state. It moves the stored strings file aside and
 * taps, restores the file and taps again, then goes offline and taps a third time. Each phase
 * starts from the lifecycle the previous one left.
 */
package com.evdedex.mobile.android.chat;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.StateHandler.ChatLifeCycle;

import org.junit.Test;

import java.io.File;

/**
 * Job 1 failing: without the stored chat strings the chat does not open and a failure notification
 * is posted; the next tap shows the failure alert, which closes the chat. Offline no chat opens.
 * No intro reaches the server.
 */
public class BeginChatFailureTest extends ChatTest
{
	@Test
	public void chatFailsWithoutStringsOrNetwork() throws Exception
	{
		launchHost();
		// The strings file lives in the app's private "data" directory. Renaming it keeps its
		// contents so it can be restored later.
		File strings = new File(host.app.getDir("data", Context.MODE_PRIVATE), "localizedStrings");
		File aside = new File(strings.getPath() + ".aside");
		// The rename is asserted, so a missing file fails the test instead of quietly testing
		// nothing.
		assertTrue(strings.renameTo(aside));
		tapChat();
		// the notification's texts come from the missing strings, so it has no title
		waitFor("the failure notification", () -> notified(""));
		// Half a second more after the notification checks that no chat screen opens late.
		host.run(500);
		assertNull(chat());

		assertTrue(aside.renameTo(strings));
		tapChat();
		waitFor("the failure alert", () -> chat() != null && "The chat could not start. Please try again later.".equals(alert()));
		// The alert's neutral button is the one that closes the chat screen.
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor("the chat screen closed", () -> chat() == null);

		host.setOnline(false);
		tapChat();
		host.run(500);
		assertNull(chat());
		// Offline, the failed state is kept even though no screen opens.
		assertEquals(ChatLifeCycle.SHOW_CHAT_FAILED_ALERT, StateHandler.getChatLifecycle());
		// Covers all three phases: no tap sent an intro.
		assertTrue(server.received("intro").isEmpty());
	}

	/**
	 * Taps the first child of the host's content view, the same button ChatTest.openChat taps, but
	 * without waiting for an engagement.
	 */
	private void tapChat()
	{
		((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).performClick();
	}
}
