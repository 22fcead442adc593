package com.evdedex.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.evdedex.mobile.android.service.LPMobileEndChatCallback;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatService;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.service.visit.VisitService;

import java.util.Map;

/**
 * EvdeDex Entry point for the commands that apps will send to the system
 * in order to use the EvdeDex service
 *
 */
public class EvdeDex {
	/**
	 * Keeps VisitService from being started more than once per process; nothing in this class sets
	 * it back to false.
	 */
	private static boolean serviceStarted = false;

	/**
	 * Initialize the EvdeDex system<br>
	 * In order to use the LP-Mobile SDK you need to call init from the main activity <br>
	 * like this: <br>
	 * 	<pre class="prettyprint">EvdeDex.init(this);</pre>
	 *
	 * @param mainAppActivity	main app activity (from where init is called)
	 *
	 */
	public static void init(Activity mainAppActivity)
	{
		// Leaves the chat enabled unless it was disabled earlier.
		init(mainAppActivity, true);
	}

	/**
	 * Initialize the LP system<br>
	 * In order to use the LP-Mobile SDK you need to call init from the main activity <br>
	 * like this: <br>
	 * 	<pre class="prettyprint">EvdeDex.init(this);</pre>
	 *
	 * @param mainAppActivity the app main activity (from where init was called)
	 * @param enabled enable the chat
	 *
	 */
	public static void init(Activity mainAppActivity, boolean enabled)
	{
		// Below API level 14 the call only logs an error and returns, so no service is started and
		// no activity is recorded.
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	{
			LPMobileLog.e("<EvdeDex.init> This version is not supported by the LPMobile - version: "+Build.VERSION.SDK_INT);
			return;
    	}
		// Passing true does not clear an earlier disable; only false changes the chat flag here.
		if(!enabled)
		{
			EvdeDex.setChatDisabled();
		}
		if(!serviceStarted)
		{
			LPMobileLog.i("<EvdeDex.init> Start the visit service for main activity: "+mainAppActivity);
			Intent visitSer = new Intent(mainAppActivity, VisitService.class);
			mainAppActivity.startService(visitSer);
			serviceStarted = true;
		}

		// Runs on every call, so each init or beginChat makes this activity the current one, even
		// when the service is already running.
		ServiceHelper.setCurrentActivity(mainAppActivity);
	}

	/**
	 * Starts a new chat<br>
	 * @deprecated Please use {@link EvdeDex#beginChat(Activity)} instead.
	 *
	 */
	@Deprecated
	public static void open(Activity activity)
	{
		beginChat(activity);
	}

	/**
	 * Starts a new chat.
	 * You invoke this method to activate a chat window in response to a user's action Chat window<br>
	 *
	 * @param activity The main activity
	 *
	 */
	public static void beginChat(Activity activity)
	{
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	{
			LPMobileLog.e("<EvdeDex.open> This version is not supported by the LPMobile - version: "+Build.VERSION.SDK_INT);
			return;
    	}
		LPMobileLog.i("<EvdeDex.open> Start new chat session from the static button");
		// Starts the visit service if needed and records this activity as current before the chat
		// session is opened.
		EvdeDex.init(activity);
		ChatServiceFactory.getInstance().getChatService(activity).startNewChatSession();
	}

	/**
	 * Starts a new chat. <br>
	 * You invoke this method to activate a chat window in response to a user's action Chat window<br>
	 *
	 * @param activity The main activity
	 * @param skill The chat skill
	 *
	 */
	public static void beginChat(Activity activity, String skill)
	{
		// Takes the account VisitService currently holds, so only the skill is chosen by the
		// caller.
		beginChat(activity, VisitService.getCurrentAccount(), skill);
	}

