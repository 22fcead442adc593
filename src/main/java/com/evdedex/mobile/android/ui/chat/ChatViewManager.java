/*
 * Maps the current chat lifecycle state from StateHandler to the fragment or dialog shown in the
 * host activity's container. The constructor stores the activity and container view id in static
 * fields that showViewForState reads, so it must run before any call to showViewForState. Each
 * state case removes old fragments by tag, then adds or replaces its own fragment, shows a dialog,
 * or finishes the activity; the tags let later calls find what earlier calls attached. When the
 * app is in the background, or no transaction can run, it finishes and flags a restart or asks the
 * chat service to resume instead.
 */
package com.evdedex.mobile.android.ui.chat;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatService;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.service.visit.VisitService;
import com.evdedex.mobile.android.ui.chat.survey.MainSurveyFragment;

public class ChatViewManager {
    /**
     * Tags used with findFragmentByTag; each state branch finds earlier fragments by these names,
     * so renaming one stops removal of fragments added under the old name.
     */
    private static final String loadingScreenFragmentTag = "LoadingScreenFragment";
    private static final String surveyFragmentTag = "SurveyFragment";
    private static final String ChatAlertFragmentTag = "ChatAlertDialog";
    private static final String chatMainWindowFragmentTag = "ChatMainWindowFragment";
    private static final String chatWebViewFragmentTag = "ChatWebViewFragment";
    private static final String plusMenuFragmentTag = "PlusMenuFragment";

    /**
     * Static, so the activity and container id from the last constructed instance are shared by
     * every call; showViewForState dereferences activity, so calling it before any constructor
     * throws NullPointerException.
     */
    private static FragmentActivity activity = null;
    /**
     * -1 until a constructor sets it; it is the container id that fragments are added to or
     * replace.
     */
    private static int lastViewId = -1;

    /**
     * Overwrites the shared static fields, so a second instance redirects every later
     * showViewForState call to its own activity and container.
     */
    public ChatViewManager(FragmentActivity activity, int viewId){
        this.activity = activity;
        this.lastViewId = viewId;
    }

