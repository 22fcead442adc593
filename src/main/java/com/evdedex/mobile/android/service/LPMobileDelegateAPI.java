/*
 * Declares the callbacks a chat delegate implements: availability and button changes, chat end,
 * named events and unread agent message counts. Paired should... methods decide whether the
 * matching custom action is used.
 */
package com.evdedex.mobile.android.service;

import java.util.Map;

public interface LPMobileDelegateAPI {

		 @Deprecated
		 void onAgentAvailabilityChanged(boolean agentAvailability);
		 
		 void onEnabledChanged(boolean agentAvailability);
		
		 void onEnabledChanged(boolean agentAvailability, String account, String skill);
		
		 void onHideChatButton();
		 
		 void onShowChatButton();
		 
		 void onEndChat(boolean didVisitorEndTheChat);
		 
		 boolean shouldUseCustomActionForChatNotAnswered();
		 
		 void customActionForChatNotAnswered();
		 
		 void onEvent(String eventName, Map<String, Object> attributes);
		 
		 void onNewUnreadAgentMessage(int countNewMessages);
		 
		 String getSingleSignOnKeyGenURL();
		 
		 boolean shouldUseCustomActionForURLClicked();
		 
		 void customActionForURLClicked(String urlPath);	
		 
		 boolean shouldEnablePhotoSharing();
		 
}
