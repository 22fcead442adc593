/*
 * Shows one modal alert picked from the chat lifecycle state in StateHandler, with an optional
 * link string, param, used by the phone, email and web link alerts. onCreateDialog gets the state
 * from the saved bundle or else from the global lifecycle, and gets param from the arguments or
 * else from shared preferences. It then builds the dialog through showChatAlert and routes every
 * dismissal to onAlertClose. onAlertClose moves the shared lifecycle on: back to the web view,
 * into a post-chat survey, or to ending the chat service, and it finishes the host activity unless
 * a survey is shown. The state is saved so that a recreated dialog keeps its own kind, even after
 * the global state has moved on.
 */
package com.evdedex.mobile.android.ui.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.ServicesSharedPreferences;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatManager;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;

public class ChatAlertFragment extends DialogFragment {
    /**
     * Bundle key under which chatAlertState is saved and restored.
     */
    private final String DIALOG_STATE = "dialog_state_name";

    /**
     * Kind of alert this dialog shows; it is null until onCreateDialog resolves it, and it is
     * serialized in onSaveInstanceState.
     */
    StateHandler.ChatLifeCycle chatAlertState = null;
    /**
     * The phone and email branches cut off "tel:" or "mailto:" by length, so they need param to
     * begin with that prefix; a shorter string would make substring throw.
     */
    String param = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // A restored state takes priority over the global lifecycle, which may have changed since
        // the dialog was first shown.
        if (savedInstanceState != null) {
            chatAlertState = (StateHandler.ChatLifeCycle) savedInstanceState.getSerializable(DIALOG_STATE);
        }

        if (getArguments() != null) {
            param = getArguments().getString("param");
            // A non-empty argument is persisted so that a later creation with no or an empty
            // "param" can fall back to it below.
            if (!TextUtils.isEmpty(param))
                ServicesSharedPreferences.saveChatAlertParam(getActivity(), param);
        }
        // On first creation, the alert kind is whatever the global lifecycle is now.
        if (chatAlertState == null) {
            chatAlertState = StateHandler.getChatLifecycle();
        }
        if (TextUtils.isEmpty(param)) {
            // get param from shared preferences if nothing was passed as arg
            param = ServicesSharedPreferences.retrieveChatAlertParam(getActivity());
        }
        LPMobileLog.i("<ChatAlertFragment.onCreateDialog> Start alert dialog for chat state: " + chatAlertState);
        // Marks an overlay as up while the alert shows; onAlertClose and the go button clear this
        // flag again.
        StateHandler.setOverlayActivityUp(true);