	/**
	 * Starts a new chat<br>
	 * You invoke this method to activate a chat window in response to a user's action Chat window
	 *
	 * @param activity The main activity
	 * @param account The chat account
	 * @param skill The chat skill
	 *
	 */
	public static void beginChat(Activity activity, String account, String skill)
	{
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	{
			LPMobileLog.e("<EvdeDex.open> This version is not supported by the LPMobile - version: "+Build.VERSION.SDK_INT);
			return;
    	}
		LPMobileLog.i("<EvdeDex.open> Start new chat session from the static button");
		EvdeDex.init(activity);
		ChatServiceFactory.getInstance().getChatService(activity).startNewChatSession(account, skill);
	}

	/**
	 * Sets the custom variables
	 *
	 * @param customVars A map with the values for the custom-variables
	 *
	 */
	public static void setCustomVariables(Map<String, Object> customVars) {
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	{
			LPMobileLog.e("<EvdeDex.setCustomVariables> This version is not supported by the LPMobile - version: "+Build.VERSION.SDK_INT);
			return;
    	}
		VisitService.setCustomVariables(customVars);
	}

	/**
	 * Set a single custom variable
	 *
	 * @param key The custom variable key
	 * @param value The custom variable value
	 *
	 */
	public static void setCustomVariable(String key, Object value)
	{
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	{
			LPMobileLog.e("<EvdeDex.setCustomVariable> This version is not supported by the LPMobile - version: "+Build.VERSION.SDK_INT);
			return;
    	}
		VisitService.setCustomVariable(key, value);
	}

	/**
	 * Sets the chat skill
	 *
	 * @param skill The chat skill
	 *
	 */
	public static void setSkill(String skill)
	{
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	{
			LPMobileLog.e("<EvdeDex.setCustomVariable> This version is not supported by the LPMobile - version: "+Build.VERSION.SDK_INT);
			return;
    	}
		
		// Only a changed skill is stored and triggers a tab state update; setting the same value
		// again does nothing.
		if(!VisitService.getCurrentSkill().equals(skill))
		{
			LPMobileLog.i("EvdeDex.setSkill - Set skill to: "+skill);
			VisitService.setCurrentSkill(skill);
			VisitService.updateTabState();
		}
	}

	/**
	 * Sets the chat account and skill
	 *
	 * @param account The chat account
	 * @param skill the chat skill
	 *
	 */
	public static void setSkill(String account, String skill)
	{
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	{
			LPMobileLog.e("<EvdeDex.setCustomVariable> This version is not supported by the LPMobile - version: "+Build.VERSION.SDK_INT);
			return;
    	}
		// Updates when either the account or the skill differs; both are then stored by one call.
		if(!VisitService.getCurrentAccount().equals(account) || !VisitService.getCurrentSkill().equals(skill))
		{
			LPMobileLog.i("EvdeDex.setSkill - Set account to: "+account + "Set skill to: "+skill);
			VisitService.setCurrentAccountSkill(account, skill);
			VisitService.updateTabState();
		}
	}

	/**
	 * Enables the chat
	 */
	public static void setChatEnabled()
	{
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	{
			LPMobileLog.e("<EvdeDex.setCustomVariable> This version is not supported by the LPMobile - version: "+Build.VERSION.SDK_INT);
			return;
    	}
		LPMobileLog.i("<EvdeDex.setChatEnabled> Enable chat on this page");
		// Stores the API flag, then refreshes the tab state so the change takes effect at once.
		StateHandler.setChatDisabledByAPI(false);
		VisitService.updateTabState();
	}

	/**
	 * Disables the chat
	 */
	public static void setChatDisabled()
	{
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	{
			LPMobileLog.e("<EvdeDex.setChatDisabled> This version is not supported by the LPMobile - version: "+Build.VERSION.SDK_INT);
			return;
    	}
		LPMobileLog.i("<EvdeDex.setChatDisabled> Disable chat on this page");
		// Also reached from init when it is called with enabled set to false.
		StateHandler.setChatDisabledByAPI(true);
		VisitService.updateTabState();
	}

