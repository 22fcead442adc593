package com.evdedex.mobile.android.service.visit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.networking.NetworkConnectionHandler;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.LPMobileDelegateAPI;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.StateHandler.ChatLifeCycle;
import com.evdedex.mobile.android.service.StateHandler.Funnels;
import com.evdedex.mobile.android.service.StateHandler.TabSetting;
import com.evdedex.mobile.android.service.StateHandler.TabState;
import com.evdedex.mobile.android.service.StateHandler.VisitLifeCycle;
import com.evdedex.mobile.android.service.chat.ChatService;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.ui.chat.ChatViewManager;
import com.evdedex.mobile.android.ui.chat.CircleBadgeCounter;
import com.evdedex.mobile.android.ui.chat.VerticalTabTextView;
import com.evdedex.mobile.android.ui.chat.WebViewFragment;

public class TabOverlayHandler {

	Context applicationContext;
	
	// add the VerticalTabTextView to the LinearLayout for onClick
	private LinearLayout clickLayout;

	// add the clickLayout to the WindowManager overlay. It is used to set visibility
	private RelativeLayout overlay;

	// the text view shown on the tab
	private VerticalTabTextView tv;

	Handler mHandler = new Handler(Looper.getMainLooper());
	
	// badge counter
	private LinearLayout badgeCounterLayout = null;

	// schedule close tab - how many pixels should be visible after the hide is finished
	static final int PIXELS_VISIBLE = 0;

	// animation duration
	static final int ANIMATION_DURATION = 300;

	// *****************************************
	// *****************************************
	// *** Constructor and initializer *********
	// *****************************************
	// *****************************************
	public TabOverlayHandler(Context context) {
		applicationContext = context;
		init();

	}

