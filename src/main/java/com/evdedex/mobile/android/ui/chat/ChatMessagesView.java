/*
 * Builds and maintains a vertical, scrolling list of chat bubbles whose look comes from engagement
 * branding settings. initializeView must run before entries are added: it creates the inner
 * layout, loads the bubble styles once, and adds the end-session button row, a welcome bubble and
 * any history, then makes the view visible. Later entries come through addChatEntry, which posts
 * to addChatBubbleView. That method picks a style by sender and builds the content (a photo, a
 * secure-form link, or text split around detected links). It then sizes and aligns the bubble,
 * records its height, rebuilds the trailing spacer and scrolls to the bottom. Tapping empty space
 * calls hideChat, and confirming the end-session dialog calls endSession; subclasses provide both.
 */
package com.evdedex.mobile.android.ui.chat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.ChatBubbleConf;
import com.evdedex.mobile.android.model.ChatEntry;
import com.evdedex.mobile.android.resources.LPMobileResource;
import com.evdedex.mobile.android.service.LPMobileDelegateAPI;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.BrandingHandler;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.service.visit.VisitService;
import com.evdedex.mobile.android.ui.PxDpConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

// Scrollable view that shows the chat entries as bubbles
public abstract class ChatMessagesView extends ScrollView {

	/**
	 * Vertical container that holds every row: the button row, each bubble frame and, always last
	 * after a bubble is added, the spacer view.
	 */
	private KeyboardAwareLinearLayout scroller;

	/**
	 * Display metrics from the converter; the bubble-width and height calculations read screen
	 * width and height from them.
	 */
	private DisplayMetrics dm;
	/**
	 * Height in dp of the most recently measured bubble frame; resizeSpacer subtracts it from
	 * scrollerHeight.
	 */
	private float 	lastBubbleHeight = 0;
	/**
	 * Usable height in dp that the spacer plus the last bubble should fill. It starts at screen
	 * height minus 160 and is replaced with keyboard-adjusted values by the listener.
	 */
	private float 	scrollerHeight = 0;
	/**
	 * Current spacer under the last bubble; it is replaced rather than resized, so this reference
	 * is needed to remove the old one.
	 */
	private View 	spacerView;
	private PxDpConverter pxDp;
	private Activity activity;
	/**
	 * Branding for the end-session button, cached after the first load. Empty strings and -1 mark
	 * values not yet read.
	 */
	private int endButtonTextSize = -1;
	private String endButtonTextColor = "";
	private String endButtonBGColor = "";
	public static final String LEFT_ALIGNMENT = "left";
	
	private boolean isBrandingConfSet = false;
	/**
	 * Style objects for visitor, agent and system bubbles, filled once by readBrandingConf and
	 * shared by every bubble of that sender kind.
	 */
	private ChatBubbleConf visitorBubble = new ChatBubbleConf();
	private ChatBubbleConf agentBubble = new ChatBubbleConf();
	private ChatBubbleConf systemBubble = new ChatBubbleConf();
	
	/**
	 * Running number of bubbles added, starting with the welcome bubble as 1. It numbers
	 * accessibility descriptions and feeds the hover summary.
	 */
	private int count =0;

	// constructor
	public ChatMessagesView(Activity activity, Context context) {
		// The view stays invisible until initializeView posts the visibility change, so it is not
		// shown before its content has been added.
		super(context);
		
		pxDp = new PxDpConverter(activity);
		this.dm = pxDp.getDisplayMetrics();
		// Example: a 640dp-tall screen gives 480dp of usable height for the spacer calculation.
		this.scrollerHeight = pxDp.pxToDp(dm.heightPixels) - 160;
		this.setVisibility(View.INVISIBLE);
		this.activity = activity;
	}

