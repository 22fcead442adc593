/*
 * Keeps the SDK's process-wide visit, chat, tab and alert state in static fields, with getters and
 * setters that other services call as a chat progresses. Most setters simply assign. The
 * chat-lifecycle setters log each transition, setChatLifecycle also remembers the state held when
 * the network dropped, and setInChat and setEndChat additionally flip the active-chat flag.
 * Overlay visibility changes and the chat becoming interactive are reported through
 * ServiceHelper.reportOnEvent, and every change of the unread agent-message count is pushed to the
 * delegate obtained from ChatServiceFactory. Funnels pairs each stage of the visitor funnel with
 * an event name and a numeric level for VisitService.
 */
package com.evdedex.mobile.android.service;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.service.visit.VisitService;

public class StateHandler {

	/**
	 * No transition order is enforced; setVisitLifeCycle accepts any value at any time.
	 */
	public static enum VisitLifeCycle {
		VISIT_INIT, VISIT_LAUNCHING, VISIT_LAUNCHED, VISIT_SUSPENDED;
	}

	/**
	 * NETWORK_DISCONNECTED is the one value that makes setChatLifecycle save the previous state.
	 */
	public static enum ChatLifeCycle {
		NOT_IN_CHAT, TAB_CLICK, LOADING_SCREEN, SHOW_CHAT_FAILED_ALERT, PRE_CHAT_SURVEY, CHAT_CONNECTION_ESTABLISH, WAITING_AGENT_ACCEPT, IN_CHAT, SHOW_WEB_VIEW, SHOW_WEB_ALERT, 
		SHOW_EMAIL_ALERT, SHOW_PHONE_ALERT, SHOW_PHOTO_ALERT, CHAT_END_ALERT, SHOW_PLUS_MENU, CHAT_ENDED, OFFLINE_SURVEY, POST_CHAT_SURVEY, CHAT_FAILED, NETWORK_DISCONNECTED;
	}

	public static enum TabSetting {
		NEVER, IN_SESSION, ALWAYS;
	}

	public static enum TabState {
		ON, OFF, ANIMATING_ON, ANIMATING_OFF;
	}

	public static enum ActivityState {
		FOREGROUND, DESTROY;
	}

	/**
	 * funnelState runs from 1 to 7 in declaration order, one above each constant's ordinal; for
	 * example HOT_LEAD has ordinal 1 and level 2.
	 */
	public static enum Funnels {
		VISITTED("visit", 1), HOT_LEAD("hotlead", 2), INVITED("invitation", 3), INVITE_ACCEPTED("tab_clicked", 4), CHAT_STARTED("engegement_started", 5), VISITOR_MSG(
				"visitor_message", 6), AGENT_MSG("agentMessage", 7);

		private final String eventName;

		private final int funnelState;

		private Funnels(String eventName, int funnelState) {
			this.eventName = eventName;
			this.funnelState = funnelState;
		}

		public String getEventName() {
			return this.eventName;
		}

		public int getFunnelState() {
			return this.funnelState;
		}
	}

	private static VisitLifeCycle visitLifeCycle = VisitLifeCycle.VISIT_INIT;

	private static ChatLifeCycle chatLifecycle = ChatLifeCycle.NOT_IN_CHAT;

	/**
	 * Written only by setChatLifecycle on entering NETWORK_DISCONNECTED, so it stays NOT_IN_CHAT
	 * until the first disconnect.
	 */
	private static ChatLifeCycle chatLifecycleBeforeDisconnect = ChatLifeCycle.NOT_IN_CHAT;

	private static TabSetting tabSetting = TabSetting.NEVER;

	private static TabState tabState = TabState.OFF;

	private static boolean inActiveChat = false;

	private static boolean overlayActivityUp = false;
	
	private static boolean webViewUp = false;

	private static boolean autoRestartChatActivity = false;

	private static boolean chatDisabledByAPI = false;

	private static boolean cancelChatDisabled = false;
	
	private static boolean surveySubmitted = false;
	
	private static int agentUnreadMsgCounter = 0;

	private static boolean moveToHelperApp = false;
	
	public static boolean surveyDisable = false;

	private static ActivityState chatAlertActivity = ActivityState.DESTROY;

	private static boolean chatAlertPending = false;

	public static VisitLifeCycle getVisitLifeCycle() {
		return visitLifeCycle;
	}

	public static void setVisitLifeCycle(VisitLifeCycle newState) {
		// Calls name() on newState, so a null argument throws NullPointerException before the
		// field changes.
		LPMobileLog.i("In setVisitLifeCycle - old State: " + visitLifeCycle.name() + ", new state: " + newState.name());
		visitLifeCycle = newState;
	}

	public static boolean getAutoRestartChatActivity() {
		return autoRestartChatActivity;
	}

	public static void setAutoRestartChatActivity(boolean newState) {
		autoRestartChatActivity = newState;
	}

	public static ChatLifeCycle getChatLifecycle() {
		return chatLifecycle;
	}

	public static void setChatLifecycle(ChatLifeCycle newState) {
		// Returning early on an unchanged state avoids a duplicate log and stops a repeated
		// NETWORK_DISCONNECTED from overwriting the saved state with itself; IN_CHAT followed by
		// NETWORK_DISCONNECTED twice leaves the saved state at IN_CHAT.
		if (chatLifecycle == newState) {
			return;
		}
		LPMobileLog.i("In setChatLifecycle - old State: " + chatLifecycle.name() + ", new state: " + newState.name());
		if (newState == ChatLifeCycle.NETWORK_DISCONNECTED) {
			chatLifecycleBeforeDisconnect = chatLifecycle;
		}
		chatLifecycle = newState;
	}

