/*
 * Keeps a repeating visit request running against a launcher endpoint while the device is online
 * and the app is in the foreground, and works out from the shared visit state whether the chat tab
 * should show and which skills have agents. onCreate loads settings, picks the domain and posts
 * the first pass. runVisitRequest posts each pass through a main-thread Handler, which starts a
 * worker thread to run launchOrContinueHttpCall, and that pass schedules the next one from the
 * visit's interval. The static visit, settings, extras maps and availability flags are shared
 * between the running instance, reached through currentVisitService, and the static public API.
 * Tab visibility is recomputed by setTabShowing on its own thread, and that method fires the
 * delegate callbacks and funnel events.
 */
package com.evdedex.mobile.android.service.visit;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.view.accessibility.AccessibilityManager;

import com.evdedex.mobile.android.ILPMobileService;
import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.LPMobileProperties;
import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.model.LPMobileAppSettings;
import com.evdedex.mobile.android.model.LPMobileEnvironment;
import com.evdedex.mobile.android.model.LPMobileHttpResponse;
import com.evdedex.mobile.android.model.LPMobileVisit;
import com.evdedex.mobile.android.model.Skill;
import com.evdedex.mobile.android.networking.LPNetworkException;
import com.evdedex.mobile.android.networking.NetworkCallback;
import com.evdedex.mobile.android.networking.NetworkConnectionHandler;
import com.evdedex.mobile.android.networking.visit.VisitRequestHandler;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.LPMobileDelegateAPI;
import com.evdedex.mobile.android.service.LPMobilePreferences;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.ServicesSharedPreferences;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.BrandingHandler;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VisitService extends Service implements NetworkCallback {

    /**
     * Consecutive failures allowed before the visit is reset. numOfRetry starts at 0 and is
     * post-incremented in the check, so the counts 0, 1 and 2 get a retry and the fourth failure
     * in a row stops the loop.
     */
    private static final int MAX_RETRY = 3;

    /**
     * The %s is filled with visitDomain in onCreate and again whenever the visitor settings
     * change.
     */
    private static String APP_LAUNCHER_URL = "https://%s/api/v1/app/launch";

    /**
     * Static, so the visit and settings outlive any one service instance, and the static API
     * methods can read them while no service is running.
     */
    private static LPMobileVisit visit = new LPMobileVisit();
    private static LPMobileAppSettings appSettings = new LPMobileAppSettings();
    /**
     * isTabShowing follows agentAvailability only while the button visibility setting is above
     * zero. Both are written only by setTabShowing.
     */
    private static boolean isTabShowing = false;
    private static boolean agentAvailability = false;

    /**
     * Set in onCreate and cleared in onDestroy. The static methods copy it into a local before the
     * null check, so a concurrent onDestroy cannot null it between the check and its use.
     */
    private static VisitService currentVisitService = null;

    /**
     * Per-instance request environment: app id, current account and skill, content hashes and the
     * accessibility flag, sent with every visit request.
     */
    private LPMobileEnvironment env = new LPMobileEnvironment();

    /**
     * Created while the service is constructed, which happens on the main thread, so it is bound
     * to the main looper. It only posts runnables; the request work itself runs on new threads.
     */
    private Handler serviceMessageHandler = new Handler();
    private String visitBaseURL;
    /**
     * extras holds values not yet sent, and extrasHistory holds every non-null value ever merged.
     * The history is sent in full once shouldSendAllExtras is set. Both maps are guarded by
     * extrasLock.
     */
    private static Map<String,Object> extras = new HashMap<String, Object>();
    private static Map<String,Object> extrasHistory = new HashMap<String, Object>();

    /**
     * Holds values set before any service exists. It is a ConcurrentHashMap because callers may
     * use any thread, and since that map rejects null values, setCustomVariables filters nulls out
     * before putting.
     */
    private static Map<String,Object> extrasToMerge = new ConcurrentHashMap<String, Object>();

    /**
     * Nothing in this class sets it back to false, so once sendContinueWithUdeHistory runs, every
     * later pass sends the full history.
     */
    private static boolean shouldSendAllExtras = false;

    private static Object extrasLock = new Object();

    /**
     * Counts consecutive failed passes. It is reset to 0 only by a successful response.
     */
    private int numOfRetry = 0;

    // set when the monitor loop stopped; the next run-once pass that is not cancelled restarts it
    private boolean monitorStopped = false;

    /**
     * In seconds. Used as the next interval while the app is in the background and between
     * retries.
     */
    private static final int nextDefaultInterval = 30 ;
    /**
     * Created in onCreate and replaced by each new instance; it is null until the first onCreate.
     */
    private static TabOverlayHandler tabOverlayHandler;

    /**
     * Counts run-once requests that are posted but not yet started; startPendingCall keeps it at 0
     * or 1. Guarded by pendingCallLock.
     */
    private static int numberOfPendingCalls = 0;
    private static Object pendingCallLock = new Object();

    // Domain is stag or prod, stored for funnel event reporting
    private static String visitDomain;

    // sends the funnel events one at a time in the order reported, so HOT_LEAD goes before INVITED
    private static final ExecutorService funnelSender = Executors.newSingleThreadExecutor();

    /**
     * forceDisable is true while setTabShowing forces the tab off: offline, chat disabled by the
     * API, or the visit not launched and not suspended. forceDisableNotified records that this
     * forced-off state has already been reported per skill, so it is not re-sent on every
     * recompute.
     */
    private static boolean forceDisableNotified = false;
    private static boolean forceDisable = false;

    // return false if a call is currently pending
    private static boolean startPendingCall() {
        synchronized (pendingCallLock) {
            if(numberOfPendingCalls > 0) {
                return false;
            } else {
                numberOfPendingCalls += 1;
                return true;
            }
        }
    }

    // called at the start of every run-once launchOrContinueHttpCall
    private static synchronized void endPendingCall() {
        // Paired with a successful startPendingCall. Only run-once passes call it, because only
        // they took the slot.
        synchronized (pendingCallLock) {
            numberOfPendingCalls -= 1;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On failure the service stops before currentVisitService is set, so the static API still
        // sees no service and queued extras keep waiting.
        if (!ServiceHelper.compatibilityCheck(getResources())) {
            LPMobileLog.e("<VisitService.onCreate> This version is not supported by the LPMobile library");
            stopSelf();
            return;
        }

        // Set before the extras merge below, so setCustomVariables takes the running-service path:
        // it merges the values and posts a run-once pass. extrasToMerge is never null here, so
        // that pass is posted even when the map is empty. That pass and the loop's first pass run
        // on separate threads and are serialized by the synchronized pass method.
        currentVisitService = this;
        LPMobileLog.i("<VisitService.onCreate> LPMobile visit service started");
        // in case we have stored extras to send before service was ready
        if (VisitService.extrasToMerge != null) {
            setCustomVariables(VisitService.extrasToMerge);
            // Safe to clear because the values now sit in extras and extrasHistory.
            VisitService.extrasToMerge.clear();
        }

        if(! ApplicationLifecycleHandler.isMyLifecycleHandlerInit()) {
            LPMobileLog.i("######## ApplicationLifecycleHandler not initialized - Call 'registerActivityLifecycleCallbacks(new ApplicationLifecycleHandler());' to initialize, otherwise the chat will not work in the app ######");
        }

        // load all EvdeDex configurations;
        LPMobilePreferences.load(this, appSettings);

        // Fills env from appSettings, so the preferences must be loaded first.
        ServiceHelper.updateEnv(this, env, appSettings);
        LPMobileLog.i("<VisitService.onCreate> App bundleID " + env.getAppID());

        // choose the production or staging domain
        boolean isProductionEnv = ServicesSharedPreferences.retrieveIsProductionEnv(this);

        // Kept in a static field for reportFunnelEvent; a settings change later in
        // launchOrContinueHttpCall updates it too.
        visitDomain = isProductionEnv ? LPMobileProperties.getVisitProdDomain() : LPMobileProperties.getVisitStagDomain();

        this.visitBaseURL = String.format(APP_LAUNCHER_URL, visitDomain);

        // the first attempt to send the visit
        runVisitRequest(false, 0);

        LPMobilePreferences.setLastUsedTime(this);

        // Turns on the network-connection handling:
        NetworkConnectionHandler.getInstance().init(this);
        // From here on, connectivity changes arrive in onNetworkStateChange.
        NetworkConnectionHandler.getInstance().register(this);

        // Init functionality
        tabOverlayHandler = new TabOverlayHandler(getApplicationContext());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service is no longer used and is being destroyed
        if(LPMobileLog.isDebug()) {
            LPMobileLog.d("<VisitService.onDestroy> destroy the visit service");
        }

        // Clears the reference only if no newer instance has replaced it.
        if (currentVisitService == this) {
            currentVisitService = null;
        }
        NetworkConnectionHandler.getInstance().unregister(this);
        // Drops every pending post, including the next scheduled pass and tab updates. A pass
        // already on a worker thread still finishes, but its finally sees currentVisitService is
        // not this and does not reschedule.
        serviceMessageHandler.removeCallbacksAndMessages(null);

        if(tabOverlayHandler != null) {
            tabOverlayHandler.onDestroy();
        }
    }

    /**
     * Posted to the main thread, and hands setTabShowing to a new thread. setTabShowing shares
     * this object's monitor with launchOrContinueHttpCall, so it may wait for a running pass, and
     * the main thread must not block on that.
     */
    Runnable tabRunnable = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    setTabShowing();
                }
            }).start();
        }
    };

    /**
     * A single pass of the visit request. Because the method is synchronized, passes never
     * overlap. With runOnce false, each pass schedules the next in finally unless cancel is set.
     * With runOnce true, it schedules one only to restart a stopped loop.
     */
    private synchronized void launchOrContinueHttpCall(boolean runOnce) {

        // When true, finally does not schedule another pass, which stops the monitor loop.
        boolean cancel = false;
        // Declared outside try so the catch can put the taken values back into extras if the
        // request fails.
        Map<String,Object> localExtras = null;
        try {
            // Frees the run-once slot as soon as the pass holds the lock. A request dropped after
            // this point is never lost: this pass has not yet read extras.
            if(runOnce) {
                // release once lock
                endPendingCall();
            }
            // Only run the request if we are online
            if (NetworkConnectionHandler.getInstance().isOnline()) {
                // Only run the request if we are in the foreground
                if (ApplicationLifecycleHandler.isAppForeground()) {

                    // Check if the visitor_setting changed
                    if (ServicesSharedPreferences.retrieveIsSettingsChanged(this)) {

                        // turn off dirty flag
                        ServicesSharedPreferences.saveIsSettingsChanged(this, false);

                        // choose the production or staging domain
                        boolean isProductionEnv = ServicesSharedPreferences.retrieveIsProductionEnv(this);
                        visitDomain = isProductionEnv ? LPMobileProperties.getVisitProdDomain() : LPMobileProperties.getVisitStagDomain();

                        // set new domain according to user settings
                        this.visitBaseURL = String.format(APP_LAUNCHER_URL, visitDomain);

                        ServiceHelper.updateEnv(this, env, appSettings);

                        // reset visit
                        visit.setVisitID("");
                        visit.setContinueURL("");
                        visit.forgetSkills();
                        visit.setFunnel(StateHandler.Funnels.VISITTED);

                        // need to init the visit state machine
                        StateHandler.setVisitLifeCycle(StateHandler.VisitLifeCycle.VISIT_INIT);

                        // hide tab button
                        tabOverlayHandler.hideTab();

                        if (LPMobileLog.isDebug()) {
                            LPMobileLog.d("<VisitService.launchOrContinueHttpCall> Visit setting was changed, start new visit - app id: " + env.getAppID() + ", Skill Id:"+ env.getSkillId() +", visit base url: " + this.visitBaseURL + "********");
                        }
                    }

                    // send all variables set so far if requested, otherwise only the new ones
                    if(shouldSendAllExtras) {
                        // The same map object as the history, not a copy. If the request fails,
                        // the catch merges these entries back into extras.
                        localExtras = extrasHistory;
                    } else {
                        // Takes the pending values and leaves a fresh map, so values set during
                        // the request wait for the next pass.
                        localExtras = getAndDeleteExtras();
                    }

                    //set whether accessibility is active
                    setIsAccessibilityActive();

                    // The visit object passed here is the one finally reads for the next interval,
                    // and setTabShowing reads it for skills.
                    LPMobileHttpResponse response = VisitRequestHandler.sendVisitRequest(env, localExtras, visit, this.visitBaseURL, appSettings.getVisitorID());

                    // A response that is not a success and throws nothing leaves the retry count
                    // and tab as they are; finally still schedules the next pass.
                    if (response.isSuccess()) {

                        // clear the error retries
                        this.numOfRetry = 0;

                        // Launch work runs only on the transition into VISIT_LAUNCHED, for example
                        // the first success after VISIT_INIT or after VISIT_SUSPENDED. Later
                        // successful passes skip it.
                        if(StateHandler.getVisitLifeCycle() != StateHandler.VisitLifeCycle.VISIT_LAUNCHED) {
                            StateHandler.setVisitLifeCycle(StateHandler.VisitLifeCycle.VISIT_LAUNCHED);
                            ServicesSharedPreferences.saveVisitId(this, visit.getVisitID());

                            BrandingHandler.init();
                            tabOverlayHandler.handleTab();

                            ServiceHelper.reportOnEvent("visitStart");

                            // Makes the next notifyAppForAvailabilityChangeForSkills report every
                            // enabled skill, not only changed ones. That method clears the flag
                            // once it runs with a delegate.
                            StateHandler.setCancelChatDisabled(true);

                            if(StateHandler.getTabSetting() == StateHandler.TabSetting.ALWAYS) {
                                // reportFunnelEvent sends HOT_LEAD only if its funnel state is
                                // above the visit's current one.
                                VisitService.reportFunnelEvent(StateHandler.Funnels.HOT_LEAD);
                            }
                        }

                        // reset a failed chat state once the visit request succeeded
                        if(StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.CHAT_FAILED) {
                            StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.NOT_IN_CHAT);
                        }

                        // update the tab visibility
                        runTabUpdate();

                        // Update these parameters infrequently - minimize unnecessary work
                        if (appSettings.isChanged() || appSettings.isLocalizationChanged() || appSettings.isBrandingChanged()) {
                            if (appSettings.isChanged()) {
                                if(LPMobileLog.isDebug())
                                    LPMobileLog.d("<VisitService.launchOrContinueHttpCall> Handle application settings changed");
                                appSettings.resetIsChanged();
                                LPMobilePreferences.savePreferences(this, appSettings);
                                ServicesSharedPreferences.saveVisitId(this, visit.getVisitID());
                            }

                            if (appSettings.isLocalizationChanged()) {
                                if(LPMobileLog.isDebug())
                                    LPMobileLog.d("<VisitService.launchOrContinueHttpCall> Localized Strings was changed - saving it to local storage");
                                appSettings.resetIsLocalizationChanged();
                                // The file is keyed by the SDK version. The hash stored in env
                                // goes out with later requests.
                                ServicesSharedPreferences.saveLocalizedStringToFile(this, appSettings.getLocalizedStrings(),env.getSdkVersion());
                                // save hash to env
                                env.setLocalizedHashStr(appSettings.getLocalizedStrings().getStringHash());
                                //After the localized strings are saved, we clear the map at appSettings and get it every time from file
                                appSettings.getLocalizedStrings().clear();
                            }

                            if (appSettings.isBrandingChanged()) {
                                if(LPMobileLog.isDebug())
                                    LPMobileLog.d("<VisitService.launchOrContinueHttpCall> Branding was changed - saving it to local storage");
                                appSettings.resetIsBrandingChanged();

                                LPMobilePreferences.saveBrandingToFile(this,appSettings.getBranding());
                                // save hash to env
                                env.setBrandingHashStr(appSettings.getBranding().getBrandingHash());
                            }

                            // Runs once whenever any of the three flags was set.
                            tabOverlayHandler.updateTabSettings();
                        }
                    }
                } else {
                    // In the background no request is sent, but the loop keeps polling every
                    // nextDefaultInterval seconds.
                    LPMobileLog.i("<VisitService.launchOrContinueHttpCall> application background next interval in " + nextDefaultInterval + " sec");
                    if(StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_LAUNCHED) {
                        // VISIT_SUSPENDED does not force the tab off in setTabShowing, unlike the
                        // other non-launched states.
                        StateHandler.setVisitLifeCycle(StateHandler.VisitLifeCycle.VISIT_SUSPENDED);
                        updateTabState();
                    }
                    visit.setNextInterval(nextDefaultInterval);
                }

            } else {
                // The loop stops here. onNetworkStateChange(true) restarts it through a run-once
                // pass, which sees monitorStopped set.
                visit.setNextInterval(0);
                LPMobileLog.i("<VisitService.launchOrContinueHttpCall> Failed to find network connection - Stop visit request monitor");
                cancel = true;
            }
        } catch (Throwable t) {
            LPMobileLog.e("<VisitService.launchOrContinueHttpCall> HTTP connection failed for the " + this.numOfRetry + " time");
            LPMobileLog.e(t);
            runTabUpdate();

            // a 404 on a launched visit starts a new visit
            boolean startOver = false;
            // A 404 while the visit is launched starts the visit over instead of counting toward
            // the retry limit.
            if(t instanceof LPNetworkException) {
                LPNetworkException lpNetworkException = (LPNetworkException) t;
                if(lpNetworkException.responseCode == 404 && StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_LAUNCHED) {
                    startOver = true;
                }
            }

            // With startOver, the values taken for this request are not put back; they remain only
            // in extrasHistory.
            if(! startOver && localExtras != null) {
                mergeIntoExtras(localExtras);
            }

            // set a new interval if the connection still fail
            if(this.numOfRetry++ < MAX_RETRY && !startOver) {
                visit.setNextInterval(nextDefaultInterval);
            } else {
                LPMobileLog.e("<VisitService.launchOrContinueHttpCall> Failed to issue visit request stop trying after " + MAX_RETRY + " times");
                //stop the visit
                visit.setNextInterval(0);
                visit.setVisitID("");
                visit.setContinueURL("");
                visit.setFunnel(StateHandler.Funnels.VISITTED);

                // need to init the visit state machine
                StateHandler.setVisitLifeCycle(StateHandler.VisitLifeCycle.VISIT_INIT);

                // keep the monitor running only when starting over
                cancel = !startOver;
            }
        }  finally {
            // on cancel or once destroyed, dont run the monitor again; a run once pass restarts a stopped monitor
            if(!cancel && (!runOnce || monitorStopped) && currentVisitService == this) {
                monitorStopped = false;
                if(LPMobileLog.isDebug()) {
                    LPMobileLog.d("<VisitService.launchOrContinueHttpCall> HTTP next-call in " + visit.getNextInterval());
                }
                // An interval of 0 or less posts the next pass at once instead of delaying it.
                this.runVisitRequest(false, visit.getNextIntervalInMilliSeconds());
            } else if(!runOnce) {
                monitorStopped = true;
            }
        }
    }

    /**
     * Requires both accessibility and touch exploration. An enabled accessibility service without
     * touch exploration reports false.
     */
    private void setIsAccessibilityActive() {
        AccessibilityManager am = (AccessibilityManager)
                getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean isAccessibilityEnabled = am.isEnabled();
        boolean isExploreByTouchEnabled = am.isTouchExplorationEnabled();
        env.setAccessibilityActive(isAccessibilityEnabled && isExploreByTouchEnabled);
    }

    private void runTabUpdate() {
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("Sending tab visibility message");
        }
        // Each post starts its own tab thread when it runs.
        this.serviceMessageHandler.post(tabRunnable);
    }

    // run a visit request, either once or as part of the monitor loop
    private boolean runVisitRequest(boolean runOnce, long runAfterMs) {
        // if only once, add protection to let only one call at a time
        if(runOnce && ! startPendingCall()) {
            return false;
        }

        Runnable httpRunnable = new Runnable() {
            @Override
            public void run() {
                // A new thread per pass, because Android does not allow network I/O on the main
                // thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        launchOrContinueHttpCall(runOnce);
                    }
                }).start();
            }
        };

        if(runAfterMs > 0) {
            this.serviceMessageHandler.postDelayed(httpRunnable, runAfterMs);
        } else {
            this.serviceMessageHandler.post(httpRunnable);
        }

        return true;
    }

    /**
     * Returns the shared static visit itself, so callers see and change live state.
     */
    public static LPMobileVisit getCurrentVisit() {
        return VisitService.visit;
    }
    public static LPMobileAppSettings getAppSettings() {return appSettings;}
    /**
     * START_NOT_STICKY: if the system kills the service, it is not recreated unless new intents
     * are pending.
     */
    public int onStartCommand(final Intent intent, int flags, int startid) {
        LPMobileLog.i("<VisitService.onStartCommand> LPMobileService got called with " + intent);
        return START_NOT_STICKY;
    }

    /**
     * Determines if we should show the tab when a message is received.
     */
    private synchronized void setTabShowing() {
        LPMobileLog.i("<AGENT_AVAILABILITY setTabShowing>Start calculating - last agentAvailability state is: " + agentAvailability + ", current Account: " + env.getCurrentAccount() + ",  and Skill: " + env.getCurrentSkill());
        boolean enabled = false;

        boolean forceDisableTmp = false;

        if (NetworkConnectionHandler.getInstance().isOnline())  {

            if(EvdeDex.chatInProgress()){
                LPMobileLog.i("<AGENT_AVAILABILITY setTabShowing> Chat is active");
                enabled = true;
            }else if(StateHandler.isChatDisabledByAPI()) {
                LPMobileLog.i("<AGENT_AVAILABILITY setTabShowing> Chat is Disable by the API - hide tab");
                forceDisableTmp = true;
                enabled = false;
            }else if (StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_LAUNCHED) {
                if(visit.getSkills() != null && !visit.getSkills().isEmpty()){
                    ConcurrentHashMap<String, ConcurrentHashMap<String, Skill>> accountsSkills = visit.getSkills();
                    // With both an account and a skill set, only that account's skill decides.
                    // Otherwise it falls back to the default skill map, and the containsValue test
                    // relies on Skill's equals to match a value equal to new Skill(true, true).
                    if(env.getCurrentSkill() != null && env.getCurrentAccount() != null) {
                        ConcurrentHashMap<String, Skill> accountMap = accountsSkills.get(env.getCurrentAccount());
                        if(accountMap != null) {
                            Skill skill = accountMap.get(env.getCurrentSkill());
                            if (skill != null && skill.isEnabled()){
                                LPMobileLog.i("<AGENT_AVAILABILITY setTabShowing> Agent available  for set skill: " + env.getCurrentSkill());
                                enabled = true;
                            }
                        }
                    }else if(visit.getDefaultSkill() != null && visit.getDefaultSkill().containsValue(new Skill(true,true))){
                        LPMobileLog.i("<AGENT_AVAILABILITY setTabShowing> Agent available  for default skill");
                        enabled = true;
                    }else{
                        LPMobileLog.i("<AGENT_AVAILABILITY setTabShowing> Agent is not available  for any skill");
                    }
                }else{
                    LPMobileLog.i("<AGENT_AVAILABILITY setTabShowing> Agent is not available for any skill - skill list is empty");
                }
            } else {
                if (StateHandler.getVisitLifeCycle() != StateHandler.VisitLifeCycle.VISIT_SUSPENDED) {
                    forceDisableTmp = true;
                }
                LPMobileLog.i("<AGENT_AVAILABILITY setTabShowing> skip set Agent availability - visit state is not in VISIT_LAUNCHED");
            }

        } else{
            forceDisableTmp = true;
            LPMobileLog.i("<AGENT_AVAILABILITY setTabShowing> skip set Agent availability - network is not connected");
        }

        // Listeners, the tab and the funnel are touched only when overall availability flips.
        // forceDisable and the per-skill notification below are handled on every call.
        if (agentAvailability != enabled) {
            LPMobileLog.i("<AGENT_AVAILABILITY setTabShowing> Agent availability change from: " + isTabShowing + ", to: " +  enabled + ", For skill: " + env.getCurrentSkill());
            agentAvailability = enabled;
            // With a button visibility of 0 or less, isTabShowing keeps its last value.
            if (this.appSettings.getButtonVisibility()  > 0) {
                isTabShowing = agentAvailability;
            }

            TabOverlayHandler supportOverlay = getTabOverlayHandler();
            if(supportOverlay != null) {
                supportOverlay.handleTab();
            }

            LPMobileDelegateAPI delegateAPI = ChatServiceFactory.getInstance().getDelegateAPI();
            if (delegateAPI != null) {
                LPMobileLog.i("<AGENT_AVAILABILITY setTabShowing> Delegate Method> set onEnabledChanged to " + agentAvailability + " - in setTabShowing");
                delegateAPI.onAgentAvailabilityChanged(agentAvailability);
                delegateAPI.onEnabledChanged(agentAvailability);
            }

            if(enabled && StateHandler.getTabSetting() == StateHandler.TabSetting.ALWAYS) {
                VisitService.reportFunnelEvent(StateHandler.Funnels.HOT_LEAD);
            }
        }

        // Recomputed on every call, so the forced-off state lasts only as long as its cause.
        forceDisable = forceDisableTmp;
        // once the forced-off state ends, the next one is reported again
        if (!forceDisable) {
            forceDisableNotified = false;
        }

        // Runs even when overall availability did not change, because single skills can change on
        // their own.
        notifyAppForAvailabilityChangeForSkills();
    }

    /**
     * notifying the application for agent availability change for all skills that their
     * availability state has changed
     */
    private void notifyAppForAvailabilityChangeForSkills() {

        // Without a delegate nothing is reported, and both stateChanged flags and the cancel-chat
        // flag stay set until one exists.
        LPMobileDelegateAPI delegateAPI = ChatServiceFactory.getInstance().getDelegateAPI();

        if (delegateAPI != null) {

            // After a forced-off state has been reported, later calls skip the loop until
            // setTabShowing clears forceDisableNotified.
            if(forceDisable && forceDisableNotified) {
                // do nothing
                return;
            }

            for (Map.Entry<String, ConcurrentHashMap<String, Skill>> accountSkillsEntry : visit.getSkills().entrySet()) {
                boolean skillsChanged = false;
                String accountName = accountSkillsEntry.getKey();

                // ignore default account
                if(Skill.DEFAULT_ACCOUNT_NAME.equals(accountName)) {
                    continue;
                }

                ConcurrentHashMap<String,Skill> skillsOfAccountMap = accountSkillsEntry.getValue();

                for (Map.Entry<String, Skill> skillEntry : skillsOfAccountMap.entrySet()) {

                    boolean availability = skillEntry.getValue().isEnabled();

                    // && binds tighter than ||. A skill is reported when its state changed, when
                    // the tab is forced off while the skill is still enabled, or when the
                    // cancel-chat flag is set and the skill is enabled. Example: forceDisable with
                    // skill x enabled sends onEnabledChanged(false, account, x) and sets
                    // forceDisableNotified.
                    if (skillEntry.getValue().isStateChanged() || (forceDisable && availability) || StateHandler.isCancelChatDisabled() && availability) {
                        String skillName = skillEntry.getKey();

                        if(forceDisable) {
                            availability = false;
                            forceDisableNotified = true;
                        }

                        LPMobileLog.i("<AGENT_AVAILABILITY notifyAppForAvailabilityChangeForSkills> Delegate Method, set onEnabledChanged for account=" + accountName + " and Skill=" + skillName + " to value=" + availability + ", forceDisable parameter=" + forceDisable);
                        delegateAPI.onEnabledChanged(availability, accountName, skillName);

                        // change the stateChanged flag to false after delegate called
                        Skill skill = skillsOfAccountMap.get(skillName);
                        // Clearing the flag means an unchanged skill is not reported again on the
                        // next recompute.
                        skill.setStateChanged(false);
                        skillsOfAccountMap.replace(skillName, skill);
                        skillsChanged = true;
                        HashMap<String, Object> reportEventParams = new HashMap<String, Object>();
                        reportEventParams.put("account", accountName);
                        reportEventParams.put("skill", skillName);
                        reportEventParams.put("available", availability);
                        ServiceHelper.reportOnEvent("enabledChanged", reportEventParams);
                    }
                }
                if(skillsChanged) {
                    if(LPMobileLog.isDebug()) {
                        LPMobileLog.d("<AGENT_AVAILABILITY notifyAppForAvailabilityChangeForSkills> AccountSkillMap was change - replace with the new map for account=" + accountName);
                    }
                    visit.getSkills().replace(accountName, skillsOfAccountMap);
                }
            }
            // Cleared after a single notifying pass.
            StateHandler.setCancelChatDisabled(false);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {

        // this method must return the stub name of an interface
        return mBinder;
    }

    /**
     * Binder handed to clients on bind; its only method returns a constant.
     */
    private final ILPMobileService.Stub mBinder = new ILPMobileService.Stub() {

        @Override
        public int getPid() {
            return 42;
        }
    };


    @Override
    public void onNetworkStateChange(boolean newState) {

        if (newState) {
            // Then posts a run-once pass. If the monitor loop was stopped for being offline, that
            // pass restarts it, unless a run-once request is already pending.
            visit.setNextInterval(1);

            // run a single visit request right away
            runVisitRequest(true, 0);
        } else {
            if(LPMobileLog.isDebug()) {
                LPMobileLog.d("VisitService - network is not available, set next interval to '0'");
            }
            // A delayed pass that is already posted still runs; it finds the network offline and
            // stops the loop.
            visit.setNextInterval(0);
            // Offline makes setTabShowing force the tab off and set forceDisable.
            runTabUpdate();
        }
    }

    public static boolean isTabShowing() {
        return isTabShowing;
    }

    /**
     * Overall availability from the last setTabShowing run, not a fresh computation.
     */
    public static boolean isAgentAvailable() {
        return agentAvailability;
    }

    /**
     * Uses the current account of the running service, and returns false when there is none.
     */
    public static boolean isAgentAvailable(String skill) {

        VisitService service = currentVisitService;

        return ( service != null && service.env != null && isAgentAvailable(service.env.getCurrentAccount(), skill));
    }

    /**
     * Returns false whenever forceDisable is set, whatever the skill's own flag. An unknown
     * account or skill, or any null argument, also gives false.
     */
    public static boolean isAgentAvailable(String account, String skillName) {

        boolean available = false;

        if( ! forceDisable  &&  visit != null && visit.getSkills() != null && account != null && skillName != null ) {

            ConcurrentHashMap<String, Skill> accountsSkillsMap = visit.getSkills().get(account);
            if(accountsSkillsMap != null) {
                Skill skill = accountsSkillsMap.get(skillName);
                if (skill != null) {
                    available = skill.isEnabled();
                }
            }
        }
        return available;
    }

    /**
     * Does nothing while no service is running.
     */
    public static void updateTabState() {

        VisitService service = currentVisitService;
        if (service != null) {
            if(LPMobileLog.isDebug()) {
                LPMobileLog.d("Sending forced tab update to VisitService");
            }
            service.runTabUpdate();
        }
    }

    /**
     * Goes through the run-once slot, so a call made while another run-once request waits is
     * dropped; the waiting pass covers it.
     */
    public static void launchOrResume() {
        VisitService service = currentVisitService;
        if(service != null) {
            if(LPMobileLog.isDebug()) {
                LPMobileLog.d("Sending forced launch or resume request to VisitService");
            }
            service.runVisitRequest(true, 0);
        }
    }

    /**
     * Wraps the single pair in a map. A null value is skipped the same way as in the map version.
     */
    public static void setCustomVariable(String name, Object value) {
        Map<String,Object> vars = new HashMap<String, Object>();
        vars.put(name, value);
        setCustomVariables(vars);
    }

    /**
     * Null values are skipped. With a running service, a single request is queued. Without one,
     * the values wait in extrasToMerge until onCreate.
     */
    public static void setCustomVariables(Map<String, Object> vars) {
        VisitService service = currentVisitService;
        if(service != null) {
            // A run-once request dropped by launchOrResume loses nothing: the pending pass has not
            // started, so it still reads extras and gets these values.
            service.mergeIntoExtras(vars);
            launchOrResume();
        } else {
            for (Map.Entry<String, Object> var : vars.entrySet()) {
                if (var.getValue() != null) {
                    extrasToMerge.put(var.getKey(), var.getValue());
                }
            }
        }
    }

    public static String getCurrentSkill() {
        VisitService service = currentVisitService;
        // Returns an empty string without a service, but may return null when env holds no skill.
        return service != null && service.env != null ? service.env.getCurrentSkill() : "";
    }

    /**
     * Public api Call - set current skill
     * validate that the skill name exists in the skill set of the current account;
     * without a skill or account, take the first skill of the default account
     */
    public static void setCurrentSkill(String newSkill) {
        VisitService service = currentVisitService;

        // Only when there is a visit service and skills
        if (service != null && service.env != null && visit != null && visit.getSkills() != null) {
            String currentAccount;

            // Check if new skill exist on current account
            if (newSkill != null && (currentAccount = getCurrentAccount()) != null) {

                ConcurrentHashMap<String, Skill> accountMap = visit.getSkills().get(currentAccount);

                // If new skill exist on account, set current
                if(accountMap != null && accountMap.containsKey(newSkill)) {
                    LPMobileLog.i("<AGENT_AVAILABILITY setCurrentSkill>Set current skill from - new skill: " + newSkill + ", Account: " + VisitService.getCurrentAccount());
                    service.env.setCurrentSkill(newSkill);
                }
            }else{
                String currentSkill;

                // Otherwise get the first skill from the default account, if exist
                ConcurrentHashMap<String, Skill> accountMap = visit.getSkills().get(Skill.DEFAULT_ACCOUNT_NAME);

                // If default account exist
                if (accountMap != null ) {
                    // ConcurrentHashMap keys come in no defined order, so first means whichever
                    // key the enumeration yields first.
                    Enumeration<String> keys = accountMap.keys();

                    // If the default account has a skill, set it as current
                    if (keys.hasMoreElements()) {
                        currentSkill = keys.nextElement();
                        LPMobileLog.i("<AGENT_AVAILABILITY setCurrentSkill>Set current skill from - new skill: " + currentSkill + ", Account: default");
                        service.env.setCurrentSkill(currentSkill);
                    }
                }
            }
            // Change availability state if the current skill has no agents
            service.setTabShowing();
        }
    }

    /**
     * Public api call - set the current skill and account if the skill is found on the current account
     */
    public static void setCurrentAccountSkill(String newAccount, String newSkill) {
        LPMobileLog.i("<AGENT_AVAILABILITY setCurrentAccountSkill>Set current skill and account - new account: " + newAccount + ", skill: " + newSkill);
        VisitService service = currentVisitService;
        if (service != null && service.env != null && visit != null) {
            ConcurrentHashMap<String, Skill> accountMap = visit.getSkills().get(getCurrentAccount());

            if(accountMap!= null && accountMap.containsKey(newSkill)) {

                service.env.setCurrentAccount(newAccount);
                service.env.setCurrentSkill(newSkill);
                // Change availability state if the current skill has no agents
                service.setTabShowing();
            }
        }
    }

    public static String getCurrentAccount() {
        VisitService service = currentVisitService;
        return service != null && service.env != null ? service.env.getCurrentAccount() : "";
    }

    public static void setCurrentAccount(String newAccount) {
        VisitService service = currentVisitService;
        // Only accounts already present in the visit's skill map are accepted; unlike the skill
        // setters, the tab is not recomputed.
        if( service != null && service.env != null && visit != null && visit.getSkills().containsKey(newAccount))
        {
            LPMobileLog.i("<AGENT_AVAILABILITY setCurrentAccount>Set current account from API request - Account: " + newAccount);
            service.env.setCurrentAccount(newAccount);
        }
    }

    public static void setCurrentAccountFromResponse(String newAccount) {
        LPMobileLog.i("<AGENT_AVAILABILITY setCurrentAccountFromResponse>Set current account from response parser - Account: " + newAccount);
        // Sets the value without checking it against the skill map.
        currentVisitService.env.setCurrentAccount(newAccount);
    }

    public static void setCurrentSkillFromResponse(String newSkill) {
        LPMobileLog.i("<AGENT_AVAILABILITY setCurrentSkillFromResponse>Set current Skill from response parser - Account: " + newSkill);
        currentVisitService.env.setCurrentSkill(newSkill);
    }

    /**
     * Null values are skipped and later values overwrite the same key. Example: extras {a=1}
     * merged with {a=2, b=null} becomes {a=2}, and the history gets the same update.
     */
    private void mergeIntoExtras(Map<String, Object> vars) {
        // merge current extras with the new extras
        synchronized (extrasLock) {
            Iterator it = vars.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                Object obj = pairs.getValue();

                if (obj == null) {continue;}

                extras.put((String) pairs.getKey(), pairs.getValue());
                extrasHistory.put((String) pairs.getKey(), pairs.getValue());
            }
        }
    }

    /**
     * Swaps in a new map instead of copying and clearing, so the returned map is no longer
     * reachable from extras and later merges go to the fresh map.
     */
    private Map<String,Object> getAndDeleteExtras() {
        Map<String,Object> result;
        synchronized (extrasLock) {
            result = VisitService.extras;
            VisitService.extras = new HashMap<String, Object>();
        }
        return result;
    }

    /**
     * Null events are ignored.
     */
    public static void reportFunnelEvent(final StateHandler.Funnels funnelEvent) {

        if(null == funnelEvent) {
            return;
        }

        // only report non reported funnel
        if(funnelEvent.getFunnelState() > visit.getFunnel().getFunnelState()) {

            // The single-thread executor sends events in submission order, off the calling thread.
            // visitDomain is read when the event is sent, not when it is queued.
            funnelSender.execute(new Runnable() {
                @Override
                public void run() {
                    VisitRequestHandler.sendFunnelEvent(funnelEvent, visit, VisitService.visitDomain);
                }
            });
        }
    }

    public static TabOverlayHandler getTabOverlayHandler() {
        return tabOverlayHandler;
    }

    public static void sendContinueWithUdeHistory() {
        // The flag is set before the request is queued, and it affects every request after that.
        shouldSendAllExtras = true;
        // Queued as a run-once request; if one is already pending, that pass reads the flag
        // instead.
        launchOrResume();
    }

    /**
     * Changes the baseline reportFunnelEvent compares against, so it decides which later events
     * are sent.
     */
    public static void setFunnelState(StateHandler.Funnels state) {
        visit.setFunnel(state);
    }
}
