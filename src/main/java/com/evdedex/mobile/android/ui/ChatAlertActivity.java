package com.evdedex.mobile.android.ui;

import static com.evdedex.mobile.android.service.StateHandler.ActivityState.DESTROY;
import static com.evdedex.mobile.android.service.StateHandler.ActivityState.FOREGROUND;
import static com.evdedex.mobile.android.service.StateHandler.ChatLifeCycle.NOT_IN_CHAT;
import static com.evdedex.mobile.android.service.chat.LocalizedStringsHandler.getStringMsg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.visit.VisitService;

public class ChatAlertActivity extends Activity {

    boolean isAlertClose = false;
    boolean isDuplicate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if there is already chat alert activity (prevent open several activities)
        if (StateHandler.getChatAlertActivity() == FOREGROUND) {
            LPMobileLog.d("<CHAT ALERT ACTIVITY> Exit this activity - there is already chatAlertActivity alive "
                    + " - status: " + StateHandler.getChatLifecycle());
            isDuplicate = true;
            finish();
            return;
        }
        // Marked before any dialog is built, so a second launch while this one is up finishes at
        // once instead of stacking alerts.
        StateHandler.setChatAlertActivity(FOREGROUND);

        // Cleared again in onAlertClose, which every close path reaches.
        StateHandler.setOverlayActivityUp(true);
        // Check chat status
        switch(StateHandler.getChatLifecycle()) {
            case CHAT_ENDED:
                LPMobileLog.d("<START CHAT ALERT ACTIVITY> Handle agent end chat when chat on the background");
                showChatAlert(
                        getStringMsg("ChatAlertView.SessionEndedAlertTitleStr"),
                        getStringMsg("ChatAlertView.SessionEndedAlertBodyStr"),
                        getStringMsg("ChatAlertView.DismissAlertButtonStr"));
                break;
            case NETWORK_DISCONNECTED:
                LPMobileLog.d("<START CHAT ALERT ACTIVITY> Handle network disconnection when chat on the background");
                showChatAlert(
                    getStringMsg("ChatAlertView.NetworkDisconnectAlertTitleStr"),
                    getStringMsg("ChatAlertView.NetworkDisconnectAlertBodyStr"),
                    getStringMsg("ChatAlertView.DismissAlertButtonStr"));
                break;
            case SHOW_CHAT_FAILED_ALERT:
                LPMobileLog.d("<START CHAT ALERT ACTIVITY> Handle chat connection failed when chat on the background");
                showChatAlert(
                        getStringMsg("ChatAlertView.ChatErrorAlertTitleStr"),
                        getStringMsg("ChatAlertView.ChatStartFailedAlertBodyStr"),
                        getStringMsg("ChatAlertView.DismissAlertButtonStr"));
                break;
            // Any other lifecycle state has nothing to show, so the activity closes at once and
            // chat state is reset.
            default:
                LPMobileLog.d("<START CHAT ALERT ACTIVITY> Failed to handle chat status in the chat main activity"
                        + " - status: " + StateHandler.getChatLifecycle());
                onAlertClose();
                break;
        }
    }

    private void showChatAlert(final String title, final String text, final String buttonText) {
        // Reset so whichever close path runs first is the one that finishes the activity.
        isAlertClose = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder dialog = new AlertDialog.Builder(ChatAlertActivity.this)
                        .setMessage(text)
                        .setTitle(title)
                        .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onAlertClose();
                            }
                        });
                final AlertDialog show = dialog.show();
                // Tapping the button also dismisses the dialog, so onAlertClose can run twice;
                // isAlertClose limits finish to the first call, and the state setters simply
                // repeat.
                show.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    public void onDismiss(DialogInterface dialogInterface) {
                        onAlertClose();
                    }

                });
            }
        });
    }

    private void onAlertClose() {
        // Close view (if not already closed from the alert dismiss)
        if (!isAlertClose) {
            finish();
        }
        // Returns chat state to idle so the next chat event can raise a new alert.
        StateHandler.setChatAlertActivity(DESTROY);
        StateHandler.setChatLifecycle(NOT_IN_CHAT);
        StateHandler.setOverlayActivityUp(false);
        StateHandler.setChatAlertPending(false);
        isAlertClose = true;

        // A suspended visit still needs its tab state refreshed once the chat ends.
        if (StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_SUSPENDED) {
            LPMobileLog.d("Ending chat and visit in suspended state - hide tab and make sure the visit is still alive");
            VisitService.updateTabState();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When the host app has stopped, the alert is flagged pending and the app's last activity
        // is relaunched. SINGLE_TOP reuses that activity if it is already on top.
        if (ApplicationLifecycleHandler.isApplicationStopped()) {
            StateHandler.setChatAlertPending(true);
            LPMobileLog.d("<START CHAT ACTIVITY> underlying app is missing, restarting");

            Intent intent = new Intent(ApplicationLifecycleHandler.getLastAppActivity().getApplicationContext(),
                    ApplicationLifecycleHandler.getLastAppActivity().getClass());
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Set on every destroy but a duplicate's, so a later alert is not refused by the
        // FOREGROUND check in onCreate while the first alert stays guarded.
        if (!isDuplicate)
            StateHandler.setChatAlertActivity(DESTROY);
        super.onDestroy();
    }
}