	public static TabSetting getTabSetting() {
		return tabSetting;
	}

	public static void setTabSetting(TabSetting newSetting) {
		tabSetting = newSetting;
	}

	public static TabState getTabState() {
		return tabState;
	}

	public static void setTabState(TabState newState) {
		tabState = newState;
	}

	public static boolean isInActiveChat() {
		return inActiveChat;
	}

	public static boolean isOverlayActivityUp() {
		return overlayActivityUp;
	}

	public static void setOverlayActivityUp(boolean overlayActivityUp) {
		// Acts only on a real change, so repeated calls with the same value report nothing; the
		// event is reported before the field is updated.
		if (StateHandler.overlayActivityUp != overlayActivityUp) {
			if (overlayActivityUp == true) {
				ServiceHelper.reportOnEvent("windowShow");
			} else {
				ServiceHelper.reportOnEvent("windowHide");
			}
			StateHandler.overlayActivityUp = overlayActivityUp;
		}
	}

	/**
	 * Sets the fields directly instead of calling setChatLifecycle, so it logs and reports
	 * "chatInteractive" even when already IN_CHAT, and it never updates
	 * chatLifecycleBeforeDisconnect.
	 */
	public static void setInChat() {
		LPMobileLog.i("In setInChat - old State: " + chatLifecycle.name() + ", new state: " + ChatLifeCycle.IN_CHAT.name());
		inActiveChat = true;
		chatLifecycle = ChatLifeCycle.IN_CHAT;
		ServiceHelper.reportOnEvent("chatInteractive");
	}

	/**
	 * Resetting the counter notifies the delegate only if it was non-zero.
	 */
	public static void setEndChat() {
		LPMobileLog.i("In setEndChat - old State: " + chatLifecycle.name() + ", new state: " + ChatLifeCycle.CHAT_ENDED.name());
		inActiveChat = false;
		chatLifecycle = ChatLifeCycle.CHAT_ENDED;
		resetAgentMsgCounter();
	}

	public static boolean isChatDisabledByAPI() {
		return chatDisabledByAPI;
	}

	public static void setChatDisabledByAPI(boolean doDisable) {
		// cancelChatDisabled is raised only on a true-to-false change and is never lowered here;
		// setCancelChatDisabled(false) clears it. true then false raises it, while false then
		// false does not.
		if (chatDisabledByAPI && !doDisable) {
			cancelChatDisabled = true;
		}
		chatDisabledByAPI = doDisable;
	}

	public static boolean isCancelChatDisabled() {
		return cancelChatDisabled;
	}

	public static void setCancelChatDisabled(boolean cancelChatDisabled) {
		StateHandler.cancelChatDisabled = cancelChatDisabled;
	}

	/**
	 * Only an ended chat is moved back to NOT_IN_CHAT; whatever the chat state, the visit funnel
	 * is set to INVITE_ACCEPTED, level 4.
	 */
	public static void onTabClickedState() {
		if (getChatLifecycle() == ChatLifeCycle.CHAT_ENDED) {
			setChatLifecycle(StateHandler.ChatLifeCycle.NOT_IN_CHAT);
		}
		VisitService.setFunnelState(Funnels.INVITE_ACCEPTED);
	}

	public static ChatLifeCycle getChatLifecycleBeforeDisconnect() {
		return chatLifecycleBeforeDisconnect;
	}
	
	public static boolean isSurveySubmitted() {
		return surveySubmitted;
	}

	public static void setSurveySubmitted(boolean state) {
		StateHandler.surveySubmitted = state;
	}
	
	public static int getAgentUnreadMsgCounter() {
		return agentUnreadMsgCounter;
	}

	public static void resetAgentMsgCounter() {
		// The delegate is not called when the counter is already zero, so repeated resets produce
		// no extra callbacks.
		if (agentUnreadMsgCounter != 0) {
			agentUnreadMsgCounter = 0;
			delegateUnreadMsgCounter();
		}
	}

	public static void incAgentMsgCounter() {
		// Every increment notifies the delegate with the new total, for example 0 to 1, then 1 to
		// 2.
		agentUnreadMsgCounter++;
		delegateUnreadMsgCounter();
	}

	private static void delegateUnreadMsgCounter() {
		// Update delegate
		LPMobileDelegateAPI delegate = ChatServiceFactory.getInstance().getDelegateAPI();
		if (delegate != null) {
			LPMobileLog.i("<Delegate Method> set onNewUnreadAgentMessage counter = " + agentUnreadMsgCounter);
			delegate.onNewUnreadAgentMessage(agentUnreadMsgCounter);
		}
	}
	
	public static boolean isWebViewUp() {
		return webViewUp;
	}

	public static void setWebViewUp(boolean webViewUp) {
		StateHandler.webViewUp = webViewUp;
	}

	public static boolean isSurveyDisable() {
		return surveyDisable;
	}
	
	public static boolean isMoveToHelperApp() {
		return moveToHelperApp;
	}

	public static void setMoveToHelperApp(boolean moveToHelperApp) {
		StateHandler.moveToHelperApp = moveToHelperApp;
	}

	public static void setSurveyDisable(boolean surveyDisable) {
		LPMobileLog.e("==================== setSurveyDisable() called with state: " + surveyDisable + " ===============================");
		StateHandler.surveyDisable = surveyDisable;
	}

	public static ActivityState getChatAlertActivity() {
		return chatAlertActivity;
	}

	public static void setChatAlertActivity(ActivityState state) {
		chatAlertActivity = state;
	}

	public static void setChatAlertPending(boolean pending) {
		chatAlertPending = pending;
	}
}
