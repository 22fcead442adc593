/*
 * Turns raw event-stream lines into SSEInputEvent objects: line() buffers data and id fields and
 * passes retry values to the connection handler, and a blank line calls dispatch(), which hands
 * the event to the handler. The parser keeps state between calls and is not synchronized, so one
 * reader must feed it lines in stream order.
 */
package com.evdedex.mobile.android.networking.chat;

import com.evdedex.mobile.android.networking.ConnectionHandler;

/**
 * Server-sent events parser (W3C EventSource rules), fed one raw line at a time. A blank line
 * dispatches the pending data to the handler. An event without an id line keeps the last event id,
 * which the chat connection handler holds (it is reset for a new engagement).
 */
public class ChatEventStreamParser {

	private final EventSourceHandler handler;
	private final ConnectionHandler connectionHandler;
	private StringBuilder data = new StringBuilder();
	/** The id line of the event being read, null if none yet. */
	private String pendingEventId;

	public ChatEventStreamParser(EventSourceHandler handler, ConnectionHandler connectionHandler) {
		this.handler = handler;
		this.connectionHandler = connectionHandler;
	}

	public void line(String line) {
		if (line.isEmpty()) {
			dispatch();
			return;
		}
		if (line.startsWith(":")) {
			// comment
			return;
		}
		String field = line;
		String value = "";
		int colon = line.indexOf(':');
		if (colon >= 0) {
			field = line.substring(0, colon);
			value = line.substring(colon + 1);
			// Only one leading space is stripped, so "data:  x" keeps " x".
			if (value.startsWith(" ")) {
				value = value.substring(1);
			}
		}
		if ("data".equals(field)) {
			data.append(value).append('\n');
		} else if ("id".equals(field)) {
			pendingEventId = value;
		} else if ("retry".equals(field)) {
			// At most 18 digits always fits in a long, so parseLong cannot overflow; negative,
			// signed or non-numeric values are dropped.
			if (value.matches("\\d{1,18}")) {
				connectionHandler.setReconnectionTimeMillis(Long.parseLong(value));
			}
		}
		// "event" and unknown fields are ignored: the event type travels inside the JSON data.
	}

	private void dispatch() {
		if (data.length() == 0) {
			return;
		}
		// Drops the newline added after the last data line: lines "data: a" and "data: b" give
		// "a\nb".
		String eventData = data.substring(0, data.length() - 1);
		data = new StringBuilder();
		String eventId = pendingEventId;
		// The stored id is used only with a ChatConnectionHandler; any other handler passes null,
		// which SSEInputEvent turns into an empty string.
		if (eventId == null && connectionHandler instanceof ChatConnectionHandler) {
			eventId = ((ChatConnectionHandler) connectionHandler).getLastEventId();
		}
		pendingEventId = null;
		try {
			handler.onMessage(new SSEInputEvent(eventData, eventId));
		} catch (Exception e) {
			// Never rethrown: the reader loop must keep reading.
			handler.onError(e);
		}
	}
}