	/**
	 * Reports that an invitation was shown
	 */
	public static void setInvitationShown()
	{
		// Nothing is reported while the tab is set to ALWAYS or a chat is active. HOT_LEAD is
		// reported before INVITED.
		if(StateHandler.getTabSetting() == StateHandler.TabSetting.ALWAYS || StateHandler.isInActiveChat())
			return;
		VisitService.reportFunnelEvent(StateHandler.Funnels.HOT_LEAD);
		VisitService.reportFunnelEvent(StateHandler.Funnels.INVITED);
	}

	/**
	 * Reports that an invitation was not shown
	 */
	public static void setInvitationNotShown()
	{
		// Same guard as setInvitationShown, but only HOT_LEAD is reported.
		if(StateHandler.isInActiveChat() || StateHandler.getTabSetting() == StateHandler.TabSetting.ALWAYS)
			return;

		VisitService.reportFunnelEvent(StateHandler.Funnels.HOT_LEAD);
	}

	/**
	 * Reports that an invitation was not available
	 */
	public static void setInvitationNotAvailable()
	{
		// Same guard again. A cold lead is sent as an event, and the funnel is set to VISITTED
		// directly instead of being reported.
		if(StateHandler.getTabSetting() == StateHandler.TabSetting.ALWAYS || StateHandler.isInActiveChat())
			return;

		ServiceHelper.reportOnEvent("coldLead");
		VisitService.setFunnelState(StateHandler.Funnels.VISITTED);
	}

	/**
	 * Ends the current chat session<br>
	 * If no chat session, the <b>okCallback</b> is called immediately.<br>
	 * @param okCallback A callback that will be called upon successful
	 * 					 close of the session.
	 *
	 */
	public static void endChatSession(LPMobileEndChatCallback okCallback){
		LPMobileLog.i("<EvdeDex.endChatSession> End chat session If existing");
		// Called with no activity. If this returns null, the callback gets true at once and the
		// chat service is never asked to end a session.
		ChatService chatService = ChatServiceFactory.getInstance().getChatService(null);

		if(chatService != null)
			chatService.endChatSessionByApp(okCallback);
		else
			okCallback.handle(true);
	}

	/**
	 * Checks whether an Agent is available for a chat
	 * @param account The chat account
	 * @param skill The chat skill
	 * @return agent availability
	 */
	public static boolean getEnabled(String account, String skill)
	{
		// Below API level 14 this always reports no agent available.
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	{
			LPMobileLog.e("<EvdeDex.setCustomVariable> This version is not supported by the LPMobile - version: "+Build.VERSION.SDK_INT);
			return false;
    	}
		return VisitService.isAgentAvailable(account, skill);
	}

	/**
	 * Checks whether an Agent is available for a chat
	 * @param skill The chat skill
	 * @return agent availability
	 */
	public static boolean getEnabled(String skill)
	{
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	{
			LPMobileLog.e("<EvdeDex.setCustomVariable> This version is not supported by the LPMobile - version: "+Build.VERSION.SDK_INT);
			return false;
    	}
		return VisitService.isAgentAvailable(skill);
	}

	/**
	 * Checks if currently the chat is in progress
	 * @return chat state
	 */
	public static boolean chatInProgress()
	{
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			LPMobileLog.e("<EvdeDex.setCustomVariable> This version is not supported by the LPMobile - version: "+Build.VERSION.SDK_INT);
			return false;
		}
		// Also true while waiting for agent acceptance or during the pre-chat or post-chat survey,
		// not only in an active chat.
		return StateHandler.isInActiveChat() ||
			   StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.WAITING_AGENT_ACCEPT ||
			   StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.PRE_CHAT_SURVEY ||
			   StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.POST_CHAT_SURVEY;
	}

	/**
	 * Gets the number of agent unread messages
	 * 
	 * @return number of agent unread messages
	 */
	public static int getUnreadAgentMsgCounter()
	{
		return StateHandler.getAgentUnreadMsgCounter();
	}
}
