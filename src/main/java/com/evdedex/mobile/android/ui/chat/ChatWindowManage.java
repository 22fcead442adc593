/*
 * Joins the chat window to a ChatManager in both directions. beginSession builds an anonymous
 * MainChatWindow whose overrides turn the visitor's actions (send, typing, end, hide, email the
 * transcript) into ChatManager calls. The manager, in turn, calls setSocketState, addChatEntry and
 * showNotification to update that window. The window field is replaced on each beginSession and is
 * null before the first one, so the callbacks check it first. endChatSessionNoAlert does not check
 * it and expects beginSession to have run.
 */
package com.evdedex.mobile.android.ui.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.ChatEntry;
import com.evdedex.mobile.android.networking.chat.ChatConnectionHandler;
import com.evdedex.mobile.android.service.LPMobileEndChatCallback;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatManager;

import java.util.List;

/**
 * Owns the chat window of one ChatMainActivity: builds it, carries its actions to the ChatManager
 * and shows what the ChatManager receives. It registers itself as the manager's callback.
 */
public class ChatWindowManage {

	private final Activity activity;
	private final ChatManager chatManager;
	private MainChatWindow window;

	public ChatWindowManage(Activity activity, ChatManager chatManager) {
		this.activity = activity;
		this.chatManager = chatManager;
		// Registered in the constructor, so the manager's events reach this instance from the
		// moment it exists, even before any window is built.
		chatManager.setCallback(this);
	}

	/**
	 * Builds a new chat window from the history and the draft; called on every fragment view.
	 */
	public View beginSession() {
		// Each call drops the previous window and makes this one the target of every later
		// callback.
		window = new MainChatWindow(this, activity, activity) {

			@Override
			protected void endSession() {
				// Lifecycle is already CHAT_ENDED; the view changes before the logout's answer
				// resets the chat.
				if (chatManager.isShowPostChat() && chatManager.getSurvey() != null && chatManager.getChatHistory().size() > 0) {
					chatManager.showPostChatSurveyView(null);
				} else {
					ChatViewManager.showViewForState();
				}
				// Runs after the view switch and passes no callback, so ending from the window
				// notifies no one.
				chatManager.endChatByVisitor(null);
			}

			@Override
			protected void hideChat() {
				// Closes the screen and keeps the session
				((ChatMainActivity) activity).closeActivity();
			}

			@Override
			protected boolean sendText(String message) {
				ChatEntry entry = new ChatEntry(message, ChatEntry.FROM_USER_MSG, ChatEntry.ENTRY_TYPE.CHAT);
				// The entry reaches the window only if sendLine accepts it; on false the caller
				// gets false and nothing is shown.
				if (!chatManager.sendLine(entry)) {
					return false;
				}
				addChatEntry(entry);
				return true;
			}

			@Override
			protected void visitorTyping() {
				chatManager.sendTypingStart();
			}

			@Override
			protected void endSession(LPMobileEndChatCallback callback) {
				chatManager.endChatByVisitor(callback);
			}

			@Override
			protected void sendEmailChatRequest(String email) {
				chatManager.sendChatHistory(email);
			}
		};
		return window;
	}

	/**
	 * The app ends the chat (EvdeDex.endChatSession): logout with the callback, no alert, and the
	 * chat screen closes.
	 */
	public void endChatSessionNoAlert(LPMobileEndChatCallback callback) {
		// Goes through the window's override, which hands the callback to
		// chatManager.endChatByVisitor. The two flags are then cleared so the overlay is no longer
		// taken as up and the chat screen is not restarted, and finally the screen closes.
		window.endSession(callback);
		StateHandler.setOverlayActivityUp(false);
		StateHandler.setAutoRestartChatActivity(false);
		activity.finish();
	}

	/**
	 * Connection state from ChatConnectionHandler: OPEN enables sending, FAILED shows the failure
	 * alert.
	 */
	public void setSocketState(int state) {
		// States other than OPEN and FAILED are ignored here.
		if (state == ChatConnectionHandler.OPEN) {
			if (window != null) {
				window.enableSendButton();
			}
		} else if (state == ChatConnectionHandler.FAILED) {
			// The lifecycle is set first because showViewForState picks the view from it.
			StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_CHAT_FAILED_ALERT);
			ChatViewManager.showViewForState();
		}
	}

	public void addChatEntry(ChatEntry entry) {
		if (window != null) {
			window.addChatEntry(entry);
		}
	}

	/**
	 * A short text in the top bar (agent typing, advisories).
	 */
	public void showNotification(String text) {
		if (window != null) {
			window.showNotification(text);
		}
	}

	public void sendVisitorPhoto(Bitmap photo) {
		LPMobileLog.i("<ChatWindowManage.sendVisitorPhoto> send the visitor photo");
		// A photo entry has no text. It is shown locally right after sendPhoto, with no check of
		// whether the send worked.
		ChatEntry entry = new ChatEntry(null, ChatEntry.FROM_USER_MSG, ChatEntry.ENTRY_TYPE.PHOTO);
		entry.setPhotoSharing(photo);
		chatManager.sendPhoto(entry);
		addChatEntry(entry);
	}

	public List<ChatEntry> getChatHistory() {
		return chatManager.getChatHistory();
	}

	public String getTextInProgress() {
		return chatManager.getTextInProgress();
	}

	public void setTextInProgress(String textInProgress) {
		// The draft is kept in the manager rather than the window, so it outlives the window being
		// rebuilt.
		chatManager.setTextInProgress(textInProgress);
	}
}
