/*
 * Drives a chat session for the host activity. The constructor loads saved settings, picks the
 * production or staging chat domain and wires a ChatManager into a ChatConnectionHandler. Both
 * startNewChatSession and resumeChatSession lead into beginSession. It checks cached localized
 * strings, branding and connectivity, then calls init to open the server connection on a new
 * thread and launches ChatMainActivity. The class is also the NetworkCallback that init registers,
 * so onNetworkStateChange closes or reopens the connection and moves the chat lifecycle. Most
 * session state lives in the static StateHandler and ChatConnectionHandler, so the methods here
 * mainly read and write that shared state.
 */
package com.evdedex.mobile.android.service.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.LPMobileProperties;
import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.model.Branding;
import com.evdedex.mobile.android.model.LPMobileAppSettings;
import com.evdedex.mobile.android.model.LPMobileEnvironment;
import com.evdedex.mobile.android.model.LocalizedStrings;
import com.evdedex.mobile.android.networking.NetworkCallback;
import com.evdedex.mobile.android.networking.NetworkConnectionHandler;
import com.evdedex.mobile.android.networking.chat.ChatConnectionHandler;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.LPMobileDelegateAPI;
import com.evdedex.mobile.android.service.LPMobileEndChatCallback;
import com.evdedex.mobile.android.service.LPMobilePreferences;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.ServicesSharedPreferences;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.StateHandler.ChatLifeCycle;
import com.evdedex.mobile.android.service.visit.TabOverlayHandler;
import com.evdedex.mobile.android.service.visit.VisitService;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;
import com.evdedex.mobile.android.ui.chat.ChatViewManager;
import com.evdedex.mobile.android.ui.chat.ChatWindowManage;

import java.util.HashMap;
import java.util.Map;

public class ChatService implements NetworkCallback {


    /**
     * Created once in the constructor for the chosen domain and never reassigned. stopService
     * shuts it down, and getChatWindowManage reads its callback.
     */
    private ChatManager chatManager = null;
    private ChatConnectionHandler chatConnectionHandler = null;
    private Activity activity;
    /**
     * Both fields are static, so the package name is read and logged only by the first ChatService
     * built in the process; later instances reuse it.
     */
    static String bundleID;
    private static boolean bootstrap = false;
    /**
     * The constructor fills appSettings from preferences. Each new session writes the account and
     * skill into env. extras is passed as is to createChatConnection.
     */
    LPMobileAppSettings appSettings = new LPMobileAppSettings();
    LPMobileEnvironment env = new LPMobileEnvironment();
    Map<String, Object> extras = new HashMap<String, Object>();
    /**
     * Handler bound to the looper of the thread that builds this service; endChatSessionByApp
     * posts its 2-second timeout on it.
     */
    public Handler serviceHandler = new Handler();

    /**
     * Single id for every notification posted here, so a new notification replaces the previous
     * one and removeAllNotifications only needs to cancel this id.
     */
    private final int notificationId = 1212212;
    /**
     * Filled lazily by beginSession and read by LocalizedStringsHandler.getStringMsg through the
     * factory; it stays null until a session begins with stored strings.
     */
    private LocalizedStrings localizedStrings;

    /**
     * Order matters: preferences must be loaded into appSettings before updateEnv derives env from
     * them, and chatManager must exist before the connection handler that wraps it.
     */
    ChatService(Activity activity) {
        this.activity = activity;


        // load data from prefrences
        LPMobilePreferences.load(activity, appSettings);

        ServiceHelper.updateEnv(activity.getApplicationContext(), env, appSettings);

        if (!bootstrap) {
            // set bundle ID
            bundleID = activity.getApplication().getPackageName();
            LPMobileLog.i("App bundleID " + bundleID);
            bootstrap = true;
        }

        // The stored production flag picks the domain; when it is false, the staging domain from
        // LPMobileProperties is used.
        String chatDomain = ServicesSharedPreferences.retrieveIsProductionEnv(activity)?LPMobileProperties.getChatProdDomain(): LPMobileProperties.getChatStagDomain();


        // init chat service server according to env type
        chatManager = new ChatManager(chatDomain);

        chatConnectionHandler = new ChatConnectionHandler(chatManager);

        // Prepares the shared network monitor; this service registers itself as a listener only
        // later, in init.
        NetworkConnectionHandler.getInstance().init(activity);


    }


