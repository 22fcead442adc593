/*
 * Stores one item of the history. Text, sender and type are fixed at construction; the id, link,
 * photo and enabled flag are filled in afterwards. The sender string decides both the visible
 * prefix from getFromMsg and the spoken text from getContentDescription.
 */
package com.evdedex.mobile.android.model;

import android.graphics.Bitmap;

/**
 * One bubble of the chat history: a text line, a shared photo or a secure-form link. The sender
 * "System" is the welcome style, FROM_USER_MSG the visitor, any other sender an agent.
 */
public class ChatEntry {

	public enum ENTRY_TYPE {
		CHAT, PHOTO, PCI_FORM
	}

	public static final String FROM_USER_MSG = "FROM_USER_MSG";
	private static final String FROM_SYSTEM = "System";

	private final String text;
	private final String from;
	private final ENTRY_TYPE entryType;
	private String itemId;
	private String actionLink;
	private Bitmap photoSharing;
	/**
	 * Starts true, so every entry opens until setIsEnable(false) is called.
	 */
	private boolean isEnable = true;

	public ChatEntry(String text, String from, ENTRY_TYPE type) {
		this.text = text;
		this.from = from;
		this.entryType = type;
	}

	public String getText() {
		return text;
	}

	public String getFrom() {
		return from;
	}

	public ENTRY_TYPE getEntryType() {
		return entryType;
	}

	/**
	 * The bold sender prefix, e.g. "Anna: "; empty for the visitor, the system and a nameless agent.
	 */
	public String getFromMsg() {
		// The comparisons are case-sensitive, so a sender "system" still gets a prefix, as an
		// agent would.
		if (from == null || from.isEmpty() || FROM_USER_MSG.equals(from) || FROM_SYSTEM.equals(from)) {
			return "";
		}
		return from + ": ";
	}

	public String getContentDescription() {
		// The visitor has no visible prefix but is announced as "You: "; for example, a visitor's
		// photo reads "You: photo".
		String sender = FROM_USER_MSG.equals(from) ? "You: " : getFromMsg();
		if (entryType == ENTRY_TYPE.PHOTO) {
			return sender + "photo";
		}
		if (entryType == ENTRY_TYPE.PCI_FORM) {
			// The entry's text follows the words; for example, a visitor's form with text T reads
			// "You: secure form T".
			return sender + "secure form " + text;
		}
		return sender + text;
	}

	/**
	 * The form session id of a secure form, the line id of an agent line.
	 */
	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	/**
	 * The form URL of a secure form.
	 */
	public String getActionLink() {
		return actionLink;
	}

	public void setActionLink(String actionLink) {
		this.actionLink = actionLink;
	}

	public Bitmap getPhotoSharing() {
		return photoSharing;
	}

	public void setPhotoSharing(Bitmap photoSharing) {
		this.photoSharing = photoSharing;
	}

	/**
	 * False once a secure form was submitted: the bubble is faded and no longer opens.
	 */
	public boolean getIsEnable() {
		return isEnable;
	}

	public void setIsEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}
}
