/*
 * Builds the chat screen fragment: it hides the host activity's action bar, marks the overlay as
 * up, resets the agent message counter, then takes its view from the host ChatMainActivity's
 * ChatWindowManage. If that manager is absent, it creates one and stores it on the activity so
 * later views reuse it. Once the view exists, it focuses the message text field and, on Jelly Bean
 * and later, announces the field's hint to accessibility services after a delay.
 */
package com.evdedex.mobile.android.ui.chat;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatManager;

public class ChatMainFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActionBar() returns null when the activity has no action bar, so both checks guard
        // the hide call.
        if(getActivity() != null && getActivity().getActionBar() != null){
            getActivity().getActionBar().hide();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        StateHandler.setOverlayActivityUp(true);
        StateHandler.resetAgentMsgCounter();

        // The host must be a ChatMainActivity; the cast throws ClassCastException for any other
        // activity.
        ChatWindowManage chatWindowManager = ((ChatMainActivity)getActivity()).chatWindowManager;

        ChatManager chatManager = ((ChatMainActivity)getActivity()).getChatManager();

        // The manager is kept on the activity, so a recreated fragment reuses the same manager
        // instead of building a new one.
        if(chatWindowManager == null) {
            //create a new window manage
            if(((ChatMainActivity)getActivity()).chatWindowManager == null) {
                ((ChatMainActivity)getActivity()).chatWindowManager= new ChatWindowManage(getActivity(), chatManager);
            }
            chatWindowManager = ((ChatMainActivity)getActivity()).chatWindowManager;
        }

        LPMobileLog.i("<START CHAT ACTIVITY> Start chat");

        // If beginSession returns null, the focus and announcement steps are skipped and null is
        // returned as the view.
        final View view = chatWindowManager.beginSession();
        if(view!=null){
            EditText sendMsgEditView = (EditText)view.findViewById(MainChatWindow.ID_TEXT_EDIT);
            if(sendMsgEditView != null) {
                sendMsgEditView.setFocusable(true);
                sendMsgEditView.requestFocus();

                // announceForAccessibility exists only from API 16, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The announcement runs 5000 ms after the view is created, posted on the view,
                    // and reads the text field's hint.
                    view.postDelayed(
                            new Runnable() {
                                public void run() {
                                    //send an announcement event to the accessibility services
                                    view.sendAccessibilityEvent(
                                            AccessibilityEvent.TYPE_ANNOUNCEMENT);
                                    //announceForAccessibility means that this will be read by the screen reader
                                    view.announceForAccessibility(sendMsgEditView.getHint());

                                }
                            }, 5000);

                }

            }
        }
        return view;
    }

}
