/*
 * Immutable value passed from the parser to the event handler; its fields are package-private,
 * read only inside the chat package.
 */
package com.evdedex.mobile.android.networking.chat;

/**
 * One dispatched server-sent event: its data lines joined by "\n" and the last event id seen on
 * the stream (never null, it is sent back as Last-Event-Id).
 */
public class SSEInputEvent {

	final String data;
	final String lastEventId;

	public SSEInputEvent(String data, String lastEventId) {
		this.data = data;
		// Null becomes "" here, so readers never need a null check.
		this.lastEventId = lastEventId != null ? lastEventId : "";
	}

	@Override
	public String toString() {
		return "SSEInputEvent{lastEventId='" + lastEventId + "', data='" + data + "'}";
	}
}
