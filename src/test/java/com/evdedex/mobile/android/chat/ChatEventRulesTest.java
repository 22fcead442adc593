/*
 * Both tests share the list calls, to which the fake ChatManager and ChatConnectionHandler append
 * one string per call, so each assertion compares the whole sequence. The first test feeds raw
 * lines through ChatEventStreamParser. The second hands JSON straight to the connection's
 * ChatEventHandler.
 */
package com.evdedex.mobile.android.chat;

import static org.junit.Assert.*;

import com.evdedex.mobile.android.SdkTestRunner;
import com.evdedex.mobile.android.model.Survey;
import com.evdedex.mobile.android.networking.chat.ChatConnectionHandler;
import com.evdedex.mobile.android.networking.chat.ChatEventHandler;
import com.evdedex.mobile.android.networking.chat.ChatEventStreamParser;
import com.evdedex.mobile.android.networking.chat.EventSourceHandler;
import com.evdedex.mobile.android.networking.chat.SSEInputEvent;
import com.evdedex.mobile.android.service.chat.ChatManager;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules under the chat's event stream: the SSE parser (multi-line data, ids, retry, comments,
 * a failing handler) and ChatEventHandler's dispatch of each event type to the ChatManager.
 */
@RunWith(SdkTestRunner.class)
public class ChatEventRulesTest
{
	/**
	 * Shared by the fakes below and cleared per case in the dispatch test.
	 */
	final List<String> calls = new ArrayList<String>();

	/** A chat manager that only records what the event handler asks of it. */
	final ChatManager manager = new ChatManager("localhost")
	{
		@Override public void chatReconnect(int s) { calls.add("reconnect " + s); }
		@Override public void agentEndChat() { calls.add("end"); }
		@Override public void chatConnectionFailed() { calls.add("failed"); }
		@Override public void chatConnected() { calls.add("connected"); }
		@Override public void showAgentTypingStarted() { calls.add("typing"); }
		@Override public void showAdvisory(String m) { calls.add("advisory " + m); }
		@Override public void receiveChatMessage(String t, String s, String id) { calls.add("line " + t + "/" + s + "/" + id); }
		@Override public void receivePciFormMessage(String url, String id) { calls.add("form " + url + "/" + id); }
		@Override public void setSessionID(String id) { calls.add("engagement " + id); }
		@Override public void showChatView() { calls.add("chat view"); }
		@Override public void showSurveyView(Survey s) { calls.add("survey " + s.getType()); }
		@Override public void setShowPostChat(boolean show, Survey s) { calls.add("postchat " + show + " " + s.getType()); }
	};

	/**
	 * Only the retry setting is faked, recorded as "retry" plus the milliseconds; the rest of the
	 * handler is real.
	 */
	final ChatConnectionHandler connection = new ChatConnectionHandler(manager)
	{
		@Override
		public void setReconnectionTimeMillis(long ms)
		{
			calls.add("retry " + ms);
		}
	};

	@Test
	public void parserFollowsTheEventStreamRules()
	{
		ChatEventStreamParser parser = new ChatEventStreamParser(new EventSourceHandler()
		{
			public void onConnect() {}

			public void onMessage(SSEInputEvent event)
			{
				if (event.toString().contains("boom"))
					throw new IllegalStateException("boom");
				calls.add(event.toString());
			}

			public void onError(Throwable t)
			{
				calls.add("error " + t.getMessage());
			}
		}, connection);
		// Preset to 41, so the first event, which has no id line, carries 41.
		connection.setLastEventId("41");
		// The comment line is dropped. The two data lines join with a newline, and the first blank
		// line dispatches them. The second blank line has no data and dispatches nothing. "retry:
		// 3000" is recorded, while "retry: soon" is not. The boom event throws inside onMessage
		// and reaches onError, after which parsing goes on. "id: 43" sets the id for the last
		// event, and the event line leaves no mark in the recorded output.
		for (String line : new String[] { ": a comment", "data: first", "data:second", "", "", "retry: 3000", "retry: soon",
				"data: {\"type\":\"boom\"}", "", "id: 43", "event: ignored", "data: last", "" })
			parser.line(line);
		assertEquals("[SSEInputEvent{lastEventId='41', data='first\nsecond'}, retry 3000, error boom,"
				+ " SSEInputEvent{lastEventId='43', data='last'}]", calls.toString());
	}

