/*
 * Assembles the chat screen as a RelativeLayout with four parts: an animated notification bar
 * pinned to the top, a composer bar (text field, send button, optional plus button) pinned to the
 * bottom, a hide-chat bar just above the composer, and the scrolling message list between them.
 * The constructor reads branding into fields first, then builds the bars that parse those values,
 * then the message list, then asks for the keyboard. Visitor actions such as send, typing, hide
 * and end leave through abstract methods that a subclass implements. The held ChatWindowManage
 * supplies the history and keeps the unsent draft between rebuilds. The keyboard is shown and
 * hidden by runnables posted to this view's message queue.
 */
package com.evdedex.mobile.android.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.ChatEntry;
import com.evdedex.mobile.android.networking.chat.ChatConnectionHandler;
import com.evdedex.mobile.android.service.LPMobileDelegateAPI;
import com.evdedex.mobile.android.service.LPMobileEndChatCallback;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.BrandingHandler;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.ui.PxDpConverter;

import java.util.List;

public abstract class MainChatWindow extends RelativeLayout {
	/**
	 * These ids let RelativeLayout rules point at sibling views: the message list sits below
	 * ID_TOP_BAR and above ID_HIDE_BAR, and the hide bar sits above ID_BOTTOM_BAR. ID_TEXT_EDIT is
	 * public so that code outside this class can look up the field.
	 */
	private static final int ID_TOP_BAR = 1;
	private static final int ID_BOTTOM_BAR = 2;
	private static final int ID_MID_BAR = 3;
	private static final int ID_HIDE_BAR = 4;
	public static final int ID_TEXT_EDIT = 5;
	private static final int ID_SEND_BUTTON = 6;
	
	/**
	 * Holds the view shown between the bars. Methods that forward to the message list check its
	 * type first and do nothing when it is something else.
	 */
	private View activeView;
	private AnimatedTopChatBar animatedNotificationBar;
	private ChatWindowManage activitySupport;
	private Activity activity;
	private EditText textEdit;
	/**
	 * Set when the visitor starts a message, so that visitorTyping fires once per message instead
	 * of on every keystroke. It is cleared after a successful send.
	 */
	boolean runOnTextChange = false;
	/**
	 * Static, so every window shares it and it can be read through getFont(). It stays null until
	 * some window has read branding.
	 */
	private static Typeface font;
	private Button sendTextButton;
	private PxDpConverter pxDp;
	private GradientDrawable chatBackground;
	
	// branding files for chat window.
	private String bottomBarBGColor = "";
	private int bottomBarTextSize = -1;
	private String bottomBarTextColor = "";
	private boolean isBrandingConfSet = false;
	private String bottomBarSendButtonTextColor = "";
	private String bottomBarSendButtonColor = "";
	private int bottomBarSendButtonTextSize = -1;
	private String hideBarBGColor = "";
	private String hideBarTextColor = "";
	private int hideBarTextSize = -1;
	private String bottomBarHintColor = "";
	private String bottomBarPlusButtonColor = "";

	public MainChatWindow(ChatWindowManage activitySupport, Activity activity, Context context) {
		super(context);
		
		this.activity = activity;
		this.activitySupport = activitySupport;

        pxDp = new PxDpConverter(activity);

		// The top bar is 45 dp tall, converted to pixels for the current screen density.
		RelativeLayout.LayoutParams ruleTopBar = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, pxDp.dpToPx(45));
		ruleTopBar.addRule(RelativeLayout.ALIGN_PARENT_TOP, ID_TOP_BAR);