    /**
     * params carry state-specific values: for SHOW_WEB_VIEW, index 0 is the URL, 1 a boolean
     * string for a secure form, and 2 the form session id when that flag is true; for alert
     * states, index 0 is passed to the alert as "param". The result is always null; the work is
     * the change to the fragment manager.
     */
    public static View showViewForState(String... params){
        LPMobileLog.i("<ChatViewManager.showViewForState> chat state: " + StateHandler.getChatLifecycle());

        //check if the app is in the background
        if(!ApplicationLifecycleHandler.isAppForeground()) {
            // In the background the activity is finished and flagged for automatic restart, so the
            // view is shown after resume; a pending move to the helper app instead clears its flag
            // and falls through to show the view now.
            if(!StateHandler.isMoveToHelperApp()) {
                LPMobileLog.i("<ChatViewManager.showViewForState> Application is on the background - kill the activity and show the view when the app is resume");
                StateHandler.setOverlayActivityUp(false);
                StateHandler.setAutoRestartChatActivity(true);
                activity.finish();
                return null;
            }
            else{
                //go to the helper app - don't kill the activity and don't restart it on resume
                StateHandler.setMoveToHelperApp(false);
            }
        }

        FragmentManager manager = activity.getSupportFragmentManager();
        // A missing manager or a finishing activity skips every transaction and goes to the resume
        // path below.
        if(manager != null && !activity.isFinishing()){
            //show relevant fragment
            //1. create a new one.
            //2. handle life cycle
            //3. attach the fragment
            DialogFragment dialogFragment = null;
            Fragment fragment = null;

            //allow all sensor based orientations
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

            // Orientation was just reset to full sensor on every call, so the lock set for a
            // secure form web view does not outlast that state.
            switch (StateHandler.getChatLifecycle())
            {
                case LOADING_SCREEN:
                case NOT_IN_CHAT:{
                    //handle loading screen fragment
                    LoadingScreenFragment loadingScreenFragment = new LoadingScreenFragment();
                    //put the fragment in the relevant layout

                    FragmentTransaction ft = manager.beginTransaction();

                    // Uses add, so the loading fragment stays in the container until a survey or
                    // chat state removes it by tag.
                    ft.add(lastViewId, loadingScreenFragment, loadingScreenFragmentTag).commit();

                    break;
                }
                case PRE_CHAT_SURVEY:
                case POST_CHAT_SURVEY:
                case OFFLINE_SURVEY: {
                    //remove the prev loading screen fragment
                    Fragment loadingScreenFragment = manager.findFragmentByTag(loadingScreenFragmentTag);
                    if(loadingScreenFragment!=null) {
                        manager.beginTransaction().remove(loadingScreenFragment).commit();
                        if(LPMobileLog.isDebug()){
                            LPMobileLog.d("<ChatViewManager.showViewForState>loadingFragment, Remove old instance");
                        }
                    }

                    //make sure there is is no instance of the main survey fragment
                    Fragment mainSurveyFragment = manager.findFragmentByTag(surveyFragmentTag);
                    // An existing survey fragment is removed so each survey state gets a new
                    // MainSurveyFragment; moving from PRE_CHAT_SURVEY to POST_CHAT_SURVEY rebuilds
                    // the survey instead of keeping the old one.
                    if(mainSurveyFragment!=null) {
                        manager.beginTransaction().remove(mainSurveyFragment).commit();
                        if(LPMobileLog.isDebug()){
                            LPMobileLog.d("<ChatViewManager.showViewForState>MainSurveyFragment, Remove old instance");
                        }
                    }

                    MainSurveyFragment newSurveyFragment = new MainSurveyFragment();
                    if(LPMobileLog.isDebug()){
                        LPMobileLog.d("<ChatViewManager.showViewForState>MainSurveyFragment, beginTransaction mainSurveyFragment");
                    }

                    // replace clears the other fragments in the container and adds the survey
                    // under its tag with a fade.
                    manager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(lastViewId, newSurveyFragment, surveyFragmentTag).commit();

                    break;
                }

                case CHAT_CONNECTION_ESTABLISH:
                case WAITING_AGENT_ACCEPT:
                // The three states share one chat window: a present ChatMainFragment is kept, so
                // moving from CHAT_CONNECTION_ESTABLISH to IN_CHAT does not recreate it.
                case IN_CHAT:{
                    fragment = null;
                    //make sure there is is no instance of the loading screen fragment
                    Fragment loadingScreenFragment = manager.findFragmentByTag(loadingScreenFragmentTag);
                    if (loadingScreenFragment != null) {
                        manager.beginTransaction().remove(loadingScreenFragment).commit();
                        if(LPMobileLog.isDebug()){
                            LPMobileLog.d("<ChatViewManager.showViewForState>loadingFragment, Remove old instance");
                        }
                    }

                    //make sure there is is no instance of the webView fragment
                    fragment = manager.findFragmentByTag(chatWebViewFragmentTag);
                    if (fragment!= null) {
                        manager.beginTransaction().remove(fragment).commit();
                        if(LPMobileLog.isDebug()){
                            LPMobileLog.d("<ChatViewManager.showViewForState>webViewFragment, Remove old instance");
                        }
                    }

                    //check if the fragment is already present
                    fragment = manager.findFragmentByTag(chatMainWindowFragmentTag);
                    if(fragment == null){
                        //dismiss an existing alert fragment instance
                        dialogFragment = (DialogFragment) manager.findFragmentByTag(ChatAlertFragmentTag);
                        if (dialogFragment != null) {
                            dialogFragment.dismiss();
                        }

                        fragment = new ChatMainFragment();
                        manager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(lastViewId, fragment, chatMainWindowFragmentTag).commit();
                    }

                    break;
                }

                case SHOW_WEB_VIEW: {

                    //show the webView fragment only if it is not present yet
                    fragment = manager.findFragmentByTag(chatWebViewFragmentTag);
                    // A web view already shown keeps its URL; new params are ignored until a chat
                    // state removes it.
                    if (fragment == null) {
                        fragment = new WebViewFragment();

                        //send params - link to load
                        if (params.length > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putString("load_url", params[0]);
                            // Boolean.parseBoolean gives true only for a case-insensitive "true",
                            // so "TRUE" yields true and "yes" yields false.
                            bundle.putBoolean("is_secure_form", Boolean.parseBoolean(params[1]));

                            if(Boolean.parseBoolean(params[1])) {
                                // A secure form locks the orientation to the current one from
                                // ServiceHelper and stores the form session id from params[2].
                                activity.setRequestedOrientation(ServiceHelper.getScreenOrientation(activity));
                                bundle.putString("form_session_id", params[2]);
                            }
                            fragment.setArguments(bundle);
                        }

                        manager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(lastViewId, fragment, chatWebViewFragmentTag).commit();
                    }
                    break;
                }
                case SHOW_PLUS_MENU:
                case SHOW_PHOTO_ALERT:{
                    //check if the fragment is already present
                    fragment = manager.findFragmentByTag(plusMenuFragmentTag);
                    // The plus menu is shown only over an existing chat window; without one, the
                    // state becomes IN_CHAT and this method calls itself with no params to build
                    // the window, so the menu is not shown in that call.
                    if (fragment == null) {

                        Fragment mainWindowFragment = manager.findFragmentByTag(chatMainWindowFragmentTag);
                        if(mainWindowFragment==null){
                            if(LPMobileLog.isDebug()) {
                                LPMobileLog.d("There is no chat window in the background - load the chat window");
                            }
                            StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.IN_CHAT);
                            showViewForState();
                        }
                        else {
                            PlusMenuFragment plusMenuFragment = new PlusMenuFragment();
                            plusMenuFragment.show(manager, plusMenuFragmentTag);
                        }
                    }
                    break;
                }
                // Clearing both flags keeps the finished activity from reopening on resume, unlike
                // the background path at the top.
                case CHAT_ENDED:{
                    fragment = null;
                    dialogFragment = null;
                    // move out from the chat - move to the home page
                    StateHandler.setOverlayActivityUp(false);
                    StateHandler.setAutoRestartChatActivity(false);
                    activity.finish();
                    break;
                }
                case SHOW_CHAT_FAILED_ALERT:
                case NETWORK_DISCONNECTED:
                case CHAT_END_ALERT:
                case SHOW_EMAIL_ALERT:
                case SHOW_PHONE_ALERT:
                case SHOW_WEB_ALERT:{
                    //dismiss an existing alert fragment instance
                    dialogFragment = (DialogFragment) manager.findFragmentByTag(ChatAlertFragmentTag);
                    if (dialogFragment != null) {
                        dialogFragment.dismiss();
                    }

                    PlusMenuFragment plusMenuFragment = (PlusMenuFragment) manager.findFragmentByTag(plusMenuFragmentTag);
                    if(plusMenuFragment!=null){
                        plusMenuFragment.dismiss();
                    }

                    StateHandler.setOverlayActivityUp(true);
                    dialogFragment = new ChatAlertFragment();

                    //send params - alert type
                    if(params.length > 0) {
                        Bundle bundle = new Bundle();
                        bundle.putString("param", params[0]);
                        dialogFragment.setArguments(bundle);
                    }

                    dialogFragment.show(manager, ChatAlertFragmentTag);
                    break;
                }
                default:{
                    // Unlisted states change nothing on screen, but the tab state update below
                    // still runs.
                    LPMobileLog.i("<ChatViewManager> Un handle state: " + StateHandler.getChatLifecycle());
                    break;
                }
            }

            // Runs after every state in this branch, including CHAT_ENDED after finish() was
            // requested.
            VisitService.updateTabState();
        }
        else{
            // When the chat has not ended, the chat service for the current foreground activity is
            // asked to resume the session instead of showing a view here; a null service skips the
            // resume.
            if(StateHandler.getChatLifecycle() != StateHandler.ChatLifeCycle.CHAT_ENDED) {
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<ChatViewManager>Try to resume chat - Fragment manager is not initialized, Failed to show the view for state: " + StateHandler.getChatLifecycle());
                }
                //manager is null, probably due to the fact that we try to resume an activity.
                //in this case - ask the chat service to resume the chat session
                ChatService appService = ChatServiceFactory.getInstance().getChatService(ApplicationLifecycleHandler.getCurrentForeGroundActivity());
                if(appService!=null) {
                    appService.resumeChatSession();
                }
            }
        }
        return null;
    }
}