    /**
     * Resume an existing chat session
     */
    public void resumeChatSession() {
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("<CHAT SERVICE> In resumeChatSession - resume existing chat session");
        }
        // Skips the compatibility, account, skill and visit checks of startNewChatSession, so env
        // keeps whatever account and skill it already holds.
        beginSession();

    }

    /**
     * Start a new chat session with the given account and skill.
     *
     * @param chatAccount - the requested account name, if the given value is null or empty the current visit account is used.
     * @param chatSkill   - the requested skill id, if the given value is null or empty the current visit skill is used.
     */
    public void startNewChatSession(String chatAccount, String chatSkill) {
        // Returns with no alert or notification when the device resources fail the compatibility
        // check.
        if (!ServiceHelper.compatibilityCheck(activity.getResources())) {
            return;
        }

        // Null or empty arguments fall back to the current visit values; e.g.
        // startNewChatSession(null, "12") uses the visit account with skill 12.
        if (!ServiceHelper.isEmpty(chatAccount)) {
            env.setCurrentAccount(chatAccount);
        } else {
            env.setCurrentAccount(VisitService.getCurrentAccount());
        }

        if (!ServiceHelper.isEmpty(chatSkill)) {
            env.setCurrentSkill(chatSkill);
        } else {
            env.setCurrentSkill(VisitService.getCurrentSkill());
        }

        LPMobileLog.i("<CHAT SERVICE> In startNewChatSession - Start new chat for account=" + env.getCurrentAccount() + ", and skill=" + env.getCurrentSkill());

        // A session opens only if a visit is launched or a chat is active, and the network is
        // online or the lifecycle is NETWORK_DISCONNECTED so that alert can still show. E.g. a
        // launched visit while offline with any other lifecycle takes the else branch.
        if ((StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_LAUNCHED || StateHandler.isInActiveChat()) && (NetworkConnectionHandler.getInstance().isOnline() || StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.NETWORK_DISCONNECTED)) {
            StateHandler.onTabClickedState();
            this.beginSession();
        } else {
            if (LPMobileLog.isDebug()) {
                LPMobileLog.d("<CHAT SERVICE> In beginSession - Show failed chat connection alert - visit request failed or network disconnect");
            }

            // The failure state is set before handleTab so the tab overlay reflects it; no chat
            // activity is started on this path.
            StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_CHAT_FAILED_ALERT);
            this.handleTab();
            return;
        }


    }

