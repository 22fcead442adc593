/*
 * Controls one chat at a time. Events from ChatEventHandler call the show, receive and end
 * methods, which set StateHandler's chat lifecycle and then ask ChatViewManager to show the view
 * for that state; visitor actions go out through the registered ChatConnectionHandler's event
 * handler, each with the intro cookie as token. registerConnectionHandler must come before any
 * send, reconnect or end call, since those use the handler without a null check. endChatService
 * clears every per-chat field so the same instance serves the next chat.
 */
package com.evdedex.mobile.android.service.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.ChatEntry;
import com.evdedex.mobile.android.model.Survey;
import com.evdedex.mobile.android.networking.chat.ChatConnectionHandler;
import com.evdedex.mobile.android.networking.chat.ChatEventHandler;
import com.evdedex.mobile.android.networking.chat.IntroChatResponse;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.LPMobileDelegateAPI;
import com.evdedex.mobile.android.service.LPMobileEndChatCallback;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.StateHandler.ChatLifeCycle;
import com.evdedex.mobile.android.service.visit.VisitService;
import com.evdedex.mobile.android.ui.chat.ChatViewManager;
import com.evdedex.mobile.android.ui.chat.ChatWindowManage;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * State of the current chat: history, survey, post-chat flag, draft, photo and the chat window.
 * Server events arrive here from ChatEventHandler and move the chat lifecycle; visitor actions
 * leave through the connection handler's ChatEventHandler with the intro cookie as token.
 */
public class ChatManager {

	private static final String AGENT_TYPING_TEXT = "Agent is typing...";
	/**
	 * Longest side in pixels a shared photo thumbnail may keep after power-of-two downsampling.
	 */
	private static final int THUMBNAIL_MAX_SIDE = 640;

	private final String chatDomain;
	private ChatConnectionHandler connectionHandler;
	private ChatWindowManage callback;
	/**
	 * Copy-on-write so the UI can iterate while the reader thread appends, and
	 * updateSecureFormEntry's loop never sees a concurrent change.
	 */
	private final List<ChatEntry> chatHistory = new CopyOnWriteArrayList<ChatEntry>();
	private Survey survey;
	private boolean showPostChat = false;
	/**
	 * Empty, not null, by default and after no reset, so readers can use it directly.
	 */
	private String textInProgress = "";
	/**
	 * A set path wins over the uri in decodePhoto; setCurrentPhotoPath clears the uri.
	 */
	private String currentPhotoPath;
	private Uri currentPhotoUri;
	/**
	 * Engagement id set from chat events; endChatByVisitor falls back to the intro's id while this
	 * is empty.
	 */
	private String sessionID;
	/**
	 * Sender of the latest chat message, reused as the sender of secure form entries, which arrive
	 * without one.
	 */
	private String agentName = "";
	/**
	 * Guards endChatService against re-entry while it runs.
	 */
	private boolean ending = false;

	public ChatManager(String chatDomain) {
		this.chatDomain = chatDomain;
	}

	public String getChatDomain() {
		return chatDomain;
	}

	public void registerConnectionHandler(ChatConnectionHandler connectionHandler) {
		this.connectionHandler = connectionHandler;
	}

	/**
	 * The window manager of the chat screen, null until a chat window was built.
	 */
	public ChatWindowManage getCallback() {
		return callback;
	}

	public void setCallback(ChatWindowManage callback) {
		this.callback = callback;
	}

	public String getTextInProgress() {
		return textInProgress;
	}

	public void setTextInProgress(String textInProgress) {
		this.textInProgress = textInProgress;
	}

	public List<ChatEntry> getChatHistory() {
		return chatHistory;
	}