	// Init the view, set it up (initialize structures, build view hierarchy)
	public void initializeView(List<ChatEntry> chatHistory) {
		// through the 'scroller we add chat bubbles
		// through the interleaved LinearLayout we give a visible separation
		// between two subsequent bubbles, so that we have also some negative space (spacer) to click on and close the chat window
		this.scroller = new KeyboardAwareLinearLayout(getContext());
		// The keyboard listener is attached before the layout is added, so height changes are
		// reported from its first layout.
		this.scroller.listener = keyboardChangeHeightListener;
		this.scroller.setLayoutParams(new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		this.scroller.setOrientation(LinearLayout.VERTICAL);
		this.addView(this.scroller);
   
		// Branding is read only once per instance, so calling initializeView again reuses the
		// styles loaded the first time.
		if(!isBrandingConfSet)
			readBrandingConf();
		
		String appWelcomeText = VisitService.getAppSettings().getWelcomeText();
		// The app-level welcome text wins; the localized default is used only when the settings
		// return null.
		String welcomeMsg = (appWelcomeText != null) ? appWelcomeText : 
			LocalizedStringsHandler.getStringMsg("ChatView.DefaultWelcomeMessageStr");
		
		// The button row is added before any bubble, so it stays at the top of the list.
		scroller.addView(makeHiddenControlButtons());
		// The welcome bubble becomes message number 1. Passing "System" as sender gives it the
		// system bubble style.
		this.addChatBubbleView(new ChatEntry(welcomeMsg, "System", ChatEntry.ENTRY_TYPE.CHAT));
		// This is set after the welcome bubble is added. The description stays until the next
		// bubble, message 2, clears it.
		setContentDescription(welcomeMsg);
		
		// History entries follow the welcome bubble in list order, each going through the same
		// sizing and spacer steps as live entries.
		ChatEntry[] chatHistoryArray = chatHistory.toArray(new ChatEntry[0]);
		for (int i = 0; i < chatHistoryArray.length; i++) {
			addChatBubbleView(chatHistoryArray[i]);
		}
		
		
		// tapping the scroller view - close the window
		this.scroller.setClickable(true);
		// Only taps on the container itself land here, such as on the spacer or gaps between
		// bubbles, so empty space hides the chat.
		this.scroller.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideChat();
			}
		});

		// scrolling stuff
		this.setVerticalScrollBarEnabled(true);
		this.setHorizontalScrollBarEnabled(false);

		// Visibility is switched through the message queue, after the bubbles added above.
		post(new Runnable() {
			public void run() {
				setVisibility(View.VISIBLE);
			}
		});

	}
	
	//Delegate that resize the chat window when the keyboard is going on/off
	private KeyboardAwareLinearLayout.OnKeyboardChangedHeightListener keyboardChangeHeightListener = new KeyboardAwareLinearLayout.OnKeyboardChangedHeightListener() {
		// Converts the new keyboard-adjusted height to dp and subtracts 135. The spacer is rebuilt
		// only when the result differs, which avoids extra view churn on repeated callbacks with
		// the same height.
		public void onKeyboardChangedHeight(int newHeightPx) {
			float newHeight = pxDp.pxToDp(newHeightPx)-135;
			if(scrollerHeight != newHeight)
			{
				scrollerHeight = newHeight;
				resizeSpacer();
			}
		}
	};
	
	/**
	 * Wraps the end-session row in a full-width container with 2.5dp padding; this becomes the
	 * scroller's first child.
	 */
	private View makeHiddenControlButtons() {

		LinearLayout layout = new LinearLayout(getContext());

		layout.addView(sessionBarButton());
		layout.setLayoutParams(new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		pxDp.setPaddingDp(layout, 2.5f,2.5f,2.5f,2.5f);
		
		return layout;
	}
	/**
	 * Builds the centered end-session button from cached branding values. Color.parseColor throws
	 * IllegalArgumentException if a branding color string cannot be parsed. Tapping the button
	 * opens the confirmation dialog instead of ending at once.
	 */
	private View sessionBarButton() {
		LinearLayout innerLayoutButtons = new LinearLayout(getContext());
		
		if(endButtonBGColor.isEmpty())
			endButtonBGColor = BrandingHandler.getEngagementBrandingFieldStr("end_button.background.color");
		if(endButtonTextColor.isEmpty())
			endButtonTextColor = BrandingHandler.getEngagementBrandingFieldStr("end_button.font.color");
		if(endButtonTextSize == -1)
			endButtonTextSize = BrandingHandler.getEngagementBrandingFieldInt("end_button.font.size");
		
		Button endSessionButton = new Button(getContext());
		endSessionButton.setText(LocalizedStringsHandler.getStringMsg("ChatView.EndSessionButtonStr"));
		endSessionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, endButtonTextSize);
		endSessionButton.setTypeface(MainChatWindow.getFont(), Typeface.BOLD);
		endSessionButton.setTextColor(Color.parseColor(endButtonTextColor));
		pxDp.setPaddingDp(endSessionButton, 10, 10, 10, 10);
		endSessionButton.setGravity(Gravity.CENTER);
		endSessionButton.setBackgroundDrawable(UIHelper.getGradientBackground(Color.parseColor(endButtonBGColor)));
		endSessionButton.setClickable(true);
		endSessionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupInfoDialogEndChat();		
			}
		});

		LinearLayout.LayoutParams endSessionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		endSessionParams.gravity = Gravity.CENTER;
		// A weight of 1 with wrap-content width lets the button take the spare width of the row,
		// minus 15dp margins on each side.
		endSessionParams.weight = 1.0f;
		pxDp.setMarginsDp(endSessionParams, 15, 0, 15, 0);
		innerLayoutButtons.addView(endSessionButton, endSessionParams);
		pxDp.setPaddingDp(innerLayoutButtons, 5,5,5,5);
		
		innerLayoutButtons.setGravity(Gravity.CENTER);
		innerLayoutButtons.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		innerLayoutButtons.setId(0x3ea);
		return innerLayoutButtons;
	}
	public abstract void endSession();
	public abstract void hideChat();

	// resize the (invisible) spacer view. this view gives a visible separation
	// between two subsequent bubbles, so that we have also some
	// negative space (spacer) to click on and close the chat window
	public void resizeSpacer() {

		View newSpacerView = new View(getContext());
		newSpacerView.setMinimumHeight(pxDp.dpToPx(this.scrollerHeight
				- this.lastBubbleHeight));
		this.scroller.addView(newSpacerView);
		if (spacerView != null) {
			this.scroller.removeView(spacerView);
		}
		this.spacerView = newSpacerView;
	}

	// add a new chat bubble
	private void addChatBubbleView(final ChatEntry statement) {

		final ChatBubbleConf bubbleConf = getBubbleConf(statement);
		
		FrameLayout frame = new FrameLayout(getContext());
		
		count++;
		// At the second bubble the welcome text stops being the container's description, so the
		// view no longer announces only the welcome.
		if(count == 2)
			setContentDescription(null);

		// number each message so accessibility services announce its position
		final String contentDescription = "Message number " + count + ": " + statement.getContentDescription();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Spoken announcements need API 16 or later; on older versions only the per-view
			// descriptions carry the message number.
			announceForAccessibility(contentDescription);
		}
		
		View bubbleTextView = getBubbleTextView(statement, bubbleConf, contentDescription);
		

		// Padding is added only when the entry has text, so photo entries with no text are not
		// padded.
		if(statement.getText()!=null){
			pxDp.setPaddingDp( bubbleTextView, 10f, 10f, 10f,10f);
		}
		
		GrayBorder chatBox = new GrayBorder(getContext(), bubbleTextView, pxDp, bubbleConf);
		frame.addView(chatBox);

		// Example with a 360dp-wide screen and a width fraction of 0.8: the parent width is 340,
		// the maximum bubble width is 272, and the gray box space is 360−272−5=83. A left-aligned
		// bubble gets a 272dp frame with 2.5dp left padding. A right-aligned one gets a 355dp
		// frame with 83dp left padding, which pushes the 272dp content to the right edge.
		final float screenSizeDP = pxDp.pxToDp(dm.widthPixels);
		final float parentSizeDP = screenSizeDP - 20;
		final float maxBubbleSizeDp = (parentSizeDP * bubbleConf.getBubbleWidth());
		final float grayBoxSpaceDp = screenSizeDP -maxBubbleSizeDp -5;
		final float maxBubbleSizePx = pxDp.dpToPx(!bubbleConf.isLeftAlignment() ? maxBubbleSizeDp+grayBoxSpaceDp : maxBubbleSizeDp);
		pxDp.setPaddingDp(frame, bubbleConf.isLeftAlignment() ? 2.5f : grayBoxSpaceDp, 2.5f, 2.5f, 2.5f);		
		
		LayoutParams lpp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lpp.width = (int) maxBubbleSizePx;
		frame.setLayoutParams(lpp);

		// measure bubble's height, esspecially the last bubble's height
		frame.measure(
				MeasureSpec
						.makeMeasureSpec((int) maxBubbleSizePx, MeasureSpec.EXACTLY),
				MeasureSpec.UNSPECIFIED);
					
		lastBubbleHeight = pxDp.pxToDp(frame.getMeasuredHeight());
		
		// Disabled entries are drawn at half opacity. For secure-form entries this goes with the
		// click listener not being attached.
		if(!statement.getIsEnable()){
			frame.setAlpha(0.50f);
		}
		
		// The frame is appended after the old spacer; resizeSpacer then removes that spacer and
		// appends a new one, so the order stays bubble, bubble, spacer.
		scroller.addView(frame);

		// resize the negative space so that, when scrolling is applied, the
		// subsequent bubble appear in the right place
		resizeSpacer();

		// Scrolling is deferred so it happens after the children added above; scrollToLastBubble
		// defers once more on the scroller.
		post(new Runnable() { 
			public void run() {
				scrollToLastBubble();
			}
		});
	}
	@SuppressLint("NewApi")
	private View getBubbleTextView(final ChatEntry statement, ChatBubbleConf bubbleConf, final String contentDescription) {
		View bubbleView = null;
		// build message string and style it correspondingly (bold)

		// if entry type is photo, then return only the image for view.
		if (statement.getEntryType() == ChatEntry.ENTRY_TYPE.PHOTO) {

			ImageView photoView = new ImageView(getContext());
			photoView.setImageBitmap(statement.getPhotoSharing());
			photoView.setContentDescription(contentDescription);

			bubbleView = photoView;
		} else if (statement.getEntryType() == ChatEntry.ENTRY_TYPE.PCI_FORM) {
			// The link box has its own style taken from the sender style's link fields. It is
			// forced left-aligned so it does not take right-side padding inside the bubble.
			ChatBubbleConf linkBubbleConf = new ChatBubbleConf();
			linkBubbleConf.setBorderColor(bubbleConf.getLinkBorderColor());
			linkBubbleConf.setBorderWidth(bubbleConf.getLinkBorderWidth());
			linkBubbleConf.setBackgroundColor(bubbleConf.getLinkBackgroundColor());
			linkBubbleConf.setLeftAlignment(true);
			
			LinearLayout linkableBubbleStrView = new LinearLayout(getContext());
			linkableBubbleStrView.setOrientation(LinearLayout.VERTICAL);

			TextView fromTextView = new TextView(getContext());
			fromTextView.setText(statement.getFrom());
			fromTextView.setFocusable(true);
			fromTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, bubbleConf.getFontSize());
			fromTextView.setContentDescription(contentDescription);
			fromTextView.setTypeface(MainChatWindow.getFont(), Typeface.BOLD);
			fromTextView.setTextColor(bubbleConf.getFontColor());
			pxDp.setPaddingDp(fromTextView, 5.0f, 5.0f, 5.0f, 5.0f);
			linkableBubbleStrView.addView(fromTextView);
			
			// The lock icon is tinted to contrast with the link background, then placed at the
			// right end of the link text.
			final Drawable openLockDrawable = getLockIcon(bubbleConf.getLinkBackgroundColor());
			
			TextView textView = new TextView(getContext());
			textView.setText(statement.getText());
			textView.setFocusable(true);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, bubbleConf.getLinkFontSize());
			textView.setContentDescription(contentDescription);
			textView.setTypeface(MainChatWindow.getFont());
			textView.setTextColor(bubbleConf.getLinkFontColor());
			textView.setCompoundDrawablesWithIntrinsicBounds(null, null, openLockDrawable, null);
			textView.setCompoundDrawablePadding(10);
			pxDp.setPaddingDp(textView, 10f, 10f, 10f, 10f);
			
			GrayBorder linkBox = new GrayBorder(getContext(),textView, pxDp, linkBubbleConf);
			pxDp.setPaddingDp(linkBox, 5.0f, 5.0f, 5.0f, 5.0f);
			if(statement.getIsEnable()){
			linkBox.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {			
					if (LPMobileLog.isDebug())
						LPMobileLog.d("<ChatMessagesView.getBubbleLinkedView> Clicked on the following link: " + statement.getText() );
					((ChatMainActivity) getContext()).startSecureFormSession(statement.getItemId());
					StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_WEB_VIEW);
					ChatViewManager.showViewForState(statement.getActionLink(),"true", statement.getItemId());
				}
			});
			}
			linkableBubbleStrView.addView(linkBox);
			
			bubbleView = linkableBubbleStrView;
		}else {
			String fromMsg = statement.getFromMsg();
			SpannableStringBuilder bubbleStr = new SpannableStringBuilder();
			if (!ServiceHelper.isEmpty(fromMsg)) {
				bubbleStr.append(fromMsg);
				// The bold span covers the prefix from 0 up to its length minus one, so the
				// prefix's last character is not bold.
				bubbleStr.setSpan(new StyleSpan(Typeface.BOLD), 0, fromMsg.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			String originalTextMsg = statement.getText();
			bubbleStr.append(originalTextMsg);
			
			TextView textView = new TextView(getContext());
			textView.setText(bubbleStr);	
			textView.setFocusable(true);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, bubbleConf.getFontSize());
			textView.setContentDescription(contentDescription);
			textView.setTypeface(MainChatWindow.getFont());
			textView.setTextColor(bubbleConf.getFontColor());
			// Linkify adds URLSpans for phone numbers, emails and web URLs on the text view's own
			// text; getUrls then returns them.
			Linkify.addLinks(textView, Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
			
			URLSpan[] urls = textView.getUrls();
			if(urls.length == 0){
				// no links exist in this msg
				bubbleView = textView;
			} else {
				bubbleView = getBubbleLinkedView(bubbleConf, contentDescription, bubbleStr, textView, urls);
			}
		}
		return bubbleView;
	}
	
	/**
	 * Loads the lock image from the class-path next to LPMobileResource. An IOException is
	 * swallowed, and a BitmapDrawable is built either way, then tinted white or black with
	 * SRC_ATOP depending on the background brightness.
	 */
	private Drawable getLockIcon(int backgroundColor) {
		Bitmap bm = null;
		try (InputStream is = LPMobileResource.class.getResourceAsStream("LIOSecuredFormLockIcon.png")) {
			bm = BitmapFactory.decodeStream(is);
		} catch (IOException ignored) {
		}

		Drawable toReturn = new BitmapDrawable(this.getResources(), bm);
		
		if (isDarkBrightness(backgroundColor))
			toReturn.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		else
			toReturn.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
		return toReturn;
	}
	
	/**
	 * Returns true when text or icons on this color should be light. White is always light; other
	 * colors use a weighted brightness, where brightness below 215 counts as dark.
	 */
	private boolean isDarkBrightness(int color) {
	    	
	    if (color == Color.WHITE)
    		return false;
    	
    	if (android.R.color.transparent == color)
        	return true;
    	
    	
    	int[] rgb = { Color.red(color), Color.green(color), Color.blue(color) };
    	
    	 // Perceived brightness is a weighted root of squared channels. Example: pure red gives
    	 // sqrt(0.241·255²) ≈ 125, which is dark, so the tint is white. Gray 230,230,230 gives 230
    	 // because the weights sum to 1, which is light, so the tint is black.
    	 int brightness = (int) Math.sqrt(
    	   rgb[0] * rgb[0] * .241 + 
    	   rgb[1] * rgb[1] * .691 + 
    	   rgb[2] * rgb[2] * .068);

    	// color is light
    	if (brightness >= 215) {
    		return false;
    	} else {
    		return true;
    	}
    }
	
	/**
	 * Splits a message into a vertical list: plain text pieces alternate with bordered, clickable
	 * boxes, one per link span. Span offsets are read from the text view, which holds the same
	 * characters as bubbleStr, so they index bubbleStr directly.
	 */
	private LinearLayout getBubbleLinkedView(ChatBubbleConf bubbleConf,
			final String contentDescription, SpannableStringBuilder bubbleStr, TextView textView,
			URLSpan[] urls) {
		if (LPMobileLog.isDebug())
			LPMobileLog.d("<ChatMessagesView.getBubbleLinkedView> This msg contain links, rebuild this msg - " + textView.getText());
		ChatBubbleConf linkBubbleConf = new ChatBubbleConf();
		linkBubbleConf.setBorderColor(bubbleConf.getLinkBorderColor());
		linkBubbleConf.setBorderWidth(bubbleConf.getLinkBorderWidth());
		linkBubbleConf.setBackgroundColor(bubbleConf.getLinkBackgroundColor());
		linkBubbleConf.setLeftAlignment(true);
		
		LinearLayout linkableBubbleStrView = new LinearLayout(getContext());
		linkableBubbleStrView.setOrientation(LinearLayout.VERTICAL);

		// subStrStartIndex marks the first character of bubbleStr not yet placed in a view.
		// Example: with 20 characters and one link at 5–12, the loop places 0–5 as text and 5–12
		// as a box, leaving it at 12. The tail then places 12–20.
		int subStrStartIndex = 0;
		int subStrEndIndex = 0;
		SpannableStringBuilder bubbleLinkedStr = new SpannableStringBuilder();
		for(final URLSpan url : urls)
		{
			int linkStartIndex = ((Spannable)textView.getText()).getSpanStart(url);
			int linkEndIndex = ((Spannable)textView.getText()).getSpanEnd(url);
			// Text before a link is collected only when the link starts past the consumed point; a
			// link at offset 0 goes straight to a box.
			if (linkStartIndex > subStrStartIndex)
			{
				subStrEndIndex = linkStartIndex;
				bubbleLinkedStr.append(bubbleStr, subStrStartIndex, subStrEndIndex);
			}

			// Emits the collected plain text and advances the consumed point to the link start, so
			// the following check treats the link as next in line.
			if (bubbleLinkedStr.length() > 0)
			{
				TextView linkedTextView = new TextView(getContext());
				linkedTextView.setText(bubbleLinkedStr);
				linkedTextView.setFocusable(true);
				linkedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, bubbleConf.getFontSize());
				linkedTextView.setContentDescription(contentDescription);
				linkedTextView.setTypeface(MainChatWindow.getFont());
				linkedTextView.setTextColor(bubbleConf.getFontColor());
				
				linkableBubbleStrView.addView(linkedTextView);
				
				subStrStartIndex = linkStartIndex;
				bubbleLinkedStr.clear();
			}
			
			
			// A link becomes a box only when it starts exactly at the consumed point. A span whose
			// start is not there gets no box of its own.
			if (linkStartIndex == subStrStartIndex)
			{
				// SpannableStringBuilder.subSequence returns a SpannableStringBuilder, so the cast
				// keeps any styling inside the link's range.
				SpannableStringBuilder linkStr = (SpannableStringBuilder) bubbleStr.subSequence(linkStartIndex, linkEndIndex);
				subStrStartIndex = linkEndIndex;
				
				TextView linkTextView = new TextView(getContext());
				linkTextView.setText(linkStr);
				linkTextView.setFocusable(true);
				linkTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, bubbleConf.getLinkFontSize());
				linkTextView.setContentDescription(contentDescription);
				linkTextView.setTypeface(MainChatWindow.getFont());
				linkTextView.setTextColor(bubbleConf.getLinkFontColor());
				
				pxDp.setPaddingDp(linkTextView, 10f, 10f, 10f,10f);
				
				GrayBorder linkBox = new GrayBorder(getContext(), linkTextView, pxDp, linkBubbleConf);
				pxDp.setPaddingDp(linkBox, 5.0f, 5.0f, 5.0f, 5.0f);
				linkBox.setOnClickListener(new OnClickListener() {			
					@Override
					public void onClick(View v) {			
						if (LPMobileLog.isDebug())
							LPMobileLog.d("<ChatMessagesView.getBubbleLinkedView> Clicked on the following link: " + url.getURL() );
						// mailto and tel links go to alert states. Other links use the delegate's
						// custom action when one is registered and asks for it; otherwise they
						// open the web view state with "false".
						if (url.getURL().startsWith("mailto:")){
							StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_EMAIL_ALERT);
							ChatViewManager.showViewForState(url.getURL());	
						}else if (url.getURL().startsWith("tel:")){
							StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_PHONE_ALERT);
							ChatViewManager.showViewForState(url.getURL());	
						}else
						{
							final LPMobileDelegateAPI delegateAPI = ChatServiceFactory.getInstance().getDelegateAPI();
							if(delegateAPI != null && delegateAPI.shouldUseCustomActionForURLClicked()){
								delegateAPI.customActionForURLClicked(url.getURL());
							}
							else{
							StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_WEB_VIEW);
							ChatViewManager.showViewForState(url.getURL(),"false");
							}
						}
					}
				});
					
				linkableBubbleStrView.addView(linkBox);
			}			
		}
		
		// Whatever follows the last link, or all the text if no link produced a box, becomes a
		// final plain text view.
		if (subStrStartIndex < bubbleStr.length())
		{
			TextView linkedTextView = new TextView(getContext());
			linkedTextView.setText(
					bubbleStr.subSequence(subStrStartIndex, bubbleStr.length()));
			linkedTextView.setFocusable(true);
			linkedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, bubbleConf.getFontSize());
			linkedTextView.setContentDescription(contentDescription);
			linkedTextView.setTypeface(MainChatWindow.getFont());
			linkedTextView.setTextColor(bubbleConf.getFontColor());
			
			linkableBubbleStrView.addView(linkedTextView);
		}
		
		return linkableBubbleStrView;
	}

	// add a new chat line to the current view
	public void addChatEntry(final ChatEntry statement) {
		post(new Runnable() {
			public void run() {
				addChatBubbleView(statement);
			}
		});

	}

	// scroll view till last bubble is visible
	public void scrollToLastBubble() {
		// Posting on the scroller runs fullScroll after the pending child changes, so it can reach
		// the new bottom.
		scroller.post(new Runnable() {
			public void run() {
				fullScroll(ScrollView.FOCUS_DOWN);
			}
		});

	}

	private void popupInfoDialogEndChat() 
    {  	
    	// Builds the dialog on the activity's UI thread. Only the positive button calls
    	// endSession; the negative button does nothing beyond the dialog's own dismissal.
    	activity.runOnUiThread(new Runnable() {
		    public void run() {
			    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);  
			    dialog.setMessage(LocalizedStringsHandler.getStringMsg("ChatView.EndSessionQuestionAlertBodyStr"));  
			    dialog.setTitle(LocalizedStringsHandler.getStringMsg("ChatView.EndSessionQuestionAlertTitleStr"));  
			    dialog.setPositiveButton(LocalizedStringsHandler.getStringMsg("ChatView.EndSessionQuestionAlertButtonYesStr"),  
			        new DialogInterface.OnClickListener() {  
			            public void onClick(DialogInterface dialog, int which) {
			            	endSession();
			            }  
			    });  
			  
			    dialog.setNegativeButton(LocalizedStringsHandler.getStringMsg("ChatView.EndSessionQuestionAlertButtonNoStr"),  
			        new DialogInterface.OnClickListener() {  
			            public void onClick(DialogInterface dialog, int which) {

			            }  
			    });  
			  
			    dialog.show();  
		    }
		});
    }  
	
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public boolean dispatchHoverEvent(MotionEvent event) {
		// On hover enter, as with touch exploration, the container describes itself as a count of
		// messages. Any other hover action clears the description, so child bubbles are described
		// on their own.
		if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
			setContentDescription("You have " + count + " messages in your live chat");
		}else{
			setContentDescription(null);
		}
		return super.dispatchHoverEvent(event);
	}
	
	/**
	 * Fills the three shared styles from branding keys. Agent bubbles are always left-aligned and
	 * visitor bubbles always right-aligned, while system alignment comes from branding compared
	 * case-insensitively with "left". Any unparseable color throws from Color.parseColor before
	 * the flag is set.
	 */
	private void readBrandingConf()
	{
		systemBubble.setBackgroundColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("system_message.background.color")));
		systemBubble.setAlpha(BrandingHandler.getEngagementBrandingFieldInt("system_message.background.alpha"));
		systemBubble.setBorderWidth(BrandingHandler.getEngagementBrandingFieldInt("system_message.border.width"));
		systemBubble.setBorderColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("system_message.border.color")));
		systemBubble.setBubbleWidth(BrandingHandler.getEngagementBrandingFieldFloat("system_message.size.width"));
		systemBubble.setFontColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("system_message.font.color")));
		systemBubble.setFontSize(BrandingHandler.getEngagementBrandingFieldInt("system_message.font.size"));
		systemBubble.setLeftAlignment(LEFT_ALIGNMENT.equalsIgnoreCase(BrandingHandler.getEngagementBrandingFieldStr("system_message.bubble_alignment")));
		
		agentBubble.setBackgroundColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.agent.background.color")));		
		agentBubble.setAlpha(BrandingHandler.getEngagementBrandingFieldInt("chat_bubbles.agent.background.alpha"));
		agentBubble.setBorderWidth(BrandingHandler.getEngagementBrandingFieldInt("chat_bubbles.agent.border.width"));
		agentBubble.setBorderColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.agent.border.color")));
		agentBubble.setBubbleWidth(BrandingHandler.getEngagementBrandingFieldFloat("chat_bubbles.agent.size.width"));
		agentBubble.setFontColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.agent.font.color")));
		agentBubble.setFontSize(BrandingHandler.getEngagementBrandingFieldInt("chat_bubbles.agent.font.size"));
		agentBubble.setLinkFontSize(BrandingHandler.getEngagementBrandingFieldInt("chat_bubbles.agent.links.font.size"));
		agentBubble.setLinkFontColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.agent.links.font.color")));
		agentBubble.setLinkBorderColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.agent.links.border.color")));
		agentBubble.setLinkBorderWidth(BrandingHandler.getEngagementBrandingFieldInt("chat_bubbles.agent.links.border.width"));
		agentBubble.setLinkBackgroundColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.agent.links.background.color")));
		agentBubble.setLeftAlignment(true);
		
		visitorBubble.setBackgroundColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.visitor.background.color")));
		visitorBubble.setAlpha(BrandingHandler.getEngagementBrandingFieldInt("chat_bubbles.visitor.background.alpha"));
		visitorBubble.setBorderWidth(BrandingHandler.getEngagementBrandingFieldInt("chat_bubbles.visitor.border.width"));
		visitorBubble.setBorderColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.visitor.border.color")));
		visitorBubble.setBubbleWidth(BrandingHandler.getEngagementBrandingFieldFloat("chat_bubbles.visitor.size.width"));
		visitorBubble.setFontColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.visitor.font.color")));
		visitorBubble.setFontSize(BrandingHandler.getEngagementBrandingFieldInt("chat_bubbles.visitor.font.size"));
		visitorBubble.setLinkFontSize(BrandingHandler.getEngagementBrandingFieldInt("chat_bubbles.visitor.links.font.size"));
		visitorBubble.setLinkFontColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.visitor.links.font.color")));
		visitorBubble.setLinkBorderColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.visitor.links.border.color")));
		visitorBubble.setLinkBorderWidth(BrandingHandler.getEngagementBrandingFieldInt("chat_bubbles.visitor.links.border.width"));
		visitorBubble.setLinkBackgroundColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.visitor.links.background.color")));
		visitorBubble.setLeftAlignment(false);
		
		isBrandingConfSet = true;
	}
	
	/**
	 * Maps the sender to a style: "System" gets the system style, the visitor constant gets the
	 * visitor style, and every other sender, including null, gets the agent style.
	 */
	private ChatBubbleConf getBubbleConf(final ChatEntry statement) {
		ChatBubbleConf bubbleConf = null;
		if ("System".equals(statement.getFrom()))
			bubbleConf = systemBubble;
		else if (ChatEntry.FROM_USER_MSG.equals(statement.getFrom()))
			bubbleConf = visitorBubble;
		else
			bubbleConf = agentBubble;
		
		return bubbleConf;
	}
	
}
