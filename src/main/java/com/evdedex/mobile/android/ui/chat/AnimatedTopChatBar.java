/*
 * Shows a bar at the top of the chat that holds either a logo or a short text notice, and swaps
 * between the two with slide animations. Each request from a caller queues an out step and then an
 * in step. nextAnimation runs these steps one at a time, guarded by currentlyAnimating. Every step
 * is posted to the view's thread, and the animation listeners clear the flag on end and pull the
 * next step, so steps chain without overlapping. A text notice queues a return to the logo after
 * three seconds unless it has been replaced by then.
 */
package com.evdedex.mobile.android.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.resources.LPMobileResource;
import com.evdedex.mobile.android.service.chat.BrandingHandler;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.ui.PxDpConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;

public class AnimatedTopChatBar extends FrameLayout{

	/**
	 * One queued step: type is one of the TYPE_CONTENT_ constants, and text is set only for
	 * TYPE_CONTENT_IN.
	 */
	private static class AnimationRequest
	{
		int type; 
		String text;
		public AnimationRequest(int type)
		{
			this(type,null);
		}
		
		public AnimationRequest(int type, String text)
		{
			super();
			this.type = type;
			this.text = text;
		}
	}
	
	/**
	 * True from the start of a step until its animation ends; while it is true, nextAnimation
	 * leaves the queue alone.
	 */
	protected boolean currentlyAnimating;
	private Queue<AnimationRequest> animationPipeline = new LinkedList<AnimatedTopChatBar.AnimationRequest>();
	/**
	 * The view now shown, or null after it has slid out and before the next view is added.
	 */
	LinearLayout currentView;
	private PxDpConverter pxDp;
	private Context context;
	/**
	 * An empty string and -1 mark these values as not yet read from branding.
	 */
	private String textColor = "";
	private int textSize = -1;


	private final static int TYPE_CONTENT_OUT = 1;
	private final static int TYPE_CONTENT_IN = 2;
	private final static int TYPE_CONTENT_IN_LOGO = 3;
	
	private final static int ALERT_MAX_ONSCREEN_TIME = 3 * 1000; // In milliseconds
    private final static int ANIMATE_IN_DURATION = 500; // In milliseconds
    private final static int ANIMATE_UP_OFFSCREEN_DURATION = 500; // In milliseconds
    
    private GradientDrawable background;

	public AnimatedTopChatBar(Context _context, Activity _activity) {
		super(_context);
        pxDp = new PxDpConverter(_activity);
        this.context = _context;
        // The field initializers have just set these to empty and -1, so both values are read from
        // branding on construction.
        if(textColor.isEmpty() ) {
        	textColor = BrandingHandler.getEngagementBrandingFieldStr("branding_bar.notifications.font.color");
        }
        if(textSize == -1 ) {
        	textSize = BrandingHandler.getEngagementBrandingFieldInt("branding_bar.notifications.font.size");
        }
        // The logo is added at once with no animation, so the first out step has a view to move.
        addView(currentView = newLogoView());
        if(background== null) {
        	background = newTopBarBackground();
        }
        setBackgroundDrawable(background);
		
	}
	
	
	
	/**
	 * Loads lp_header.png from LPMobileResource's package on the classpath; an IOException on
	 * close is ignored and the decoded bitmap is returned either way.
	 */
	private Bitmap getLogoBitmap()
	{
		InputStream is = LPMobileResource.class
                .getResourceAsStream("lp_header.png");
		Bitmap ret = BitmapFactory.decodeStream(is);
		try {
			if (is != null)
				is.close();
		} catch (IOException e) {
		}
		return ret;
	}
	
	public synchronized void animateInText(String text)
	{
		// The out step must come first: its end handler hides and clears currentView, then starts
		// the in step.
		animationPipeline.add(new AnimationRequest(TYPE_CONTENT_OUT));
        animationPipeline.add(new AnimationRequest(TYPE_CONTENT_IN, text));
        nextAnimation();	
	}