	private void init() {
		if (LPMobileLog.isDebug()) {
			LPMobileLog.d("Start TabOverlayHandler.init, state:" + StateHandler.getTabState().name());
		}

		tv = new VerticalTabTextView(applicationContext);

		clickLayout = new LinearLayout(applicationContext);
		clickLayout.addView(tv);
		clickLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Check whether the secured form web view is showing
				if (StateHandler.getChatLifecycle() == ChatLifeCycle.SHOW_WEB_VIEW ||
						StateHandler.getChatLifecycle() == ChatLifeCycle.SHOW_WEB_ALERT){
					if (WebViewFragment.mIsSecureForm && !WebViewFragment.mSecureFormSubmmitted){
						// open alert dialog
						AlertDialog.Builder dialog = new AlertDialog.Builder(ApplicationLifecycleHandler.lpActivity);
						dialog.setMessage(LocalizedStringsHandler.getStringMsg("SecureForm.AlertDialogMessage"));
						dialog.setTitle(LocalizedStringsHandler.getStringMsg("SecureForm.AlertDialogTitle"));
						dialog.setPositiveButton(LocalizedStringsHandler.getStringMsg("SecureForm.AlertDialogClose"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int arg) {
								backToChatView();
							}
						});
						dialog.setNegativeButton(LocalizedStringsHandler.getStringMsg("SecureForm.AlertDialogCancel"), null);
						dialog.show();


					}else{
						backToChatView();
					}
				}else{
					//Open chat
					// get the base chat service and start a session		          
					ChatService chatService = ChatServiceFactory.getInstance().getChatService(ApplicationLifecycleHandler.getCurrentForeGroundActivity());
					if (chatService != null){
						chatService.startNewChatSession();
					}else{
						LPMobileLog.e("TabOverlayHandler.initUI - Failed to init the base chat service");
					}
				}
			}
		});
		overlay = new RelativeLayout(applicationContext);
		overlay.addView(clickLayout);
		overlay.setVisibility(View.INVISIBLE);

		if (VisitService.getAppSettings().isPopupChatOnNewMsg()) {

			// add the badge counter to a layout. Layout is added to the window manager
			badgeCounterLayout = new LinearLayout(applicationContext);

			// layout parameters for the badge counter
			LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(CircleBadgeCounter.RADIUS * 2, CircleBadgeCounter.RADIUS * 2);
			CircleBadgeCounter badgeCounterView = new CircleBadgeCounter(applicationContext);

			badgeCounterLayout.addView(badgeCounterView, badgeParams);

			// the badge starts out invisible
			badgeCounterLayout.setVisibility(View.INVISIBLE);
		}
		
		
		//get the window manager and add the view to the overlay screen with TYPE_PHONE
		WindowManager.LayoutParams winParams = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
				PixelFormat.TRANSLUCENT);

		winParams.gravity = Gravity.CENTER | Gravity.RIGHT;

		// now the badge
		WindowManager.LayoutParams badgeWinParams = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
				PixelFormat.TRANSLUCENT);

		badgeWinParams.gravity = Gravity.CENTER | Gravity.RIGHT;
		badgeWinParams.x = VerticalTabTextView.VERTICAL_TEXT_HEIGHT - CircleBadgeCounter.RADIUS;
		badgeWinParams.y = - (VerticalTabTextView.VERTICAL_TEXT_WIDTH / 2);

		mHandler.post(new Runnable() {
			@Override
			public void run() {

				WindowManager windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
				//adding an object to the window manager
				windowManager.addView(overlay, winParams);

				// and the badge counter if needed
				if (badgeCounterLayout != null) {
					windowManager.addView(badgeCounterLayout, badgeWinParams);
				}
			}
		});

		
	}

	private void backToChatView(){
		StateHandler.setChatLifecycle(ChatLifeCycle.IN_CHAT);
		StateHandler.setOverlayActivityUp(true);
		StateHandler.setWebViewUp(false);
		handleTab();
		ChatViewManager.showViewForState();
	}


	// *******************************************
	// *******************************************
	// ******** Handle the support tab state *****
	// *******************************************
	// *******************************************
	public void handleTab(){

		LPMobileLog.i("*************************************************\n" +
				"getTabSetting = "+ StateHandler.getTabSetting().name() + "\n" +
				"getVisitLifeCycle = "+ StateHandler.getVisitLifeCycle().name() + "\n" +
				"getChatLifecycle = "+ StateHandler.getChatLifecycle().name() + "\n" +
				"isTabShowing = "+ VisitService.isTabShowing() + "\n" +
				"isInActiveChat = "+ StateHandler.isInActiveChat() + "\n" +
				"isOverlayActivityUp = "+ StateHandler.isOverlayActivityUp() + "\n" +
				"isAppForeground = "+ ApplicationLifecycleHandler.isAppForeground() + "\n" +
				"TabState:" + StateHandler.getTabState().name() + "\n"
		);

		// Show the tab only when the app is in the foreground, the network is online
		// and the visit and chat states allow it; hide it otherwise
		if (
				(!StateHandler.isOverlayActivityUp() || StateHandler.isWebViewUp()) &&
				ApplicationLifecycleHandler.isAppForeground() &&
				VisitService.isTabShowing() && 
					(StateHandler.getVisitLifeCycle() != VisitLifeCycle.VISIT_SUSPENDED) &&
						(StateHandler.getTabSetting() != TabSetting.NEVER) &&
						(StateHandler.getChatLifecycle() != ChatLifeCycle.SHOW_CHAT_FAILED_ALERT) &&
						(StateHandler.getChatLifecycle() != ChatLifeCycle.CHAT_FAILED) &&
						(StateHandler.getChatLifecycle() != ChatLifeCycle.TAB_CLICK) &&
						!(
								(StateHandler.getTabSetting() == TabSetting.IN_SESSION) &&
									(StateHandler.getChatLifecycle() != ChatLifeCycle.CHAT_CONNECTION_ESTABLISH) &&
									(StateHandler.getChatLifecycle() != ChatLifeCycle.WAITING_AGENT_ACCEPT) &&
									(StateHandler.getChatLifecycle() != ChatLifeCycle.PRE_CHAT_SURVEY) &&
									(StateHandler.getChatLifecycle() != ChatLifeCycle.POST_CHAT_SURVEY)	&&
									(StateHandler.getChatLifecycle() != ChatLifeCycle.CHAT_END_ALERT)	&&
									(StateHandler.getChatLifecycle() != ChatLifeCycle.OFFLINE_SURVEY)	&&
									(!StateHandler.isInActiveChat())
							) && 
					NetworkConnectionHandler.getInstance().isOnline() ) {

			// If the tab is off or animating on, do a slideOn action
			if (	(StateHandler.getTabState() == TabState.OFF) 	|| 
					(StateHandler.getTabState() == TabState.ANIMATING_ON)){
				slideOnSupportButton();
			}
			showTab();			
			VisitService.reportFunnelEvent(Funnels.INVITED);
			LPMobileLog.i("************ ShowTab *************");
		} else {
			// If the tab is on or animating off, do a slideOff action
			if (	(StateHandler.getTabState() == TabState.ON) 	|| 
					(StateHandler.getTabState() == TabState.ANIMATING_OFF)){
				slideOffSupportButton();
			}
			hideTab();
			LPMobileLog.i("************ hideTab *************");
		}

		if (LPMobileLog.isDebug()){
			LPMobileLog.d("exit from handle tab....");
		}
	}

	// hide the tab
	void hideTab() {
		if (LPMobileLog.isDebug()) {
			LPMobileLog.d("ApplicationLifecycleHandler - Start hideTab");
		}

		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

		params.gravity = Gravity.CENTER | Gravity.RIGHT;

		if(overlay != null){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (LPMobileLog.isDebug()){
						LPMobileLog.d("Set tab visibility to INVISIBLE ");
					}
					overlay.setVisibility(View.INVISIBLE);

					WindowManager windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
					windowManager.updateViewLayout(overlay, params);

					if (badgeCounterLayout != null) {
						badgeCounterLayout.setVisibility(View.INVISIBLE);
					}
				}
			});
		} else {
			if (LPMobileLog.isDebug()) {
				LPMobileLog.d("<hideTab> overlay not initialized - didn't hide the tab");
			}
		}
	}

	// show the tab while the application is in the foreground
	private void showTab() {
		if (LPMobileLog.isDebug()){
			LPMobileLog.d("ApplicationLifecycleHandler - show the tab");
		}
		
		// Double check - make sure we are in the foreground
		if (!ApplicationLifecycleHandler.isAppForeground()){
			LPMobileLog.e("ApplicationLifecycleHandler - DO not show the tab, application is in the background");
			return;
		}
		
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

		params.gravity = Gravity.CENTER | Gravity.RIGHT;

				
		if (overlay != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if ( LPMobileLog.isDebug()){
						LPMobileLog.d("Set tab visibility to VISIBLE ");
					}
					
					WindowManager windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
					overlay.setVisibility(View.VISIBLE);
					windowManager.updateViewLayout(overlay, params);

					// show the badge only if it is needed
					if (badgeCounterLayout != null && StateHandler.getAgentUnreadMsgCounter() > 0) {
						badgeCounterLayout.setVisibility(View.VISIBLE);
						// the badge reads the count when drawn; redraw it for a new count
						badgeCounterLayout.getChildAt(0).invalidate();
					}
				}
			});

		} else {			
			LPMobileLog.e("ApplicationLifecycleHandler - DO not show the tab, tab not initialized");
		}
		
	}

	// Slide off animation
	private void slideOffSupportButton(){
		if (LPMobileLog.isDebug()){
			LPMobileLog.d("In slideOffSupportButton button state:" + StateHandler.getTabState().name());
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (LPMobileLog.isDebug()){
					LPMobileLog.d("In slideOffSupportButton.run button state:"+StateHandler.getTabState().name());
				}

				AnimationSet set = new AnimationSet(false);
				TranslateAnimation ta;
				// Start position   
				float startX = 0;
				// Finish position

				// move the button to right
				float finishX = clickLayout.getWidth() - PIXELS_VISIBLE;

				//Slide on the right
				ta = new TranslateAnimation(startX,finishX,0, 0);

				ta.setDuration(ANIMATION_DURATION);
				set.setFillAfter(true);
				set.setFillEnabled(true);

				LPMobileDelegateAPI delegateAPI = ChatServiceFactory.getInstance().getDelegateAPI();
				if (delegateAPI != null) {
					LPMobileLog.i("<Delegate Method> set onHideChatButton");
					delegateAPI.onHideChatButton();
				}
				// set the state
				StateHandler.setTabState(TabState.OFF);

				// Don't allow onClick after an animation (it gets raised when animation starts)
				overlay.setVisibility(View.INVISIBLE);

				if (LPMobileLog.isDebug()){
					LPMobileLog.d("slideOffSupportButton after startAnimation - TabState:"+StateHandler.getTabState().name());
				}

			}
		});
		
	}
	
	// Slide on animation
	public void slideOnSupportButton(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (LPMobileLog.isDebug()){
					LPMobileLog.d("In slideOnSupportButton.run button state:"+StateHandler.getTabState().name());
				}
				AnimationSet set = new AnimationSet(false);
				TranslateAnimation ta;
				// Start position   
				float startX = clickLayout.getWidth() - PIXELS_VISIBLE;
				// Finish position
				float finishX = 0;

				//Slide on the right
				ta = new TranslateAnimation(startX,finishX,0, 0);

				ta.setDuration(ANIMATION_DURATION);
				set.setFillAfter(true);
				set.setFillEnabled(true);

				set.addAnimation(ta);

				//set the animation listener. Needed for onAnimationStart and onAnimationEnd  
				set.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

						if (LPMobileLog.isDebug()){
							LPMobileLog.d("SlideOnSupportButton.onAnimationStart TabState:" + StateHandler.getTabState().name());
						}
						overlay.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						if (LPMobileLog.isDebug()){
							LPMobileLog.d("SlideOnSupportButton.onAnimationRepeat TabState:" + StateHandler.getTabState().name());
						}
					}

					@Override
					public void onAnimationEnd(Animation animation) {

						if (LPMobileLog.isDebug()){
							LPMobileLog.d("SlideOnSupportButton.onAnimationEnd TabState:" + StateHandler.getTabState().name());
						}
			               // allow onClick.
							overlay.setVisibility(View.VISIBLE);
						
						
					}

				});
				
				clickLayout.startAnimation(set);

				LPMobileDelegateAPI delegateAPI = ChatServiceFactory.getInstance().getDelegateAPI();
				if (delegateAPI != null) {
					LPMobileLog.i("<Delegate Method> set onShowChatButton");
					delegateAPI.onShowChatButton();
				}
				// set the state
				StateHandler.setTabState(TabState.ON);
				overlay.setVisibility(View.VISIBLE);
				if (LPMobileLog.isDebug()){
					LPMobileLog.d("slideONSupportButton after startAnimation - TabState:"+StateHandler.getTabState().name());
				}

			}
		});
		
	}


	// *****************************************
	// *****************************************
	// *** Happens when application is closed **
	// *****************************************
	// *****************************************
	public void onDestroy(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (overlay != null){
					WindowManager windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
					windowManager.removeViewImmediate(overlay);
					
					if (badgeCounterLayout != null) {
						windowManager.removeViewImmediate(badgeCounterLayout);
					}
				}
			}
		});
	}
	
	
	// *********************************************************************
	// *********************************************************************
	// ** occurs after the tab settings changed                           **
	// *********************************************************************
	// *********************************************************************
	public void updateTabSettings(){
		if (LPMobileLog.isDebug()) {
			LPMobileLog.d("Start TabService.init, state:" + StateHandler.getTabState().name());
		}

		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

		params.gravity = Gravity.CENTER | Gravity.RIGHT;

		// now the badge
		final WindowManager.LayoutParams badgeWinParams = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
				PixelFormat.TRANSLUCENT);

		badgeWinParams.gravity = Gravity.CENTER | Gravity.RIGHT;
		badgeWinParams.x = VerticalTabTextView.VERTICAL_TEXT_HEIGHT - CircleBadgeCounter.RADIUS;
		badgeWinParams.y = - (VerticalTabTextView.VERTICAL_TEXT_WIDTH / 2);

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				
				// turn off

				overlay.setVisibility(View.INVISIBLE);

				WindowManager windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
				windowManager.updateViewLayout(overlay, params);


				// 	text settings
				tv.updateView();

				// 	layout param for the text view
				LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
						VerticalTabTextView.VERTICAL_TEXT_HEIGHT,VerticalTabTextView.VERTICAL_TEXT_WIDTH);				

				tv.setLayoutParams(params1);

				// layout parm for the clicklayout
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
						VerticalTabTextView.VERTICAL_TEXT_HEIGHT,VerticalTabTextView.VERTICAL_TEXT_WIDTH);
				clickLayout.setLayoutParams(params2);

				handleTab();
				if (badgeCounterLayout != null) {
					badgeCounterLayout.setVisibility(View.INVISIBLE);

					// move the counter
					windowManager.updateViewLayout(badgeCounterLayout, badgeWinParams);
				}
			}
		});
	}

}