		RelativeLayout.LayoutParams ruleBottomBar = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ruleBottomBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, ID_BOTTOM_BAR);

		RelativeLayout.LayoutParams ruleHideBar = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ruleHideBar.addRule(RelativeLayout.ABOVE, ID_BOTTOM_BAR);
		
		// Branding must be loaded before the bars are built, because they parse these color
		// strings and use these sizes. An unparsable color makes Color.parseColor throw.
		if (!isBrandingConfSet) {
			getBrandingConf ();
		}
		
		addView(topBar(context), ruleTopBar);
		addView(hideBar(context), ruleHideBar);
		addView(bottomBar(context), ruleBottomBar);

		showChatView ();
		
		if(chatBackground == null) {
			chatBackground = UIHelper.getChatBackground();
		} 
		
		setBackgroundDrawable(chatBackground);
		// Requests the keyboard when the window is created; setKeyboardVisibility shows it only in
		// the display's natural rotation.
		setKeyboardVisibility(true);
	}

	/**
	 * Creates the scrollable {@link ChatMessagesView} whose end and hide
	 * chat actions are forwarded to this window.
	 */
	private ChatMessagesView scrollableMessages(Activity activity,Context context, List<ChatEntry> chatHistory) {
		ChatMessagesView messages = new ChatMessagesView (activity, context) {
			@Override
			public void endSession() {
				// Shared state is marked as ended before the subclass's end logic and the delegate
				// run. The "chatEnd" event is reported only when a delegate exists, after it has
				// been told through onEndChat(true).
				StateHandler.setEndChat();
				MainChatWindow.this.endSession ();

				LPMobileDelegateAPI delegateAPI = ChatServiceFactory.getInstance().getDelegateAPI();
				if (delegateAPI != null) {
					LPMobileLog.i("<Delegate Method> set onEndChat by the visitor");
					delegateAPI.onEndChat (true);
					ServiceHelper.reportOnEvent("chatEnd");
				}
			}
			@Override
			public void hideChat () {
				MainChatWindow.this.hideChat ();
			};
		};

        pxDp.setPaddingDp(messages, 2.5f, 2.5f, 2.5f, 2.5f);
		
		// Seeds the list with the stored history, so a rebuilt window shows the earlier messages.
		messages.initializeView(chatHistory);
		messages.setId (ID_MID_BAR);
		
		return messages;
	}
	
	protected void showChatView() {
		// Each call hides the previous view and adds a new one rather than removing the old one,
		// so repeated calls leave earlier views as GONE children.
		if(activeView != null) {
			activeView.setVisibility (View.GONE);
		}
		
		ChatMessagesView scrollableMessages = scrollableMessages(activity,activity, activitySupport.getChatHistory());

		RelativeLayout.LayoutParams ruleScrollableMessagesBar = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ruleScrollableMessagesBar.addRule(RelativeLayout.BELOW, ID_TOP_BAR);
		ruleScrollableMessagesBar.addRule(RelativeLayout.ABOVE, ID_HIDE_BAR);
		
		activeView = scrollableMessages;
		
		addView(scrollableMessages, ruleScrollableMessagesBar);
	}
	
	protected abstract void endSession ();
	protected abstract void hideChat ();
	protected abstract boolean sendText (String message);
	protected abstract void visitorTyping ();
	protected abstract void endSession (LPMobileEndChatCallback callback);
	protected abstract void sendEmailChatRequest (String email);

	private FrameLayout hideBar(Context context) {
		FrameLayout bar = new FrameLayout(context);

		TextView textView = new TextView(context);
		textView.setText(LocalizedStringsHandler.getStringMsg("ChatView.DismissalLabelStr"));
		textView.setContentDescription("Hide Chat Button");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, hideBarTextSize);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.parseColor(hideBarTextColor));
		
		textView.setTypeface (getFont());
        pxDp.setPaddingDp(textView, 2.5f, 7.5f, 2.5f, 7.5f);
		bar.setBackgroundColor(Color.parseColor(hideBarBGColor));
		bar.addView(textView);
		bar.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		bar.setId (ID_HIDE_BAR);
		
		bar.setClickable(true);
		// The listener is on the FrameLayout, so a tap anywhere on the bar, not only on the label,
		// calls hideChat.
		bar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideChat ();
			}
		});
		
		return bar;
	}

	private FrameLayout bottomBar(Context context) {
		FrameLayout bar = new FrameLayout(context);

		TableLayout table = new TableLayout(context);
		table.setColumnStretchable(0, true);
		
		// Looks up a style named "LPCursorStyle" in the host app's package; getIdentifier returns
		// 0 when no such style exists. The EditText is created from a theme wrapper around that
		// id.
		final int styleId = getResources ().getIdentifier ("LPCursorStyle", "style", activity.getPackageName());
		
		final ContextThemeWrapper newContext = new ContextThemeWrapper(context, styleId);
		textEdit = new EditText(newContext);
		textEdit.setHint(LocalizedStringsHandler.getStringMsg("ChatView.SendMsgPlaceholderStr"));
		textEdit.setHintTextColor(Color.parseColor(bottomBarHintColor));
		textEdit.setMaxWidth(40);
		textEdit.setEnabled(true);
		textEdit.setId (ID_TEXT_EDIT);

		// Restores an unsent draft and puts the caret at its end; a 5-character draft gives
		// selection 5. This runs before the TextWatcher is attached, so the restore does not
		// trigger visitorTyping.
		String textInProgress = activitySupport.getTextInProgress();
		if (textInProgress != null && textInProgress.length() > 0) {
			textEdit.setText(textInProgress);
			textEdit.setSelection(textInProgress.length());
		}
		
		textEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					setKeyboardVisibility(true);
				} else {
					setKeyboardVisibility(false);
				}
				
			}
		});
		
		textEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (activeView instanceof ChatMessagesView) {
					((ChatMessagesView) activeView).scrollToLastBubble();
				}
			}
		});
		
		sendTextButton = new Button(context);
		sendTextButton.setText(LocalizedStringsHandler.getStringMsg("ChatView.SendMsgButtonStr"));
		sendTextButton.setTextColor(Color.parseColor(bottomBarSendButtonTextColor));
		sendTextButton.setTextSize(bottomBarSendButtonTextSize);
		sendTextButton.setBackgroundColor(Color.parseColor(bottomBarSendButtonColor));
		sendTextButton.setTypeface(getFont());
		sendTextButton.setId(ID_SEND_BUTTON);
		sendTextButton.setClickable(true);
		// A restored draft enables sending only while the chat is connected. It also sets
		// runOnTextChange, so the next keystroke does not report typing again. With no draft, the
		// button starts disabled until the text changes.
		if ((textInProgress != null && textInProgress.length() > 0)){
			if (!ChatConnectionHandler.isChatDisconnected ()) {
				sendTextButton.setEnabled(true);
				runOnTextChange = true;
			}
		} else {
			sendTextButton.setEnabled(false);
		}
		textEdit.addTextChangedListener(new TextWatcher() {
			// Only the first change after a reset enables Send and reports typing once. While the
			// chat is disconnected nothing happens, and the next change tries again.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!runOnTextChange) {
					if ((!ChatConnectionHandler.isChatDisconnected ())){
						sendTextButton.setEnabled(true);
						visitorTyping();
						runOnTextChange = true;
					}	
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing...
			}
			
			public void afterTextChanged(Editable s) {
				// Saves the draft on every edit so that a rebuilt window can restore it.
				activitySupport.setTextInProgress(textEdit.getText().toString());
			}
		});

		// Turns the keyboard's action key into Send and routes it into onSendAction, the same path
		// the button uses.
		textEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
		textEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_SEND){
					onSendAction();
					return true;
				}
				return false;
			}
		});
    	
		textEdit.setMaxLines(3);
		textEdit.setTextColor(Color.parseColor(bottomBarTextColor));
		textEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, bottomBarTextSize);
		textEdit.setTypeface (getFont());
		
		sendTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSendAction();
			}
		});
		
		// EditText and the optional plus button share one horizontal layout.
		LinearLayout editTextLayout = new LinearLayout(context);
		editTextLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		
		// Add plus button only if the delegate enables photo sharing.
        LPMobileDelegateAPI delegateAPI = ChatServiceFactory.getInstance().getDelegateAPI();
		// The plus button is added before the text field, so it sits on its left. It appears only
		// when a delegate exists and opts in to photo sharing.
		if (delegateAPI != null && delegateAPI.shouldEnablePhotoSharing()) {

            ImageView plusImageView = getPlusImageView(context);
            pxDp.setPaddingDp(plusImageView, 10, 12, 10, 10);
			LinearLayout.LayoutParams plusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			editTextLayout.addView(plusImageView, plusParams);
		}

        pxDp.setPaddingDp(editTextLayout, 3, 0, 3, 0);
		editTextLayout.addView(textEdit, params);

		TableRow row = new TableRow(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.addView(editTextLayout);
		row.addView(sendTextButton);
		
		table.addView(row);
		
		bar.setBackgroundColor(Color.parseColor(bottomBarBGColor));
		bar.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		bar.addView(table);
		bar.setId (ID_BOTTOM_BAR);
		
		return bar;
	}

    private ImageView getPlusImageView(Context context) {
        // Draws the plus sign into a 50x50 ARGB bitmap with the branding color. The horizontal bar
        // spans the full width between y=21 and y=29, an 8-pixel band centred on 25.
        final int baseSize = 50;
        final int plusMidLowPos = 21;
        final int plusMidHighPos = 29;
        Paint paint = new Paint();
        paint.setColor(Color.parseColor(bottomBarPlusButtonColor));
        Bitmap bg = Bitmap.createBitmap(baseSize, baseSize, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bg);
        canvas.drawRect(0, plusMidLowPos, baseSize, plusMidHighPos, paint);
        canvas.drawRect(plusMidLowPos, baseSize, plusMidHighPos, 0, paint);
        ImageView plusImage = new ImageView(context);
        plusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plus menu opens only during an active chat: the lifecycle state is set first
                // and ChatViewManager then shows the matching view. Otherwise a long toast asks
                // the visitor to start a chat first.
                if(StateHandler.isInActiveChat()) {
                    StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_PLUS_MENU);
                    ChatViewManager.showViewForState();
                }
                else {
                    String errorToShow = LocalizedStringsHandler.getStringMsg("PhotoSharing.AttachStartChatAlertBody");
                    UIHelper.showValidationErrorMsg (activity, errorToShow, "photo_sharing", Toast.LENGTH_LONG);
                }
            }
        });
        plusImage.setImageBitmap(bg);
        return plusImage;
    }
	
	private void onSendAction(){
		String message = textEdit.getText().toString();
		if(LPMobileLog.isDebug()) {
			LPMobileLog.d("Visitor send the message: " + message);
		}
		
		// Text that is only whitespace, such as "   ", is dropped without calling sendText.
		if(message.trim().isEmpty()){
			// should not send empty message
			return;
		}
		
		// On success, clearing the field fires onTextChanged while runOnTextChange is still true,
		// so no typing event is sent; the flag is reset afterwards. On failure the text stays in
		// the field so the visitor can try again.
		if(sendText(message)){
			textEdit.setText("");
			setKeyboardVisibility(false);
			runOnTextChange = false;
		}else{
			LPMobileLog.e("Failed to send the visitor msg: " + message);
		}
	}
	
	/**
	 * Posted instead of called directly, so the keyboard request runs from this view's queue on
	 * the UI thread.
	 */
	private Runnable mShowImeRunnable = new Runnable() {
        public void run() {
			InputMethodManager imm = (InputMethodManager)getContext().
				getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(textEdit, 0);
				if(LPMobileLog.isDebug()) {
					LPMobileLog.d("end showing the keyboard - MainChatWindow");
				}
			}
        }
    };

    private Runnable mHideImeRunnable = new Runnable() {
        public void run() {
        	// drop a pending show request so the keyboard stays hidden
        	MainChatWindow.this.removeCallbacks(mShowImeRunnable);
			
        	InputMethodManager imm = (InputMethodManager)getContext().
				getSystemService(Context.INPUT_METHOD_SERVICE);
			
        	if (imm != null) {
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
				if(LPMobileLog.isDebug()) {
					LPMobileLog.d("end hiding the keyboard - MainChatWindow");
				}
			}
			
        }
    };
	
	/**
	 * A show is posted only when the rotation is ROTATION_0, so in any rotated orientation the
	 * keyboard is not opened automatically. A hide is always posted, and it cancels any show still
	 * pending.
	 */
	private void setKeyboardVisibility(boolean show) {
    	if(show) {
    		WindowManager mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    		Display mDisplay = mWindowManager.getDefaultDisplay();
    		
    		if(LPMobileLog.isDebug()) {
    			LPMobileLog.d("Should show the keyboard, rotation state: " + mDisplay.getRotation());
    		}
    		
    		if(mDisplay.getRotation() == Surface.ROTATION_0) {
    	    	post(mShowImeRunnable);
    		}
    	}else {
    		if(LPMobileLog.isDebug()) {
    			LPMobileLog.d("Should hide the keyboard");
    		}
    		
    		post(mHideImeRunnable);
    	}
    
    }

	private FrameLayout topBar(Context context) {
		
        final DisplayMetrics metrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		// Kept in a field so that showNotification can animate text into it later.
		animatedNotificationBar = new AnimatedTopChatBar(context, activity);

        pxDp.setPaddingDp(animatedNotificationBar, 2.5f, 2.5f, 2.5f, 2.5f);
		animatedNotificationBar.setLayoutParams(params);
		animatedNotificationBar.setId (ID_TOP_BAR);
		
		return animatedNotificationBar;
	}

	// Add chat statement to the end statement list
	public void addChatEntry(ChatEntry statement) {
		if(activeView instanceof ChatMessagesView){
			((ChatMessagesView)(activeView)).addChatEntry(statement);
		}
	}
	
	// visual indication
	public void showNotification(String string) {
		if(animatedNotificationBar != null){
			animatedNotificationBar.animateInText(string);
		}
	}
	
	/**
	 * Posting to the view's queue lets any thread ask for the button to be enabled. Nothing
	 * happens if the bottom bar has not been built.
	 */
	public void enableSendButton(){
		if( sendTextButton != null ){
			post(new Runnable() {
				@Override
                public void run() {
					sendTextButton.setEnabled(true);			
				}
			});
		}
	}
	
	/**
	 * Forwards to the message list's spacer resize, and only when the active view is a
	 * ChatMessagesView.
	 */
	public void resizeChatScreen () {
		if (activeView instanceof ChatMessagesView) {
			((ChatMessagesView)(activeView)).resizeSpacer ();
		}
	}
	
	/**
	 * Sizes are stored as branding integers and colors as strings; hideBar, bottomBar and
	 * getPlusImageView parse the colors later.
	 */
	private void getBrandingConf() {
		bottomBarBGColor = BrandingHandler.getEngagementBrandingFieldStr("send_bar.background.color");
		bottomBarTextColor = BrandingHandler.getEngagementBrandingFieldStr("send_bar.text_field.font.color");
		bottomBarTextSize = BrandingHandler.getEngagementBrandingFieldInt("send_bar.text_field.font.size");
		bottomBarHintColor = BrandingHandler.getEngagementBrandingFieldStr("send_bar.text_field.placeholder.font.color");
		bottomBarSendButtonTextColor = BrandingHandler.getEngagementBrandingFieldStr("send_bar.send_button.font.color");
		bottomBarSendButtonTextSize = BrandingHandler.getEngagementBrandingFieldInt("send_bar.send_button.font.size");
		bottomBarSendButtonColor = BrandingHandler.getEngagementBrandingFieldStr("send_bar.send_button.background.color");
		bottomBarPlusButtonColor = BrandingHandler.getEngagementBrandingFieldStr("send_bar.plus_button.color");

		hideBarBGColor = BrandingHandler.getEngagementBrandingFieldStr("hide_bar.background.color");
		hideBarTextColor = BrandingHandler.getEngagementBrandingFieldStr("hide_bar.label.font.color");
		hideBarTextSize = BrandingHandler.getEngagementBrandingFieldInt("hide_bar.label.font.size");
		
		// Save the branding font.
		font = BrandingHandler.getFont(); 

		isBrandingConfSet = true;
	}
	
	/**
	 * Returns the shared static font, which is null until a window has read branding.
	 */
	public static Typeface getFont() {
		return font;
	}
}