        Dialog alertView = null;
        switch (chatAlertState) {
            // Both ended states show the same text, but onAlertClose treats them differently: only
            // CHAT_END_ALERT can lead to the post-chat survey.
            case CHAT_END_ALERT:
            case CHAT_ENDED: {
                if (LPMobileLog.isDebug())
                    LPMobileLog.d("<START CHAT ALERT DIALOG> Handle agent end chat when chat on the background");
                alertView = showChatAlert(LocalizedStringsHandler.getStringMsg("ChatAlertView.SessionEndedAlertTitleStr"),
                        LocalizedStringsHandler.getStringMsg("ChatAlertView.SessionEndedAlertBodyStr"),
                        LocalizedStringsHandler.getStringMsg("ChatAlertView.DismissAlertButtonStr"));
            }
            break;

            case NETWORK_DISCONNECTED: {
                if (LPMobileLog.isDebug())
                    LPMobileLog.d("<START CHAT ALERT DIALOG> Handle network disconnection when chat on the background");
                alertView = showChatAlert(LocalizedStringsHandler.getStringMsg("ChatAlertView.NetworkDisconnectAlertTitleStr"),
                        LocalizedStringsHandler.getStringMsg("ChatAlertView.NetworkDisconnectAlertBodyStr"),
                        LocalizedStringsHandler.getStringMsg("ChatAlertView.DismissAlertButtonStr"));
            }
            break;

            case SHOW_CHAT_FAILED_ALERT: {
                if (LPMobileLog.isDebug())
                    LPMobileLog.d("<START CHAT ALERT DIALOG> Handle chat connection failed when chat on the background");
                alertView = showChatAlert(LocalizedStringsHandler.getStringMsg("ChatAlertView.ChatErrorAlertTitleStr"), LocalizedStringsHandler.getStringMsg("ChatAlertView.ChatStartFailedAlertBodyStr"), LocalizedStringsHandler.getStringMsg("ChatAlertView.DismissAlertButtonStr"));
            }
            break;

            case SHOW_PHONE_ALERT: {
                if (LPMobileLog.isDebug())
                    LPMobileLog.d("<START CHAT ALERT DIALOG> Handle phone number link click in the chat");
                String phoneAlert = LocalizedStringsHandler.getStringMsg("ChatAlertView.LinkAlertPhone");
                if (!ServiceHelper.isEmpty(phoneAlert)) {
                    // Example: param "tel:5551234" gives substring(4) = "5551234", which replaces
                    // %@ in the localized text.
                    phoneAlert = phoneAlert.replace("%@", param.substring("tel:".length()));
                }

                alertView = showChatAlert("", phoneAlert, LocalizedStringsHandler.getStringMsg("ChatAlertView.AlertGoPhone"),
                        LocalizedStringsHandler.getStringMsg("ChatAlertView.AlertCancelPhone"));

            }
            break;

            case SHOW_WEB_ALERT: {
                if (LPMobileLog.isDebug())
                    LPMobileLog.d("<START CHAT ALERT DIALOG> Handle open in browser menu alert");
                String webAlert = LocalizedStringsHandler.getStringMsg("ChatAlertView.LinkAlert");
                if (!ServiceHelper.isEmpty(webAlert)) {
                    String urlMsg = param;
                    // Example: a 30-character URL is shown as its first 20 characters plus "...".
                    // The go button still opens the full param.
                    if (urlMsg.length() > 20)
                        urlMsg = urlMsg.substring(0, 20) + "...";
                    webAlert = webAlert.replace("%@", urlMsg);
                }

                alertView = showChatAlert("", webAlert, LocalizedStringsHandler.getStringMsg("ChatAlertView.AlertGo"),
                        LocalizedStringsHandler.getStringMsg("ChatAlertView.AlertCancel"));
            }
            break;

            case SHOW_EMAIL_ALERT: {
                if (LPMobileLog.isDebug())
                    LPMobileLog.d("<START CHAT ALERT DIALOG> Handle phone number link click in the chat");
                String emailAlert = LocalizedStringsHandler.getStringMsg("ChatAlertView.LinkAlertEmail");
                if (!ServiceHelper.isEmpty(emailAlert)) {
                    emailAlert = emailAlert.replace("%@", param.substring("mailto:".length()));
                }
                alertView = showChatAlert("", emailAlert, LocalizedStringsHandler.getStringMsg("ChatAlertView.AlertGo"),
                        LocalizedStringsHandler.getStringMsg("ChatAlertView.AlertCancel"));
            }
            break;

            // For an unknown state, the alert closes at once, and setShowsDialog(false) stops the
            // fragment from trying to show the null dialog returned below.
            default: {
                LPMobileLog.i("<START CHAT ALERT DIALOG> Failed to handle chat status in the chat main activity - status: " + chatAlertState);
                onAlertClose();
                super.setShowsDialog(false);
            }
        }

