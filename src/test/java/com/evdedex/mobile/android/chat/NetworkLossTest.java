/*
 * Turns the host's network off and on during a chat, and watches the server's capabilities
 * requests to tell when a new event stream starts. Counting them before going offline means the
 * wait needs exactly one more, whatever startChat sent. The second loss happens with the app in
 * the background, where a notification is checked instead of the alert.
 */
package com.evdedex.mobile.android.chat;

import static org.junit.Assert.*;

import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.StateHandler.ChatLifeCycle;

import org.junit.Test;

/**
 * Job 6: losing the network during a chat shows the disconnected alert (a notification when the app
 * is in the background); when the network returns the chat reconnects and agent lines arrive again.
 */
public class NetworkLossTest extends ChatTest
{
	@Test
	public void chatSurvivesNetworkLoss() throws Exception
	{
		startChat();
		int streams = server.received("capabilities").size();
		host.setOnline(false);
		waitFor("the disconnected alert", () -> "The network connection was lost, so the chat has ended.".equals(alert()));
		host.setOnline(true);
		waitFor("a new event stream", () -> server.received("capabilities").size() == streams + 1);
		// The lifecycle is IN_CHAT again after the reconnect, even though the alert said the chat
		// had ended.
		assertEquals(ChatLifeCycle.IN_CHAT, StateHandler.getChatLifecycle());
		server.say("Welcome back");
		waitFor("the agent's line", () -> shows(screen(), "Welcome back"));

		host.toBackground();
		elapse(200);
		waitFor("the app in the background", () -> !ApplicationLifecycleHandler.isAppForeground());
		host.setOnline(false);
		waitFor("the disconnected notification", () -> notified("No connection"));
	}
}
