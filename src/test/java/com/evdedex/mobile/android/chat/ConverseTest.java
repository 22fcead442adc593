/*
 * Drives a whole conversation through the chat screen's views and a scripted server. Each step is
 * checked either by what the server received or by what the screen shows. A delegate installed
 * before startChat appends every unread count it is given to a list, so later waits can compare
 * the list's text against exact sequences such as [1] and then [1, 2]. The order of steps matters:
 * the chat is hidden before the agent's next line so that line counts as unread, and the host goes
 * to the background before the last line so a notification is expected.
 */
package com.evdedex.mobile.android.chat;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.LPMobileDelegateBase;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.ui.chat.CircleBadgeCounter;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job 2: the visitor's line reaches the server (a blank one does not), the agent's line shows,
 * agent typing and an advisory show in the top bar. With the chat hidden, agent lines raise the
 * unread counter (badge on the tab, the host's delegate) and, in the background, a notification.
 */
public class ConverseTest extends ChatTest
{
	@Test
	public void visitorAndAgentTalk() throws Exception
	{
		// A copy-on-write list, so appends from the delegate and reads inside the waits need no
		// locking; read in order, it is the history of counts.
		final List<Integer> unread = new CopyOnWriteArrayList<Integer>();
		// Set before startChat so this delegate is in place for every agent line in the test.
		ChatServiceFactory.getInstance().setDelegateAPI(new LPMobileDelegateBase()
		{
			@Override
			public void onNewUnreadAgentMessage(int count)
			{
				unread.add(count);
			}
		});
		startChat();
		EditText text = (EditText) chat().findViewById(5);
		Button send = (Button) chat().findViewById(6);
		// A line of only spaces is clicked through send here; the count of received lines checked
		// further down shows it never reached the server.
		assertFalse("send is off while nothing is typed", send.isEnabled());
		text.setText("   ");
		send.performClick();
		text.setText("Where is my order?");
		assertTrue(send.isEnabled());
		send.performClick();
		// The first line message the server receives carries the typed text exactly as typed.
		assertEquals("Where is my order?", server.await("line", 0, 5000).getString("text"));
		assertEquals("typing_start", server.await("advisory", 0, 5000).getString("action"));
		// Sending clears the input field.
		assertEquals("", text.getText().toString());
		waitFor("the visitor's line", () -> shows(screen(), "Where is my order?"));
		// the visitor asks for the transcript by e-mail
		ChatServiceFactory.getInstance().getChatService(null).getChatManager().sendChatHistory("visitor@example.com");
		assertEquals("[\"visitor@example.com\"]", server.await("chat_history", 0, 5000).getJSONArray("email_addresses").toString());

		server.say("It ships today");
		waitFor("the agent's line", () -> shows(screen(), "Agent: It ships today"));
		server.typing();
		// Each check calls elapse(100) first, so time passes before the top bar's text is read
		// again.
		waitFor("agent typing in the top bar", () -> { elapse(100); return shows(chat().findViewById(1), "Agent is typing..."); });
		server.notification("Transferring you to billing");
		waitFor("the advisory in the top bar", () -> { elapse(100); return shows(chat().findViewById(1), "Transferring you to billing"); });
		assertEquals("the blank line was not sent", 1, server.received("line").size());
		// Still empty, because agent lines that arrive while the chat is showing raise no unread
		// count.
		assertEquals("[]", unread.toString());

		// the visitor hides the chat
		chat().findViewById(4).performClick();
		waitFor("the chat hidden and the tab back", () -> chat() == null && StateHandler.getTabState() == StateHandler.TabState.ON);
		server.say("Are you still there?");
		// The first agent line after hiding hands the delegate a count of 1.
		waitFor("one unread line for the delegate", () -> unread.toString().equals("[1]"));
		assertEquals(1, EvdeDex.getUnreadAgentMsgCounter());
		waitFor("the badge on the tab", () -> ((View) overlay(CircleBadgeCounter.class).getParent()).isShown());
		// While the app is in front, the unread line raises the badge but posts no notification.
		assertFalse(notified("New chat message"));

		host.toBackground();
		elapse(200);
		waitFor("the app in the background", () -> !ApplicationLifecycleHandler.isAppForeground());
		server.say("I will close this chat soon");
		// The second hidden line gives 2, so counts add up rather than start again at 1.
		waitFor("two unread lines for the delegate", () -> unread.toString().equals("[1, 2]"));
		waitFor("the notification", () -> notified("New chat message"));
	}
}
