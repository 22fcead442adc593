/*
 * Mutable holder for the three values read from the chat intro, filled through setters after the
 * no-argument constructor.
 */
package com.evdedex.mobile.android.networking.chat;

/**
 * Result of the chat intro: where the event stream is, the engagement id, and the intro's first
 * Set-Cookie value, which is the stream's Cookie and the token of every chat POST.
 */
public class IntroChatResponse {

	private String sseURL;
	private String engagementId;
	private String cookieHeader;

	public IntroChatResponse() {
	}

	public String getSseURL() {
		return sseURL;
	}

	public void setSseURL(String sseURL) {
		this.sseURL = sseURL;
	}

	public String getEngagementId() {
		return engagementId;
	}

	public void setEngagementId(String engagementId) {
		this.engagementId = engagementId;
	}

	public String getCookieHeader() {
		return cookieHeader;
	}

	public void setCookieHeader(String cookieHeader) {
		this.cookieHeader = cookieHeader;
	}

	@Override
	public String toString() {
		// The cookie is reported only as set or not, so logging this object never writes the token
		// itself.
		return "IntroChatResponse{sseURL='" + sseURL + "', engagementId='" + engagementId + "', cookieHeader set=" + (cookieHeader != null) + "}";
	}
}
