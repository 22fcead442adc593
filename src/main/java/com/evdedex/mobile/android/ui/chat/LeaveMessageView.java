package com.evdedex.mobile.android.ui.chat;

import static com.evdedex.mobile.android.service.chat.LocalizedStringsHandler.getStringMsg;
import static com.evdedex.mobile.android.ui.chat.UIHelper.getGradientBackground;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.ui.PxDpConverter;

/**
 * Form for an email address and a message. Subclasses implement onSubmitLeaveMessageView, which
 * runs only when the email field is non-empty. The message may be empty.
 */
public abstract class LeaveMessageView extends ScrollView {

    /**
     * Fixed IDs let Android save and restore the frozen EditText contents when the activity is
     * recreated. They must not clash with other view IDs in the same hierarchy.
     */
    public static final int LMV_EMAIL_ID = 654973453;
    public static final int LMV_MSG_ID = 545843445;

    private EditText emailTextEdit;
    private EditText messageTextEdit;
    private Button submit;

    private PxDpConverter pxDp;

    /**
     * Call when user click submit leave message. email must be non-empty
     * @param email the entered email address
     * @param message the entered message text
     */
    public abstract void onSubmitLeaveMessageView(String email, String message);

    /**
     * Constructor for email view.
     * @param activity - Activity this view will be drawn to
     * @param email - an email address to present, could be null
     * @param chatLineMsg - a text message to present, could be null
     */
    public LeaveMessageView(final Activity activity, String email, String chatLineMsg) {
        super(activity);

        pxDp = new PxDpConverter(activity);
        TableLayout about = new TableLayout(activity);
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        setLayoutParams(parms);

        // Column 0 both shrinks and stretches, so the single column fills the width and long text
        // wraps instead of overflowing.
        about.setColumnShrinkable(0,true);
        about.setColumnStretchable(0,true);

        TableRow row1 = new TableRow (activity);
        row1.addView(newTextView(getStringMsg("LeaveMessageView.ViewTitleStr"), Typeface.BOLD, activity, 20));
        about.addView(row1, tableRowAlignCenterFillParent());

        TableRow row2 = new TableRow (activity);
        row2.addView(newTextView(getStringMsg("LeaveMessageView.HeaderTextStr"), Typeface.NORMAL, activity, 14));
        about.addView(row2, tableRowAlignCenterFillParent());

        TableRow row3 = new TableRow (activity);
        row3.addView(newEmailAddressView(activity, email));
        pxDp.setPaddingDp(row3, 0, 10, 0, 0);
        about.addView(row3);

        TableRow row4 = new TableRow (activity);
        row4.addView(newMessageView(chatLineMsg, activity));
        pxDp.setPaddingDp(row4, 0, 10, 0, 0);
        about.addView(row4);

        LinearLayout buttonSubmitRow = new LinearLayout(activity);
        submit = new Button(activity);
        submit.setText(getStringMsg("LeaveMessageView.SendButtonStr"));
        submit.setTextColor(Color.WHITE);
        submit.setTypeface(null, Typeface.BOLD);
        submit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        pxDp.setPaddingDp(submit, 15, 15, 15, 15);
        // Opaque orange at the bottom fading to the same orange at alpha 0xB0 (176/255, about 69%)
        // at the top.
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {0xFFFF8C00, 0xB0FF8C00});
        // The radius is in raw pixels, unlike the dp padding used elsewhere in this view.
        gd.setCornerRadius(18);
        submit.setBackgroundDrawable(gd);
        submit.setClickable(true);
        submit.setOnClickListener(new OnClickListener() {
            public void onClick(final View view) {
                // String.isEmpty only rejects zero length, so an email of spaces passes. The
                // message is not checked at all.
                String email = emailTextEdit.getText().toString();
                String msg = messageTextEdit.getText().toString();
                if (email.isEmpty()) {
                    Toast toast = Toast.makeText(activity,
                            LocalizedStringsHandler.getStringMsg("LeaveMessageView.NoEmailAlertBodyStr"),
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                } else {
                    onSubmitLeaveMessageView(email, msg);
                }
            }
        });

        buttonSubmitRow.addView(submit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        buttonSubmitRow.setGravity(Gravity.CENTER);
        buttonSubmitRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        buttonSubmitRow.setId(0x3F1);
        pxDp.setPaddingDp(buttonSubmitRow, 0, 10, 0, 0);

        TableRow row5 = new TableRow (activity);
        row5.addView(buttonSubmitRow, new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        about.addView(row5);

        pxDp.setPaddingDp(about, 10, 10, 10, 10);
        addView(about);
    }

    /**
     * Builds fresh params on each call, filling both dimensions and centring the row content.
     */
    private TableRow.LayoutParams tableRowAlignCenterFillParent() {
        TableRow.LayoutParams rowLayout = new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        rowLayout.gravity = Gravity.CENTER;
        return rowLayout;
    }

    private View newEmailAddressView(Context context, String email) {

        emailTextEdit = new EditText(context);
        emailTextEdit.setHint(getStringMsg("EmailPlaceholderStr"));
        emailTextEdit.setFocusable(true);
        emailTextEdit.setCursorVisible(true);
        emailTextEdit.setFreezesText(true);
        emailTextEdit.setId(LMV_EMAIL_ID);
        // When the email is empty the field stays blank and the placeholder hint shows.
        if (!ServiceHelper.isEmpty(email)) {
            emailTextEdit.setText(email);
        }
        emailTextEdit.setBackgroundDrawable(getGradientBackground(Color.WHITE));
        return emailTextEdit;
    }

    private View newTextView(String string, int typeface, Context context, int textSize) {
        TextView result = new TextView(context);
        result.setTypeface(null, typeface);
        result.setText(string);
        result.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        result.setTextColor(Color.BLACK);
        result.setGravity(Gravity.CENTER);
        pxDp.setPaddingDp(result, 5, 5, 5, 5);
        return result;
    }

    private View newMessageView(String string, Context context) {
        messageTextEdit = new EditText(context);
        // TextView.setText treats null as an empty string, so a null chatLineMsg leaves the box
        // empty.
        messageTextEdit.setText(string);
        // With top gravity, text starts at the top of a box at least three lines tall.
        messageTextEdit.setMinLines(3);
        messageTextEdit.setGravity(Gravity.TOP);
        messageTextEdit.setFreezesText(true);
        messageTextEdit.setId(LMV_MSG_ID);
        messageTextEdit.setBackgroundDrawable(getGradientBackground(Color.WHITE));
        return messageTextEdit;
    }
}
