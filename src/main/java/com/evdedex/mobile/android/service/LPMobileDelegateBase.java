package com.evdedex.mobile.android.service;

import com.evdedex.mobile.android.service.visit.VisitService;

import java.util.Map;

/**
 * LPMobileDelegateBase implements LPMobileDelegateAPI
 * Base delegate for the EvdeDex callbacks
 * Contains all interface api, implementation is empty
 * 
 *
 */
public class LPMobileDelegateBase implements LPMobileDelegateAPI {
	/**
	 * Snapshot read from VisitService at construction; nothing in this class refreshes it
	 * afterwards.
	 */
	protected boolean agentAvailable;
	/**
	 * Protected, so only subclasses are created; each instance reads availability once.
	 */
	protected LPMobileDelegateBase() {
		agentAvailable = VisitService.isAgentAvailable();
	}

	public void onAgentAvailabilityChanged(boolean agentAvailability) {
		// Use for implementation
	}
	
	@Override
	public void onEnabledChanged(boolean enabled) {
		// Use for implementation
	}
	
	@Override
	public void onEnabledChanged(boolean enabled, String account, String skill) {
		// Use for implementation
	}

	@Override
	public void onHideChatButton() {
		// Use for implementation
	}
	
	@Override
	public void onShowChatButton() {
		// Use for implementation
	}

	@Override
	public void onEndChat(boolean didVisitorEndTheChat) {
		// Use for implementation
	}
	
	/**
	 * Defaults switch every custom action off: false here and for URL clicks and photo sharing,
	 * null for the sign-on key URL.
	 */
	@Override
	public boolean shouldUseCustomActionForChatNotAnswered() {
		return false;
	}
	
	@Override
	public void customActionForChatNotAnswered() {
		// Use for implementation
	}

	@Override
	public void onEvent(String eventName, Map<String, Object> attributes) {
		// Use for implementation
	}

	@Override
	public void onNewUnreadAgentMessage(int countNewMessages) {
		// Use for implementation
	}
	
	public boolean isAgentAvailable() {
		return agentAvailable;
	}

	@Override
	public String getSingleSignOnKeyGenURL() {
		return null;
	}
	
	@Override
	public boolean shouldUseCustomActionForURLClicked() {
		return false;
	}
	
	@Override
	public void customActionForURLClicked(String urlPath) {
		// Use for implementation
	}

	@Override
	public boolean shouldEnablePhotoSharing() {
		return false;
	}
}
