/*
 * Hosts the chat UI in one full-screen LinearLayout, whose content ChatViewManager sets from the
 * global lifecycle state in StateHandler. A static counter of live instances lets only the first
 * one build the UI; any extra instance finishes at once. Back presses branch on the lifecycle:
 * they cancel a survey after confirmation, step back through the web view or a secure form, or
 * close the activity, possibly ending the chat service. Camera and image-picker results are
 * recorded in onActivityResult and acted on in onPostResume by switching to SHOW_PHOTO_ALERT.
 * finish is overridden to delete saved photos and to suppress the exit animation.
 */
package com.evdedex.mobile.android.ui.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.json.JsonGenerator;
import com.evdedex.mobile.android.model.Survey;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatManager;
import com.evdedex.mobile.android.service.chat.ChatService;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.service.visit.TabOverlayHandler;
import com.evdedex.mobile.android.service.visit.VisitService;
import com.evdedex.mobile.android.ui.ViewsIds;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class ChatMainActivity extends FragmentActivity {
	/**
	 * Id of the root layout, which ChatViewManager is given as its container.
	 */
	public static final int CONTENT_VIEW_ID = 123456;
	
	/**
	 * Request codes that onActivityResult matches against.
	 */
	public static final int ACTIVITY_SELECT_IMAGE_CODE = 2;
	public static final int ACTIVITY_CAMERA_CODE = 1;
	/**
	 * Stays null in an instance that finishes at once as a duplicate; the secure-form methods
	 * check for this.
	 */
	private ChatManager chatManager;

    /**
     * Static, so it is shared by all instances. It is raised in onCreate even for a duplicate that
     * finishes at once and lowered in onDestroy, so it counts live instances.
     */
    private static int numInstances = 0;
	public ChatWindowManage chatWindowManager;

	/**
	 * Set when a photo result arrives and consumed in onPostResume, after the activity has
	 * resumed, so the view change happens then.
	 */
	private AtomicBoolean returnWithPhoto = new AtomicBoolean(false);
	/**
	 * Set only by a camera result; finish deletes the public photo folder when it is set.
	 */
	private boolean photoSaved = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        numInstances++;

        // Example: while one instance is live, a new one raises the count to 2 and finishes; its
        // onDestroy brings the count back to 1.
        if (numInstances > 1) {
            if (LPMobileLog.isDebug())
                LPMobileLog.d("<ChatMainActivity CREATE CHAT ACTIVITY> An instance of the activity is already running - terminating this one, numInstances = " + numInstances);

            StateHandler.setAutoRestartChatActivity(false);
            StateHandler.setOverlayActivityUp(true); // another instance is already up, so an overlay activity is shown
            finish();

            return;
        }

		ChatService chatService = ChatServiceFactory.getInstance().getChatService(this);
		chatService.removeAllNotifications();
		chatManager = chatService.getChatManager();
		
		LinearLayout ll = new LinearLayout(this);

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		ll.setLayoutParams(llp);
		ll.setId(CONTENT_VIEW_ID);

		setContentView(ll);
		// The instance is not kept; later calls go through static ChatViewManager methods.
		new ChatViewManager(this, CONTENT_VIEW_ID);

		ChatViewManager.showViewForState();
		
	}

    public ChatManager getChatManager(){
        return  chatManager;
    }
	
	/**
	 * Either ends the chat service or finishes. The end-service path does not call finish here.
	 */
	protected void closeActivity(){
        StateHandler.setOverlayActivityUp(false);
		StateHandler.setAutoRestartChatActivity(false);

		// end the chat service when the pre chat survey got no new answers or the chat had no interaction yet
		if (((StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.PRE_CHAT_SURVEY && 
					(chatManager.getSurvey() == null || !chatManager.getSurvey().isNewAnswers())) ||
              (StateHandler.isOverlayActivityUp() && StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.IN_CHAT && chatManager.getChatHistory().isEmpty() && !StateHandler.isSurveySubmitted()))){
			if (LPMobileLog.isDebug())
				LPMobileLog.d("<ChatMainActivity.onBackPressed> ending the chat service - no new survey answers or interactive chat");
			chatManager.endChatService();
		} else {
			finish();
		}
	}

    /**
     * Post-chat and offline surveys ask for confirmation before submitting and closing. A pre-chat
     * survey closes at once, and the service is ended when the survey has no new answers.
     */
    public void cancelSurvey() {
        Survey survey = chatManager.getSurvey();

        if (survey.getType() == Survey.SurveyTypes.POSTCHAT || survey.getType() ==
                Survey.SurveyTypes.OFFLINE) {
            // The dialog is built on the UI thread, so this method may be called from another
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    final AlertDialog.Builder dialog = new AlertDialog.Builder(ChatMainActivity.this);
                    dialog.setMessage(LocalizedStringsHandler.getStringMsg("Survey.LeaveSurveyAlertBody"));
                    dialog.setTitle(LocalizedStringsHandler.getStringMsg("Survey.LeaveSurveyAlertTitle"));
                    dialog.setPositiveButton(LocalizedStringsHandler.getStringMsg("Survey" +
                                            ".LeaveSurveyAlertYesButton")
                            , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The survey is submitted with false before the flags are cleared and
                            // the activity finishes.
                            chatManager.submitSurvey(false);
                            StateHandler.setOverlayActivityUp(false);
                            StateHandler.setAutoRestartChatActivity(false);
                            finish();

                        }
                    });
                    dialog.setNegativeButton(LocalizedStringsHandler.getStringMsg("Survey" +
                            ".LeaveSurveyAlertNoButton"), null);
                    dialog.show();

                }
            });

        } else {

            //pre chat
            if (!survey.isNewAnswers())
            {
                if (LPMobileLog.isDebug())
                    LPMobileLog.d("hide survey - no new answers, close survey UI and chat connection");

                // Report to statistical module on the event.
                ServiceHelper.reportOnEvent("prechatSurveyCancel");


                getChatManager().endChatService();

            }

            StateHandler.setOverlayActivityUp(false);

            finish();
        }
    }

	@Override
	public void onBackPressed() {
		// Surveys take priority; next comes the web view; anything else falls through to the
		// default back handling plus closeActivity.
		if (StateHandler.isOverlayActivityUp() &&
						(StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.POST_CHAT_SURVEY ||
								StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.OFFLINE_SURVEY)){
            cancelSurvey();
		} else if (StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.SHOW_WEB_VIEW) {
			// closing the web view and inner pages
			WebView webView = (WebView) findViewById(ViewsIds.CHAT_WEB_VIEW);
			// Web history is consumed first, one page per back press.
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			} else {
                // An unsubmitted secure form asks for confirmation before leaving.
                if (WebViewFragment.mIsSecureForm && !WebViewFragment.mSecureFormSubmmitted) {
                   showSecureFormDialog();
                }
                else {
					backToChatView();
				}
			}
		}
		else {
			// The default back handling runs first, and then closeActivity decides whether to end
			// the chat service.
			super.onBackPressed();
			closeActivity();
		}
	}

    public void showSecureFormDialog() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(LocalizedStringsHandler.getStringMsg("SecureForm.AlertDialogMessage"));
        dialog.setTitle(LocalizedStringsHandler.getStringMsg("SecureForm.AlertDialogTitle"));
        dialog.setPositiveButton(LocalizedStringsHandler.getStringMsg("SecureForm.AlertDialogClose")
                , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The web view flag is cleared before returning to the chat view.
                        StateHandler.setWebViewUp(false);
                        backToChatView();
                    }
                });
        dialog.setNegativeButton(LocalizedStringsHandler.getStringMsg("SecureForm.AlertDialogCancel"), null);
        dialog.show();
    }

	/**
	 * Returns to the conversation: the lifecycle goes to IN_CHAT, the overlay is marked up, the
	 * tab overlay is refreshed if one exists, and the view is rebuilt for the new state.
	 */
	protected void backToChatView(){
		StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.IN_CHAT);

		StateHandler.setOverlayActivityUp(true);
		StateHandler.setWebViewUp(false);
		TabOverlayHandler tabOverlay = VisitService.getTabOverlayHandler();
		if (tabOverlay != null)
			tabOverlay.handleTab();
			
		ChatViewManager.showViewForState();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only successful results are handled; a cancelled camera or picker leaves the state
		// unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ACTIVITY_CAMERA_CODE: {

                // The camera result carries no data used here; the photo is at the path the chat
                // manager already holds.
                LPMobileLog.i("<ChatMainActivity.onActivityResult> Got result from camera activity, photo location: "+chatManager.getCurrentPhotoPath());
                photoSaved = true;
                returnWithPhoto.set(true);

				break;
			}

			case ACTIVITY_SELECT_IMAGE_CODE: {

                 // Picker results are expected to carry data here, since data is dereferenced
                 // directly.
                 Uri selectedImage = data.getData();
                if(selectedImage!=null){

                    // resolve a file path for the picked image
                    chatManager.setCurrentPhotoPath(ServiceHelper.getRealPathFromUri(getApplicationContext(), selectedImage));

                    // no path could be resolved, keep the uri instead
                    if(chatManager.getCurrentPhotoPath()==null){
                        chatManager.setCurrentPhotoUri(selectedImage);
                    }

                    LPMobileLog.i("<ChatMainActivity.onActivityResult> Got result from image picker activity,  photo location: "+selectedImage);
                    returnWithPhoto.set(true);
                }

				break;
			}
			}		

		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// leaving an unsubmitted secure form in the web view: reset the tracked form state
		if (StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.SHOW_WEB_VIEW &&
			      ((WebViewFragment.mIsSecureForm && !WebViewFragment.mSecureFormSubmmitted))) {

			// silent update of secured status if user cancelled while in online secured form
			chatManager.updateSecureFormEntry(WebViewFragment.mFormSessionId, false);
            WebViewFragment.mIsSecureForm = false;
            WebViewFragment.mSecureFormSubmmitted = false;
            backToChatView();
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// getAndSet clears the flag, so each photo result triggers the alert only once.
		if (returnWithPhoto.getAndSet(false)) {
			StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_PHOTO_ALERT);
		
			ChatViewManager.showViewForState();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

        // Pairs with the increment in onCreate, including for duplicate instances.
        numInstances--;

        // no instance of the activity is left, so no overlay activity is up and the tab can show
        if (numInstances == 0) {
             StateHandler.setOverlayActivityUp(false);
             TabOverlayHandler tabOverlay = VisitService.getTabOverlayHandler();
             if (tabOverlay != null)
                 tabOverlay.handleTab();
        }
	}

    /**
     * Builds the form request first; if that throws a JSONException, the entry is not updated and
     * nothing is sent. Otherwise the entry is marked submitted and the token is sent.
     */
    public void endSecureFormSessionSuccessfully(final String tokenUrl,final String formSessionId) {
        try {
            if (chatManager != null) {
                final String secureFormParams = JsonGenerator.generatePciFormRequest(tokenUrl, formSessionId);
                chatManager.updateSecureFormEntry(formSessionId, true);
                chatManager.sendPciFormToken(secureFormParams);
            }
        } catch (JSONException e) {
            LPMobileLog.e(e);
        }
    }
    
    /**
     * Records the form session as started but not yet submitted.
     */
    public void startSecureFormSession(final String formSessionId) {
        if (chatManager != null) {
            chatManager.updateSecureFormEntry(formSessionId, false);
        }
    }
    
 	/**
 	 * Every close path in this class ends here. Photo cleanup runs after super.finish, and
 	 * overridePendingTransition(0, 0) removes the exit animation.
 	 */
 	public void finish() {
 		super.finish();
 		
 		// remove the saved photos from external storage
 		if (photoSaved) 
 			ServiceHelper.deleteExternalStoragePublicFolder();
        overridePendingTransition(0, 0); // disable exit animation

 	}
}