	public synchronized void animateInLogo()
	{
        animationPipeline.add(new AnimationRequest(TYPE_CONTENT_OUT));
        animationPipeline.add(new AnimationRequest(TYPE_CONTENT_IN_LOGO));
        nextAnimation();
	}

	
	/**
	 * Starts the head of the queue only when no step is running; otherwise the running animation's
	 * end handler calls back here.
	 */
	private void nextAnimation()
	{
		if(currentlyAnimating)
			return;
		AnimationRequest task = animationPipeline.poll();
		if(task!=null)
			animate(task);
	}
	
	protected synchronized void animate(final AnimationRequest task) 
	{
		if(task==null)
			return;
		// Set before posting, so calls that arrive before the runnable runs are queued instead of
		// starting a second step.
		currentlyAnimating = true;
		
		switch (task.type)
		{
		case TYPE_CONTENT_OUT:
			post( new Runnable()
			{
	
				@Override
				public void run() {
					if(LPMobileLog.isDebug()) {
						LPMobileLog.d("task- animating content out "+currentView);
					}
					if(currentView!=null)
						currentView.startAnimation(sendCurrentViewOffscreen());
					
				}
			});
		 break;
			
		case TYPE_CONTENT_IN:
			post( new Runnable()
			{
	
				@Override
				public void run() {
					if(LPMobileLog.isDebug()) {
						LPMobileLog.d("task- animating content in "+task.text);
					}
					// The text view is created invisible, and the in animation's start handler
					// makes it visible, so it never shows at its final spot before sliding in.
					addView(currentView= newTextView(task.text));
					// Announce the new text to accessibility services
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						announceForAccessibility(task.text);
					}
					currentView.startAnimation(sendInNewView());
					// ref pins this exact view for the timer. If a later out step has already set
					// it GONE, the timer does nothing, so an old timer cannot pull the logo over a
					// newer notice.
					final View ref = currentView;
					
					// After ALERT_MAX_ONSCREEN_TIME (3000 ms), a notice that is still visible is
					// replaced by the logo through the queue.
					postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if(ref.getVisibility()==View.VISIBLE)
								{
								animateInLogo();
								}
						}
					},ALERT_MAX_ONSCREEN_TIME);
					
				}
			});
		 break;
		case TYPE_CONTENT_IN_LOGO:
			post( new Runnable()
			{
	
				@Override
				public void run() {
					if(LPMobileLog.isDebug()) {
						LPMobileLog.d("task- animating content in logo");
					}
					addView(currentView= newLogoView());
					currentView.startAnimation(sendInNewView());
				}
			});
		 break;
		// An unknown type clears the flag at once, since no animation will run to clear it.
		default:
			currentlyAnimating = false;
		 break;
		
		}
		
	}

	/**
	 * Without a branded logo, this puts localized "powered by" text beside the bundled header
	 * image; with one, it shows only that image, in both cases with 1 dp of top padding.
	 */
	protected LinearLayout newLogoView() 
	{
		LinearLayout inner = new LinearLayout(context);
		
		ImageView v = new ImageView(getContext());
    	Bitmap customLogoImage = BrandingHandler.getLogoImage();
    	if(customLogoImage == null) {
    		TextView poweredBy = new TextView(context);
    		poweredBy.setText(LocalizedStringsHandler.getStringMsg("ChatView.PoweredByNotificationStr")+" ");
    		// Color.parseColor throws IllegalArgumentException if the branded color string is not
    		// a valid color.
    		poweredBy.setTextColor( Color.parseColor(textColor));
    		poweredBy.setTypeface(BrandingHandler.getFont());
    		poweredBy.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
    		v.setImageBitmap(getLogoBitmap());
    		v.setContentDescription("Evdedex mobile");
    		inner.addView(poweredBy);
    	} else {
    		v.setImageBitmap(customLogoImage);
    	}
    	
    	pxDp.setPaddingDp(v, 0,1, 0, 0);
	
		inner.addView(v);
		inner.setGravity(Gravity.CENTER);
		return inner;
	}
	
	private LinearLayout newTextView(String text) 
	{
		LinearLayout inner = new LinearLayout(context);
		
		TextView t = new TextView(context);
        t.setText(text);
        t.setTypeface(MainChatWindow.getFont());
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
		t.setTextColor(Color.parseColor(textColor) );

		inner.addView(t);
		inner.setGravity(Gravity.CENTER);
		inner.setVisibility(View.INVISIBLE);
		return inner;
	}

	protected Animation sendInNewView() {
        // Slides in from the left by one screen width: on a display 1080 px wide, the view starts
        // at x = -1080 and moves to 0 over 500 ms.
        TranslateAnimation a = new TranslateAnimation(-pxDp.getDisplayMetrics().widthPixels, 0, 0, 0);        
        a.setAnimationListener(new Animation.AnimationListener() 
        {
            @Override
            public void onAnimationStart(Animation animation) 
            {
            	currentlyAnimating = true;
                // currentView is read when the animation starts, and at that point it is the view
                // that was just added.
                currentView.setVisibility(VISIBLE);
            }

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				 currentlyAnimating = false;
			     nextAnimation();
			}
        });
        a.setDuration(ANIMATE_IN_DURATION);
        a.setRepeatCount(0);
        // Fill before and after keep the view at the start offset until the animation begins and
        // at 0 after it ends.
        a.setFillBefore(true);
        a.setFillAfter(true);
        a.setFillEnabled(true);

        return a;
    }

    protected Animation sendCurrentViewOffscreen()
    {
        // Moves the view up by 100 pixels, not dp, and does not hold it there; the end handler
        // hides it instead.
        TranslateAnimation a = new TranslateAnimation(0, 0, 0, -100);
        a.setAnimationListener( new Animation.AnimationListener() 
        {
            @Override
            public void onAnimationStart(Animation animation) 
            {
            	currentlyAnimating = true;
            }

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// GONE marks the view as finished, which the text timer checks, and clearing
				// currentView leaves the slot free for the in step.
				currentView.setVisibility(GONE);
				currentView = null;
                currentlyAnimating = false;
                nextAnimation();

			}
        });

        a.setDuration(0);
        a.setRepeatCount(0);
        a.setDuration(ANIMATE_UP_OFFSCREEN_DURATION);
        a.setFillAfter(false);
        return a;
    }



	public GradientDrawable newTopBarBackground() {

		final String chatBGEdge = BrandingHandler.getEngagementBrandingFieldStr("branding_bar.background.gradient.edge");

		final String chatBGMiddle = BrandingHandler.getEngagementBrandingFieldStr("branding_bar.background.gradient.middle");

		final int chatBGAlpha = BrandingHandler.getEngagementBrandingFieldInt("branding_bar.background.alpha");

		GradientDrawable gradient = null;
		if(!chatBGEdge.isEmpty() && !chatBGMiddle.isEmpty()) {
			int edgeColor = Color.parseColor(chatBGEdge); 
			int middleColor = Color.parseColor(chatBGMiddle);
			// The four stops edge, middle, middle, edge are spaced evenly from left to right, so
			// the middle color fills the central third and fades to the edge color at both sides.
			int[] colors = {edgeColor, middleColor, middleColor, edgeColor};
			gradient = new GradientDrawable(Orientation.LEFT_RIGHT, colors);
			
		} else {
			 // If either gradient color is missing, a solid fill from
			 // branding_bar.background.color is used instead.
			 gradient = new GradientDrawable();
			 gradient.setColor( Color.parseColor( BrandingHandler.getEngagementBrandingFieldStr("branding_bar.background.color"))  );
		}
		// -1 means no alpha is set; any other value goes to setAlpha, which takes 0 (clear) to 255
		// (opaque).
		if(chatBGAlpha != -1) {
			gradient.setAlpha(chatBGAlpha);
		}
		
		return gradient;
	}
}