	public Survey getSurvey() {
		return survey;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	/**
	 * Reconnects to the event stream after the given delay, off the reader thread.
	 */
	public void chatReconnect(final int retryAfterSec) {
		LPMobileLog.i("<ChatManager.chatReconnect> reconnect in " + retryAfterSec + " sec");
		new Thread(new Runnable() {
			public void run() {
				try {
					// The delay is computed as a long so large values cannot overflow an int; an
					// interrupt cancels the reconnect.
					Thread.sleep(retryAfterSec * 1000L);
				} catch (InterruptedException e) {
					return;
				}
				// Runs on this new thread, keeping the wait and the reconnect off the caller's
				// thread.
				connectionHandler.reconnect();
			}
		}).start();
	}

	public void showSurveyView(Survey survey) {
		this.survey = survey;
		switch (survey.getType()) {
			case PRECHAT:
				StateHandler.setChatLifecycle(ChatLifeCycle.PRE_CHAT_SURVEY);
				break;
			case OFFLINE:
				StateHandler.setChatLifecycle(ChatLifeCycle.OFFLINE_SURVEY);
				break;
			// Any type other than pre-chat or offline is treated as a post-chat survey.
			default:
				StateHandler.setChatLifecycle(ChatLifeCycle.POST_CHAT_SURVEY);
				break;
		}
		// Called only after the lifecycle is set, since the view shown follows the state.
		ChatViewManager.showViewForState();
	}

	/**
	 * No pre-chat survey, or it was answered: wait for an agent in the chat window.
	 */
	public void showChatView() {
		// A repeated survey event during a chat leaves the chat as it is
		if (!StateHandler.isInActiveChat()) {
			StateHandler.setChatLifecycle(ChatLifeCycle.WAITING_AGENT_ACCEPT);
		}
		ChatViewManager.showViewForState();
	}

	/**
	 * An agent accepted the chat.
	 */
	public void chatConnected() {
		StateHandler.setInChat();
		ChatViewManager.showViewForState();
	}

	public void chatConnectionFailed() {
		StateHandler.setChatLifecycle(ChatLifeCycle.SHOW_CHAT_FAILED_ALERT);
		ChatViewManager.showViewForState();
	}

	/**
	 * The agent (or the server) ended the chat: the session-ended alert, then the post-chat survey
	 * if one came.
	 */
	public void agentEndChat() {
		// A visitor end has already moved the lifecycle to CHAT_ENDED or POST_CHAT_SURVEY, so a
		// later agent end must not show the alert or call the delegate again.
		ChatLifeCycle state = StateHandler.getChatLifecycle();
		// Already ended by the visitor
		if (state == ChatLifeCycle.CHAT_ENDED || state == ChatLifeCycle.POST_CHAT_SURVEY) {
			return;
		}
		StateHandler.setEndChat();
		StateHandler.setChatLifecycle(ChatLifeCycle.CHAT_END_ALERT);

		LPMobileDelegateAPI delegateAPI = ChatServiceFactory.getInstance().getDelegateAPI();
		if (delegateAPI != null) {
			LPMobileLog.i("<Delegate Method> set onEndChat by the agent");
			delegateAPI.onEndChat(false);
		}
		// getChatService(null) never creates a service; it returns the existing one or null.
		ChatService chatService = ChatServiceFactory.getInstance().getChatService(null);
		// The notification is built only while the app is in the background; in the foreground the
		// alert view is enough.
		if (!ApplicationLifecycleHandler.isAppForeground() && chatService != null) {
			chatService.createEndChatNotification();
		}
		ChatViewManager.showViewForState();
	}

	public void showAgentTypingStarted() {
		if (callback != null) {
			callback.showNotification(AGENT_TYPING_TEXT);
		}
	}

	public void showAdvisory(String message) {
		if (callback != null) {
			callback.showNotification(message);
		}
	}

	public void receiveChatMessage(String text, String sender, String lineId) {
		// Remembered so later secure form entries show this sender.
		agentName = sender;
		ChatEntry entry = new ChatEntry(text, sender, ChatEntry.ENTRY_TYPE.CHAT);
		entry.setItemId(lineId);
		addAgentEntry(entry);
	}

	/**
	 * A secure form from the agent: a lock bubble that opens formUrl in the web view.
	 */
	public void receivePciFormMessage(String formUrl, String formSessionId) {
		ChatEntry entry = new ChatEntry(formUrl, agentName, ChatEntry.ENTRY_TYPE.PCI_FORM);
		entry.setItemId(formSessionId);
		entry.setActionLink(formUrl);
		addAgentEntry(entry);
	}

	private void addAgentEntry(ChatEntry entry) {
		chatHistory.add(entry);
		VisitService.setFunnelState(StateHandler.Funnels.AGENT_MSG);
		if (callback != null) {
			callback.addChatEntry(entry);
		}
		ChatService chatService = ChatServiceFactory.getInstance().getChatService(null);
		// Unread while the chat window is hidden: badge and delegate count
		if (!StateHandler.isOverlayActivityUp()) {
			StateHandler.incAgentMsgCounter();
			if (chatService != null) {
				chatService.handleTab();
			}
		}
		// All three must hold: app in the background, the server's popup_chat_on_new_msg setting
		// on, and a service to post the notification.
		if (!ApplicationLifecycleHandler.isAppForeground() && VisitService.getAppSettings().isPopupChatOnNewMsg() && chatService != null) {
			chatService.createNewMsgNotification();
		}
	}

	public void setShowPostChat(boolean showPostChat, Survey postChatSurvey) {
		this.showPostChat = showPostChat;
		this.survey = postChatSurvey;
	}

	public boolean isShowPostChat() {
		return showPostChat;
	}

	/**
	 * Shows the given post-chat survey, or the one stored by setShowPostChat when null.
	 */
	public void showPostChatSurveyView(Survey postChatSurvey) {
		if (postChatSurvey != null) {
			survey = postChatSurvey;
		}
		showSurveyView(survey);
	}

	/**
	 * Sends the current survey; showAlert false means the visitor left it. An answered pre-chat
	 * survey leads to the chat window.
	 */
	public void submitSurvey(boolean showAlert) {
		// Nothing to send before a survey was shown or after the chat was reset.
		if (survey == null) {
			return;
		}
		events().sendSurvey(token(), survey, showAlert);
		// Only a pre-chat survey moves on here; offline and post-chat ones wait for
		// surveySubmitted.
		if (survey.getType() == Survey.SurveyTypes.PRECHAT) {
			showChatView();
		}
	}

	/**
	 * Result of an offline or post-chat survey: a failure the visitor waits for shows the failure
	 * alert (closing it ends the chat), else the chat screen closes and the chat ends.
	 */
	public void surveySubmitted(boolean success, boolean showAlert) {
		// Example: a failure with showAlert true shows the alert and the chat stays; a failure
		// with showAlert false ends the chat as a success does.
		if (!success && showAlert) {
			StateHandler.setChatLifecycle(ChatLifeCycle.SHOW_CHAT_FAILED_ALERT);
			ChatViewManager.showViewForState();
			return;
		}
		// The lifecycle leaves POST_CHAT_SURVEY first, since endChatService returns early in that
		// state.
		StateHandler.setChatLifecycle(ChatLifeCycle.CHAT_ENDED);
		ChatViewManager.showViewForState();
		endChatService();
	}

	/**
	 * Sends a visitor line and adds it to the history; false while the chat is not connected.
	 */
	public boolean sendLine(ChatEntry entry) {
		// Checked first, so a line is neither sent nor added to the history while disconnected.
		if (ChatConnectionHandler.isChatDisconnected()) {
			return false;
		}
		// Sent before it is added, so the history holds only lines handed to the event handler.
		events().sendLine(entry, token());
		chatHistory.add(entry);
		VisitService.setFunnelState(StateHandler.Funnels.VISITOR_MSG);
		return true;
	}

	public void sendTypingStart() {
		events().sendTypeStart(token());
	}

	public void sendChatHistory(String email) {
		events().sendChatHistory(email, token());
	}

	/**
	 * Adds the visitor's photo entry to the history and sends its bitmap.
	 */
	public void sendPhoto(ChatEntry photoEntry) {
		// Unlike sendLine, added before sending, and sent without the disconnected check.
		chatHistory.add(photoEntry);
		events().sendPhoto(photoEntry.getPhotoSharing(), token());
	}

	public void sendPciFormToken(String pciFormRequest) {
		events().sendPciFormToken(pciFormRequest, token());
	}

	/**
	 * Marks a secure form entry submitted (disabled) or open again.
	 */
	public void updateSecureFormEntry(String formSessionId, boolean secured) {
		for (ChatEntry entry : chatHistory) {
			// Every matching entry changes; a null id matches nothing.
			if (entry.getEntryType() == ChatEntry.ENTRY_TYPE.PCI_FORM && formSessionId != null && formSessionId.equals(entry.getItemId())) {
				entry.setIsEnable(!secured);
			}
		}
	}

	/**
	 * Logs the visitor out; the logout's answer calls the callback (may be null) and then
	 * endChatService.
	 */
	public void endChatByVisitor(LPMobileEndChatCallback callback) {
		// The session id from the events is preferred; the intro's engagement id is used when none
		// arrived.
		String engagementId = sessionID;
		IntroChatResponse intro = connectionHandler.getIntroChatResponse();
		if (ServiceHelper.isEmpty(engagementId) && intro != null) {
			engagementId = intro.getEngagementId();
		}
		events().sendLogout(token(), engagementId, callback);
	}

	/**
	 * Ends the connection and resets the chat (history, survey, photo, lifecycle NOT_IN_CHAT).
	 * While the post-chat survey is up it waits: surveySubmitted ends the chat after it.
	 */
	public void endChatService() {
		if (StateHandler.getChatLifecycle() == ChatLifeCycle.POST_CHAT_SURVEY) {
			LPMobileLog.i("<ChatManager.endChatService> post chat survey is open - end the chat after it");
			return;
		}
		// ChatService.stopService calls back here
		if (ending) {
			return;
		}
		// Set before the calls that can loop back here, and reset in finally so a throw does not
		// block every later end.
		ending = true;
		try {
			LPMobileLog.i("<ChatManager.endChatService> end the chat connection and reset the chat");
			// The connection ends before the fields are cleared.
			connectionHandler.endChatRequest();
			chatHistory.clear();
			survey = null;
			showPostChat = false;
			currentPhotoPath = null;
			currentPhotoUri = null;
			sessionID = null;
			agentName = "";
			ChatService chatService = ChatServiceFactory.getInstance().getChatService(null);
			if (chatService != null) {
				chatService.stopService();
			}
		} finally {
			ending = false;
		}
	}

	public void endChatService(ChatLifeCycle endState) {
		endChatService();
		// Set after the reset, so the given state replaces the reset's NOT_IN_CHAT; if the
		// post-chat survey was open the reset is skipped but the state still changes.
		StateHandler.setChatLifecycle(endState);
	}

	public String getCurrentPhotoPath() {
		return currentPhotoPath;
	}

	public void setCurrentPhotoPath(String currentPhotoPath) {
		this.currentPhotoPath = currentPhotoPath;
		// A new path clears the uri; setting a uri keeps the path, which still wins.
		this.currentPhotoUri = null;
	}

	public void setCurrentPhotoUri(Uri currentPhotoUri) {
		this.currentPhotoUri = currentPhotoUri;
	}

	/**
	 * The chosen photo (path, else uri) scaled down to at most THUMBNAIL_MAX_SIDE; null if none.
	 */
	public Bitmap getLastThumbnailToShare() {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass reads only the size into outWidth and outHeight; no bitmap is built.
			options.inJustDecodeBounds = true;
			decodePhoto(options);
			int side = Math.max(options.outWidth, options.outHeight);
			// No photo, or data that cannot be decoded, leaves the size at 0 or -1.
			if (side <= 0) {
				return null;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			// Example: a 3000 pixel side tries 1 (3000), 2 (1500), 4 (750), then 8 (375), so
			// inSampleSize ends at 8 and that side comes out about 375 pixels.
			while (side / options.inSampleSize > THUMBNAIL_MAX_SIDE) {
				options.inSampleSize *= 2;
			}
			return decodePhoto(options);
		} catch (IOException e) {
			LPMobileLog.e(e);
			return null;
		}
	}

	private Bitmap decodePhoto(BitmapFactory.Options options) throws IOException {
		if (!ServiceHelper.isEmpty(currentPhotoPath)) {
			return BitmapFactory.decodeFile(currentPhotoPath, options);
		}
		// A uri needs a content resolver, taken from the foreground activity; with no activity
		// there is no photo.
		Activity activity = ApplicationLifecycleHandler.getCurrentForeGroundActivity();
		if (currentPhotoUri == null || activity == null) {
			return null;
		}
		InputStream is = activity.getContentResolver().openInputStream(currentPhotoUri);
		try {
			return BitmapFactory.decodeStream(is, null, options);
		} finally {
			// openInputStream can return null, hence the check before closing.
			if (is != null) {
				is.close();
			}
		}
	}

	private ChatEventHandler events() {
		return connectionHandler.getChatEventHandler();
	}

	/**
	 * The intro's cookie header, the token of every chat POST.
	 */
	private String token() {
		IntroChatResponse intro = connectionHandler.getIntroChatResponse();
		// Null before the intro answered; sends made then carry a null token.
		return intro != null ? intro.getCookieHeader() : null;
	}
}
