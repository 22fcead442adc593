/*
 * Process-wide singleton that creates the chat service and the delegate on first use; every
 * accessor is synchronized on the instance, so all threads share one of each.
 */
package com.evdedex.mobile.android.service.chat;

import android.app.Activity;

import com.evdedex.mobile.android.service.LPMobileDelegateAPI;
import com.evdedex.mobile.android.ui.LPMobileDelegateAPIImp;

/**
 * Holds the one ChatService of the process and the delegate the SDK reports to.
 */
public class ChatServiceFactory {

	/**
	 * Created with the class, so getInstance needs no lock.
	 */
	private static final ChatServiceFactory instance = new ChatServiceFactory();

	private ChatService chatService;
	private LPMobileDelegateAPI delegateAPI;

	public static ChatServiceFactory getInstance() {
		return instance;
	}

	/**
	 * The chat service, created from the first non-null activity; null while none exists and the
	 * activity is null.
	 */
	public synchronized ChatService getChatService(Activity activity) {
		// A later activity never replaces the service; the first non-null one wins.
		if (chatService == null && activity != null) {
			chatService = new ChatService(activity);
		}
		return chatService;
	}

	/**
	 * The host's delegate, or the SDK's own LPMobileDelegateAPIImp until a host sets one.
	 */
	public synchronized LPMobileDelegateAPI getDelegateAPI() {
		// Also covers setDelegateAPI(null): the next get installs the default again.
		if (delegateAPI == null) {
			delegateAPI = new LPMobileDelegateAPIImp();
		}
		return delegateAPI;
	}

	public synchronized void setDelegateAPI(LPMobileDelegateAPI delegateAPI) {
		this.delegateAPI = delegateAPI;
	}
}