        if (alertView != null) {
            // Makes onAlertClose run however the dialog goes away, whether by a button, a cancel
            // or a programmatic dismiss.
            alertView.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    ChatAlertFragment.this.onAlertClose();
                }
            });
        }

        return alertView;
    }

    /**
     * Builds the alert with a single button.
     */
    private Dialog showChatAlert(String title, String text, String btnTitle) {
        // A null cancel title selects the single neutral-button form below.
        return showChatAlert(title, text, btnTitle, null);
    }

    /**
     * Builds the alert; with a cancel title it gets a go and a cancel button.
     */
    private Dialog showChatAlert(String title, String text, String btnTitle, String cancelTitle) {
        // The builder uses the host activity, so the fragment must be attached when this runs.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());


        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(text);

        // With no cancel title, there is only a dismiss button, and closing is handled by
        // onAlertClose.
        if (ServiceHelper.isEmpty(cancelTitle)) {
            alertDialogBuilder.setNeutralButton(btnTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    onAlertClose();
                }
            });
        } else {
            // The go button chooses the intent action from param's scheme: mailto opens VIEW, tel
            // opens DIAL, and anything else opens VIEW.
            alertDialogBuilder.setPositiveButton(btnTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent i;

                    if (param.startsWith("mailto:")) {
                        i = new Intent(Intent.ACTION_VIEW);
                    } else if (param.startsWith("tel:")) {
                        i = new Intent(Intent.ACTION_DIAL);
                    } else {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("www.google.com"));
                    }
                    // setData replaces any data given to the intent constructor, so the URI opened
                    // is always param itself.
                    Uri data = Uri.parse(param);
                    i.setData(data);
                    getActivity().startActivity(i);

                    // The overlay flag is cleared before the host is finished, and the lifecycle
                    // then returns to IN_CHAT.
                    StateHandler.setOverlayActivityUp(false);
                    getActivity().finish();  // Stop the chat main activity from restarting by killing it before leaving for the external Activity
                    StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.IN_CHAT);
                }

            });
            // Cancelling a web alert moves the lifecycle to SHOW_WEB_VIEW; phone and email alerts
            // were already set to IN_CHAT at build time.
            alertDialogBuilder.setNegativeButton(cancelTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (chatAlertState == StateHandler.ChatLifeCycle.SHOW_WEB_ALERT)
                            StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_WEB_VIEW);
                    }
                }
            );

            // For phone and email alerts, the lifecycle goes back to IN_CHAT as soon as the dialog
            // is built, not on a click. The web alert keeps its state so that onAlertClose can
            // route to the web view.
            if (chatAlertState != StateHandler.ChatLifeCycle.SHOW_WEB_ALERT)
                StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.IN_CHAT);

        }


        // Trace for a web alert cancelled by back: the lifecycle is first set to IN_CHAT, then
        // onAlertClose sets it to SHOW_WEB_VIEW, so the web view wins.
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.IN_CHAT);
                ChatAlertFragment.this.onAlertClose();
            }
        });

        return alertDialogBuilder.create();
    }

    /**
     * Chooses what follows the alert, based only on this alert's own state. It reaches the shared
     * chat manager through the service factory without a context.
     */
    private void onAlertClose() {
        LPMobileLog.i("<ChatAlertFragment.onAlertClose> dismiss the alert for type: " + chatAlertState);
        ChatManager chatManager = ChatServiceFactory.getInstance().getChatService(null).getChatManager();

        if (chatAlertState == StateHandler.ChatLifeCycle.SHOW_WEB_ALERT)
            StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_WEB_VIEW);
        else {
            boolean showPostChat = false;

            if (chatAlertState == StateHandler.ChatLifeCycle.CHAT_END_ALERT) {
                // The survey is shown only when post-chat is enabled, a survey exists and the
                // history has at least one entry; otherwise the chat service is ended.
                if (chatManager.isShowPostChat() && chatManager.getSurvey() != null && chatManager.getChatHistory().size() > 0) {
                    if (LPMobileLog.isDebug())
                        LPMobileLog.d("<ChatAlertFragment.onAlertClose> show post chat survey after dismiss the alert type: " + chatAlertState);

                    chatManager.showPostChatSurveyView(null);

                    // Keeps the host activity alive so that it can show the survey.
                    showPostChat = true;
                }
                else {
                    if (LPMobileLog.isDebug())
                        LPMobileLog.d("<ChatAlertFragment.onAlertClose> End the chat service after dismiss the alert type: " + chatAlertState);
                    chatManager.endChatService();
                }
            } else {
                // This checks this alert's own state, which a restored dialog keeps.
                if (chatAlertState == StateHandler.ChatLifeCycle.SHOW_CHAT_FAILED_ALERT)
                    chatManager.endChatService(StateHandler.ChatLifeCycle.CHAT_FAILED);
                else {
                    // The other states (CHAT_ENDED, NETWORK_DISCONNECTED and the link alerts) only
                    // log here; they still finish the activity below.
                    if (StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_SUSPENDED)
                        LPMobileLog.i("Ending chat and visit in suspended state - hide tab and make sure the visit is still alive");
                }
            }

            if (!showPostChat) {
                if (LPMobileLog.isDebug())
                    LPMobileLog.d("<ChatAlertFragment.onAlertClose> kill the activity after dismiss the alert type: " + chatAlertState);
                // Auto-restart and the overlay flag are cleared before finishing, so the chat
                // activity is not brought back up.
                StateHandler.setAutoRestartChatActivity(false);
                StateHandler.setOverlayActivityUp(false);
                getActivity().finish();
            }
        }
    }

    /**
     * A cancel also reaches the builder's cancel listener and the dismiss listener, and each of
     * them calls onAlertClose.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (LPMobileLog.isDebug())
            LPMobileLog.d("<ChatAlertFragment.onCancel> Cancel alert dialog for chat state: " + chatAlertState);

        onAlertClose();
    }

    @Override
    public void onDestroyView() {
        if (LPMobileLog.isDebug())
            LPMobileLog.d("<ChatAlertFragment.onDestroyView> Destroy alert dialog for chat state: " + chatAlertState);

        // keep a retained dialog from being dismissed when its view is destroyed
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written after super so that onCreateDialog can read it back under DIALOG_STATE.
        outState.putSerializable(DIALOG_STATE, chatAlertState);
    }
}