/**
 * Start a new chat session with the current visit account and skill.
 */
    public void startNewChatSession() {
        this.startNewChatSession(null, null);


    }

    /**
     * Start the ChatService for a new session. If a chat session already exists, it will be reused
     *
     */
    private void beginSession() {


        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("<CHAT SERVICE> In beginSession - start chat session");
        }
        // load chat strings from sharedPerfences to be available in open chat

        if (localizedStrings == null) {
            // Strings are cached on this instance; once loaded they are not reloaded.
            localizedStrings = ServicesSharedPreferences.retrieveLocalizedString(activity);
            //failed to load the saved localizedStrings - pop notification as if network problem
            if (localizedStrings == null || localizedStrings.getStringsMap().isEmpty()) {
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<CHAT SERVICE> In beginSession - Stop opening new chat session, failed to retrieve the localized strings");
                }
                // not kept, so the next attempt loads them again
                localizedStrings = null;
                // This also sets SHOW_CHAT_FAILED_ALERT and refreshes the tab. The strings were
                // just reset to null, so if getStringMsg resolves to this instance, the title and
                // body come back as empty strings.
                createChatFailedNotification();
                return;
            }
        }

        //Chat disabled by the app and no chat in progress or pending alert - don't open a session
        if (StateHandler.isChatDisabledByAPI() && !EvdeDex.chatInProgress() &&
                StateHandler.getChatLifecycle() != StateHandler.ChatLifeCycle.CHAT_END_ALERT &&
                StateHandler.getChatLifecycle() != StateHandler.ChatLifeCycle.SHOW_CHAT_FAILED_ALERT &&
                StateHandler.getChatLifecycle() != StateHandler.ChatLifeCycle.NETWORK_DISCONNECTED) {
            // The three excluded lifecycle states let a pending end, failure or disconnect alert
            // still open the chat screen while chat is disabled.
            LPMobileLog.d("<CHAT SERVICE> In beginSession - Stop opening new chat session, Chat is disabled by the app");
            return;
        }

        // Load branding settings, falling back to preferences
            Branding branding = appSettings.getBranding();
            // Branding from appSettings wins. The stored copy is used only when that is absent,
            // and it must carry an engagement JSON or the session stops with the failed-chat
            // notification.
            if (branding == null) {
                branding = LPMobilePreferences.retrieveBranding(activity);
                if (branding == null || branding.getEngagementJson() == null) {
                    if (LPMobileLog.isDebug()) {
                        LPMobileLog.d("<CHAT SERVICE> In beginSession - Stop opening new chat session, failed to retrieve the branding settings");
                    }
                    createChatFailedNotification();
                    return;
                }

            }

            // Connectivity is read from the system at this moment, not from the registered network
            // callback.
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if ((netInfo != null) && (netInfo.isConnected())) {

                // While an end, failure or disconnect alert is pending, no connection is opened;
                // the activity below still opens for that alert.
                if (StateHandler.getChatLifecycle() != StateHandler.ChatLifeCycle.CHAT_END_ALERT &&
                        StateHandler.getChatLifecycle() != StateHandler.ChatLifeCycle.SHOW_CHAT_FAILED_ALERT &&
                        StateHandler.getChatLifecycle() != StateHandler.ChatLifeCycle.NETWORK_DISCONNECTED) {
                    // Init the connection handler and reconnect if server was disconnect
                    init();
                } else if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<CHAT SERVICE> In beginSession - skip init chat connection,  ChatLifecycle: " + StateHandler.getChatLifecycle());
                }

            } else {
                // Offline means no connection attempt; the chat activity still opens, now in the
                // failed-alert state.
                StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_CHAT_FAILED_ALERT);
            }

            //set overlay activity up and open the chat activity
            StateHandler.setOverlayActivityUp(true);
            // Opens on both the online and offline paths above, with the lifecycle already set for
            // either; the tab overlay is refreshed first.
            handleTab();
            activity.startActivity(new Intent(activity.getApplicationContext(), ChatMainActivity.class));

 }


    /**
     * create New Msg Notification
     */
    public void createNewMsgNotification() {
        // Sets the auto-restart flag in StateHandler before posting, as every notification method
        // in this class does.
        StateHandler.setAutoRestartChatActivity(true);
        createNotification(LocalizedStringsHandler.getStringMsg("AppNotification.NewMessageTitleStr"), LocalizedStringsHandler.getStringMsg("AppNotification.NewMessageBodyStr"));
    }

    /**
     * create End Chat Notification
     */
    public void createEndChatNotification() {
        StateHandler.setAutoRestartChatActivity(true);
        createNotification(LocalizedStringsHandler.getStringMsg("AppNotification.ChatEndTitleStr"), LocalizedStringsHandler.getStringMsg("AppNotification.ChatEndBodyStr"));
    }

    /**
     * Uses the same network title and body keys as createChatFailedNotification.
     */
    public void createNetworkDisconnectNotification() {
        StateHandler.setAutoRestartChatActivity(true);
        createNotification(LocalizedStringsHandler.getStringMsg("AppNotification.NetworkTitleStr"), LocalizedStringsHandler.getStringMsg("AppNotification.NetworkBodyStr"));
    }

    /**
     * Unlike the other notification methods, this one also moves the lifecycle to
     * SHOW_CHAT_FAILED_ALERT and refreshes the tab before posting.
     */
    public void createChatFailedNotification() {
        StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_CHAT_FAILED_ALERT);
        this.handleTab();
        StateHandler.setAutoRestartChatActivity(true);
        createNotification(LocalizedStringsHandler.getStringMsg("AppNotification.NetworkTitleStr"), LocalizedStringsHandler.getStringMsg("AppNotification.NetworkBodyStr"));
    }

    /**
     * Create a new system Notification
     *
     * @param title notification title, also used as ticker
     * @param msg   notification body text
     */
    private void createNotification(String title, String msg) {
        LPMobileLog.i("<CHAT SERVICE> ChatService.createNotification - Create new notification for: " + title);
        // create intent that support relog to app from notification bar
        Intent notificationIntent = new Intent(activity, ApplicationLifecycleHandler.getLastAppActivity().getClass());
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent, 0);

        // Create system notificationManager
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity);

        // Auto-cancel removes the notification once tapped; the app icon is the small icon and the
        // title doubles as the ticker.
        builder.setContentIntent(contentIntent).setContentTitle(title).setContentText(msg).setSmallIcon(activity.getApplicationInfo().icon).setTicker(title).setAutoCancel(true);
        nm.notify(notificationId, builder.getNotification());
    }

    /**
     * Remove existing system notification
     */
    public void removeAllNotifications() {
        if (Context.NOTIFICATION_SERVICE != null) {
            LPMobileLog.i("<CHAT SERVICE> ChatService.removeAllNotifications - Remove all notification");
            // Cancels only notificationId, which covers every notification createNotification
            // posts.
            NotificationManager nMgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(notificationId);
        }

    }


    /**
     * Open a new chat connection to the server if the chat connection is disconnected,
     * and register for network state changes.
     */
    private void init() {
        // Skipped when ChatConnectionHandler reports an existing connection, so repeated
        // beginSession calls do not open a second one.
        if (ChatConnectionHandler.isChatDisconnected()) {
            if (LPMobileLog.isDebug()) {
                LPMobileLog.d("<ChatService.init> init the chat connection to the server");
            }

            // Captured so the Runnable below can register this service as the network listener.
            final NetworkCallback networkCallback = this;

            // Connection and listener registration run on a new thread, so beginSession goes on to
            // start ChatMainActivity without waiting for them.
            new Thread(new Runnable() {
                public void run() {

                    String visitorID = appSettings.getVisitorID();

                    // Falls back to the visit service's visitor ID when this instance's settings
                    // have none.
                    if (ServiceHelper.isEmpty(visitorID))
                        visitorID = VisitService.getAppSettings().getVisitorID();

                    chatConnectionHandler.createChatConnection(env, extras, ServicesSharedPreferences.retrieveVisitId(activity), visitorID);

                    // Registered only after createChatConnection returns on this thread, so
                    // network changes during the connect are not delivered here.
                    NetworkConnectionHandler.getInstance().register(networkCallback);
                }
            }).start();


        } else {
            if (LPMobileLog.isDebug()) {
                LPMobileLog.d("<ChatService.init> Chat connection is open skip create chat connection");
            }
        }
    }

    /**
     * Return the current chat manager
     */
    public ChatManager getChatManager() {
        return chatManager;
    }

    public ChatWindowManage getChatWindowManage() {
        // endChatSessionByApp treats a null result as no open chat window.
        return chatManager.getCallback();
    }

    /**
     * Sets NOT_IN_CHAT and removes the network listener before the manager is shut down, so later
     * network changes no longer reach onNetworkStateChange.
     */
    void stopService() {

        StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.NOT_IN_CHAT);

        NetworkConnectionHandler.getInstance().unregister(this);

        chatManager.setTextInProgress("");
        // close chat threads and executers
        chatManager.endChatService();

        // stop intent
        boolean success = activity.stopService(activity.getIntent());
        // Stops the service named by the activity's launching intent; the result is only logged.
        LPMobileLog.i("<ChatService.stopService> Stop the chat service, success = " + success);
    }

    @Override
    public void onNetworkStateChange(boolean newState) {
        // Read once here and read again only after a disconnect is reverted, so the reconnect test
        // below sees the restored state.
        ChatLifeCycle chatLifecycleState = StateHandler.getChatLifecycle();
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("ChatService.onNetworkStateChange - with new state = " + newState + ", ChatLifecycle state is: " + chatLifecycleState);
        }

        // validate that the chatConnectionHandler is initialize
        if (chatConnectionHandler != null) {

            // network is now connect - try to reconnect chat
            if (newState) {

                //Transfer state from disconnected back to its previous state, web view is reverted to in chat
                if (chatLifecycleState == ChatLifeCycle.NETWORK_DISCONNECTED) {

                    ChatLifeCycle chatLifecycleBeforeDisconnect = StateHandler.getChatLifecycleBeforeDisconnect();
                    if (LPMobileLog.isDebug()) {
                        LPMobileLog.d("ChatService.onNetworkStateChange - Revert the old chat state from NETWORK_DISCONNECTED to " + chatLifecycleBeforeDisconnect);
                    }

                    // A drop that happened while the web view was up is restored as IN_CHAT; e.g.
                    // SHOW_WEB_VIEW before the drop becomes IN_CHAT after it.
                    if (chatLifecycleBeforeDisconnect == ChatLifeCycle.SHOW_WEB_VIEW) {
                        chatLifecycleBeforeDisconnect = ChatLifeCycle.IN_CHAT;
                    }
                    StateHandler.setChatLifecycle(chatLifecycleBeforeDisconnect);

                    chatLifecycleState = StateHandler.getChatLifecycle();
                }


                // connection state 3: disconnected
                if (ChatConnectionHandler.getChatConnectionState() == ChatConnectionHandler.DISCONNECTED &&
                        (chatLifecycleState == ChatLifeCycle.WAITING_AGENT_ACCEPT ||
                                chatLifecycleState == ChatLifeCycle.CHAT_CONNECTION_ESTABLISH ||
                                chatLifecycleState == ChatLifeCycle.PRE_CHAT_SURVEY ||
                                StateHandler.isInActiveChat())) {
                    // Reconnects only when the connection is DISCONNECTED and the chat was waiting
                    // for an agent, connecting, in the pre-chat survey or active. The state is
                    // marked OPEN right after reconnect returns, then the web view flag and tab
                    // overlay are refreshed.
                    new Thread(new Runnable() {
                        public void run() {
                            LPMobileLog.i("ChatService.onNetworkStateChange - new thread try to reconnect to the chat service");
                            chatConnectionHandler.reconnect();
                            ChatConnectionHandler.setChatConnectionState(ChatConnectionHandler.OPEN);
                            if (StateHandler.getChatLifecycle() == ChatLifeCycle.SHOW_WEB_VIEW) {
                                StateHandler.setWebViewUp(true);
                            }

                            handleTab();
                        }
                    }).start();
                }

            } else {
                // network is now disconnected, close all network connections & listeners
                // unless the connection state is already closed (state 2)
                if (ChatConnectionHandler.getChatConnectionState() != ChatConnectionHandler.CLOSED) {
                    LPMobileLog.i("ChatService.onNetworkStateChange - close all chat network connections and listeners ");
                    // Steps run in this order: close, then update the lifecycle and UI, then mark
                    // the state DISCONNECTED. The CLOSED check above skips all of this for a
                    // connection already in state CLOSED.
                    chatConnectionHandler.close();
                    onNetworkDisconnect();
                    ChatConnectionHandler.setChatConnectionState(ChatConnectionHandler.DISCONNECTED);
                }
            }
        }
    }


    /**
     * Sets NETWORK_DISCONNECTED, then acts by app state. In the foreground, it opens the chat
     * screen if neither overlay nor web view is up, otherwise refreshes the current view. In the
     * background, it finishes an overlay activity and posts a notification. Once destroyed, it
     * resets to NOT_IN_CHAT.
     */
    public void onNetworkDisconnect() {

        StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.NETWORK_DISCONNECTED);
        if (ApplicationLifecycleHandler.isAppForeground()) {
            if (!StateHandler.isOverlayActivityUp() && !StateHandler.isWebViewUp()) {
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("Handle onNetworkDisconnect popup - chat window is up");
                }
                // With the lifecycle now NETWORK_DISCONNECTED, beginSession passes the disabled
                // check, skips init and only opens ChatMainActivity to show the disconnect.
                resumeChatSession();
            } else {
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("Handle onNetworkDisconnect popup - chat window suspended");
                }

                ChatViewManager.showViewForState();
            }
        } else if (!ApplicationLifecycleHandler.isApplicationDestroyed()) {
            if (LPMobileLog.isDebug()) {
                LPMobileLog.d("Handle onNetworkDisconnect popup - Application in background, show notification)");
            }

            if (StateHandler.isOverlayActivityUp()) {
                // Closes the foreground activity when an overlay is up, so it is not left open
                // while the app is in the background.
                ApplicationLifecycleHandler.getCurrentForeGroundActivity().finish();
            }
            createNetworkDisconnectNotification();

        } else {
            if (LPMobileLog.isDebug()) {
                LPMobileLog.d("Handle onNetworkDisconnect - chat window destroy - Do Nothing");
            }
            StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.NOT_IN_CHAT);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChatService)) return false;

        ChatService that = (ChatService) o;

        if (activity != null ? !activity.equals(that.activity) : that.activity != null) return false;
        if (appSettings != null ? !appSettings.equals(that.appSettings) : that.appSettings != null) return false;
        if (chatConnectionHandler != null ? !chatConnectionHandler.equals(that.chatConnectionHandler) : that.chatConnectionHandler != null)
            return false;
        if (chatManager != null ? !chatManager.equals(that.chatManager) : that.chatManager != null) return false;
        if (env != null ? !env.equals(that.env) : that.env != null) return false;
        if (extras != null ? !extras.equals(that.extras) : that.extras != null) return false;
        if (serviceHandler != null ? !serviceHandler.equals(that.serviceHandler) : that.serviceHandler != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same seven fields as equals with the usual 31 multiplier, so equal services
        // produce equal hashes.
        int result = chatManager != null ? chatManager.hashCode() : 0;
        result = 31 * result + (chatConnectionHandler != null ? chatConnectionHandler.hashCode() : 0);
        result = 31 * result + (activity != null ? activity.hashCode() : 0);
        result = 31 * result + (appSettings != null ? appSettings.hashCode() : 0);
        result = 31 * result + (env != null ? env.hashCode() : 0);
        result = 31 * result + (extras != null ? extras.hashCode() : 0);
        result = 31 * result + (serviceHandler != null ? serviceHandler.hashCode() : 0);
        return result;
    }

    public LocalizedStrings getLocalizedStrings() {
        return localizedStrings;
    }

    public void handleTab() {
        // No-op when the visit service has no tab overlay handler.
        TabOverlayHandler tabOverlay = VisitService.getTabOverlayHandler();
        if (tabOverlay != null) {
            tabOverlay.handleTab();
        }
    }

    public void endChatSessionByApp(final LPMobileEndChatCallback callback) {

        // callback must be non-null: it is called with true at once when there is no chat window
        // or no chat in progress.
        if (getChatWindowManage() == null || !EvdeDex.chatInProgress()) {
            callback.handle(true);
            return;
        }
        // don't show post chat survey
        this.chatManager.setShowPostChat(false, null);

        // The post-chat survey is turned off just above, then the window ends the session without
        // an alert and StateHandler records the end.
        getChatWindowManage().endChatSessionNoAlert(callback);
        StateHandler.setEndChat();

        //send delegate on End chat
        LPMobileDelegateAPI delegateAPI = ChatServiceFactory.getInstance().getDelegateAPI();
        // onEndChat(true) and the chatEnd event are sent only when a delegate is set.
        if (delegateAPI != null) {
            LPMobileLog.i("<Delegate Method> set onEndChat by the visitor");
            delegateAPI.onEndChat(true);
            ServiceHelper.reportOnEvent("chatEnd");
        }

        // report failure if no response arrives within 2 seconds
        this.serviceHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("Failed to get response from endChatSessionByApp - call the callback.onFailed");
                }
                // Runs on serviceHandler 2000 ms after the end request and reports false to the
                // callback.
                callback.handle(false);
            }
        }, 2 * 1000);


    }



}
