/*
 * Receives the chat service's delegate callbacks as a subclass of LPMobileDelegateBase and logs
 * each one under the tag "LPMobileDelegateAPI". The two callbacks that take only a boolean store
 * it in the inherited agentAvailable field. The other callbacks log, answer false or null to the
 * service's yes/no and URL queries, or hand events on to the base class.
 */
package com.evdedex.mobile.android.ui;

import android.util.Log;

import com.evdedex.mobile.android.service.LPMobileDelegateBase;

import java.util.Map;

/**
 * LPMobileDelegateAPIImp implements the delegate callbacks of LPMobileDelegateBase
 *
 */
public class LPMobileDelegateAPIImp extends LPMobileDelegateBase {

	/**
	 * Per LPMobileDelegate
	 */
	@Override
	public void onAgentAvailabilityChanged(boolean agentAvailable) {
		Log.i("LPMobileDelegateAPI", "Called onAgentAvailabilityChanged with value: " + agentAvailable);
		// This writes the same inherited field as onEnabledChanged below, so whichever of the two
		// callbacks came last sets agentAvailable.
		this.agentAvailable = agentAvailable;
	}

	@Override
	public void onEnabledChanged(boolean agentAvailable) {
		Log.i("LPMobileDelegateAPI", "Called onEnabledChanged with value: " + agentAvailable);
		this.agentAvailable = agentAvailable;
	}

	@Override
	public void onEnabledChanged(boolean agentAvailable, String account,
			String skill) {
		// This overload only logs; agentAvailable keeps its value whatever account or skill is
		// passed.
		Log.i("LPMobileDelegateAPI", "Called onEnabledChanged with value: " + agentAvailable + " for account: " + account + " and skill: " + skill );
		
	}


	/**
	 * Per LPMobileDelegate
	 */
	@Override
	public void onHideChatButton() {
		Log.i("LPMobileDelegateAPI", "Called onHideChatButton");
	}

	/**
	 * Per LPMobileDelegate
	 */
	@Override
	public void onShowChatButton() {
		Log.i("LPMobileDelegateAPI", "Called onShowChatButton");		
	}

	/**
	 * Per LPMobileDelegate
	 */
	@Override
	public void onEndChat(boolean byVisitor) {
		Log.i("LPMobileDelegateAPI", "Called onEndChat - end chat by: " + (byVisitor ? "visitor" : "agent"));			
	}

	/**
	 * Per LPMobileDelegate
	 */
	@Override
	public boolean shouldUseCustomActionForChatNotAnswered() {
		// Answers false on every call, and the matching customActionForChatNotAnswered below has
		// an empty body.
		return false;
	}

	/**
	 * Per LPMobileDelegate
	 */
	@Override
	public void customActionForChatNotAnswered()
	{

	}

	/**
	 * Per LPMobileDelegate
	 */
	@Override
	public String getSingleSignOnKeyGenURL() {
		// Null means this delegate supplies no URL.
		return null;
	}

	/**
	 * Per LPMobileDelegate
	 */
	@Override
	public void onNewUnreadAgentMessage(int numUnreadMsg) {
		Log.i("LPMobileDelegateAPI", "Called onNewUnreadAgentMessage - counter = " + numUnreadMsg);
	}

	/** LPMobileDelegateBase
	 * Per LPMobileDelegate
	 */
	@Override
	public boolean shouldUseCustomActionForURLClicked() {
		return false;
	}


	/** LPMobileDelegateBase
	 * Per LPMobileDelegate
	 */
	@Override
	public void customActionForURLClicked(String _url) {
	}

	/** LPMobileDelegateBase
	 * Per LPMobileDelegate
	 */
	@Override
	public boolean shouldEnablePhotoSharing() {
		return false;
	}
	
	/** LPMobileDelegateBase
	 * Per LPMobileDelegate
	 *
	 */
	@Override
	public void onEvent(String event, Map<String, Object> parameters) {
		// Events pass to the base class with their parameters unchanged.
		super.onEvent(event , parameters);
	}
	
}
