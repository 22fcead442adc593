/*
 * Drives one whole chat under Robolectric, step by step. It launches ExampleActivity, waits for
 * the visit and the chat tab, and taps the button. The server then has an agent join and greet, a
 * visitor line is typed and sent from the chat screen, and the agent ends the chat. Each step
 * polls host.runUntil for up to 30000 ms, then prints the state it reached.
 */
package com.evdedex.example;

import com.evdedex.mobile.android.SdkTest;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example host under Robolectric against the stand-in servers and prints the SDK's log:
 * mvn -q test -Dtest=ExampleRun
 */
public class ExampleRun extends SdkTest
{
	@Test
	public void run() throws Exception
	{
		// Sends android.util.Log output to the console, so the SDK's log lines interleave with the
		// lines printed by say.
		ShadowLog.stream = System.out;
		server.setSkill("default", "general", true);
		say("stand-in servers on https://localhost:" + server.port());

		// launch returns the controller after setup, so onCreate, and with it EvdeDex.init, has
		// already run when get() returns the activity.
		final ExampleActivity main = host.launch(ExampleActivity.class).get();
		// Both states must hold at once; runUntil keeps running the looper and delivering starts
		// until they do, or until 30000 ms pass.
		host.runUntil(() -> StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_LAUNCHED
				&& StateHandler.getTabState() == StateHandler.TabState.ON, 30000);
		say("visit " + StateHandler.getVisitLifeCycle() + ", chat tab " + StateHandler.getTabState());

		say("the visitor taps \"" + main.chatButton.getText() + "\"");
		main.chatButton.performClick();
		// host.activity stays null until deliverStarts, which runUntil calls on every pass, has
		// created the chat activity the SDK started.
		host.runUntil(() -> server.engagementId() != null && host.activity(ChatMainActivity.class) != null, 30000);
		say("chat screen " + host.activity(ChatMainActivity.class) + ", state " + StateHandler.getChatLifecycle());

		server.survey("prechat", new JSONObject());
		server.join();
		server.say("Hello, how can I help?");
		host.runUntil(() -> StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.IN_CHAT
				&& host.activity(ChatMainActivity.class).findViewById(5) != null, 30000);
		say("agent joined, state " + StateHandler.getChatLifecycle());

		EditText text = (EditText) host.activity(ChatMainActivity.class).findViewById(5);
		text.setText("Hi, I need help with my order");
		// View 6 is clicked to send the text typed into view 5; the wait below ends once the
		// server has recorded something under "line".
		host.activity(ChatMainActivity.class).findViewById(6).performClick();
		host.runUntil(() -> !server.received("line").isEmpty(), 30000);
		say("the agent got: " + server.received("line"));

		server.endChat();
		host.runUntil(() -> StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.CHAT_END_ALERT, 30000);
		say("agent ended the chat, state " + StateHandler.getChatLifecycle());
		server.stop();
	}

	private static void say(String line)
	{
		System.out.println("==== EXAMPLE: " + line);
	}
}