	@Test
	public void eachEventTypeReachesTheChatManager() throws Exception
	{
		// Each pair is an event's JSON and the one call it should cause; null means no call. Note
		// that reintroed without retry_after reconnects with 0, and retry_after -1 ends the chat.
		// An empty prechat shows the chat view, while an empty postchat and a visitor's own line
		// cause nothing.
		String[][] cases = {
				{ "{\"type\":\"reintroed\",\"success\":false,\"retry_after\":5}", "reconnect 5" },
				{ "{\"type\":\"reintroed\",\"success\":false}", "reconnect 0" },
				{ "{\"type\":\"reintroed\",\"success\":false,\"retry_after\":-1}", "end" },
				{ "{\"type\":\"dispatch_error\"}", "failed" },
				{ "{\"type\":\"outro\"}", "end" },
				{ "{\"type\":\"engagement_info\",\"engagement_id\":\"e7\"}", "engagement e7" },
				{ "{\"type\":\"advisory\",\"action\":\"connected\"}", "connected" },
				{ "{\"type\":\"advisory\",\"action\":\"typing_start\"}", "typing" },
				{ "{\"type\":\"advisory\",\"action\":\"notification\",\"data\":{\"message\":\"hold on\"}}", "advisory hold on" },
				{ "{\"type\":\"advisory\",\"action\":\"queued\"}", null },
				{ "{\"type\":\"keep_alive\"}", null },
				{ "{\"type\":\"line\",\"source\":\"agent\",\"text\":\"hi\",\"sender_name\":\"Ann\",\"line_id\":3}", "line hi/Ann/3" },
				{ "{\"type\":\"line\",\"source\":\"visitor\",\"text\":\"echo\"}", null },
				{ "{\"type\":\"pci_form\",\"form_url\":\"https://f/1\",\"form_session_id\":\"s1\"}", "form https://f/1/s1" },
				{ "{\"type\":\"survey\",\"prechat\":{}}", "chat view" },
				{ "{\"type\":\"survey\",\"prechat\":" + EndChatTest.SURVEY + "}", "survey PRECHAT" },
				{ "{\"type\":\"survey\",\"offline\":" + EndChatTest.SURVEY + "}", "survey OFFLINE" },
				{ "{\"type\":\"survey\",\"postchat\":" + EndChatTest.SURVEY + "}", "postchat true POSTCHAT" },
				{ "{\"type\":\"survey\",\"postchat\":{}}", null } };
		ChatEventHandler events = connection.getChatEventHandler();
		// The ids go up by one per case, and the connection's last id must follow each of them.
		int id = 0;
		for (String[] c : cases)
		{
			calls.clear();
			// The pre-increment makes the first id "1".
			events.onMessage(new SSEInputEvent(c[0], String.valueOf(++id)));
			// The case's JSON is the assertion message, so a failure names the event.
			assertEquals(c[0], c[1] == null ? "[]" : "[" + c[1] + "]", calls.toString());
			assertEquals(String.valueOf(id), connection.getLastEventId());
		}
		try
		{
			// Text that is not JSON throws JSONException out of onMessage. Yet the id 99 is
			// already stored, which shows the id is recorded before the data is parsed.
			events.onMessage(new SSEInputEvent("not json", "99"));
			fail("not JSON");
		}
		catch (org.json.JSONException expected)
		{
			assertEquals("the id is kept", "99", connection.getLastEventId());
		}
	}
}
