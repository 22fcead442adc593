/*
 * Builds a full-screen, branded loading view in code, with no layout XML. onCreate reads the
 * branding values into fields and hides the host's action bar. onCreateView then uses those fields
 * to style a bold title, a subtitle and an image that can spin, stacked vertically on a gradient
 * card centred in a full-screen container. Because the fragment lifecycle calls onCreate before
 * onCreateView, the -1 placeholders in the fields are replaced before any view reads them. Tapping
 * anywhere on the screen asks the host ChatMainActivity to close.
 */
package com.evdedex.mobile.android.ui.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.resources.LPMobileResource;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.BrandingHandler;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;

import java.io.IOException;
import java.io.InputStream;

/**
 * LoadingScreenFragment displays a branded loading screen inside
 * {@link ChatMainActivity} while a chat initializes.
 * Clicking the screen closes the chat activity.
 *
 */
public class LoadingScreenFragment extends Fragment {

	// loading screen params
	private int titleFontColor = -1;
	private int titleFontSize = -1;
	private int subFontColor = -1;
	private int subFontSize = -1;
	private int backgroundColor = -1;
	/**
	 * Becomes true only when the branding value "loading_screen.image.spin" is exactly 1; any
	 * other value leaves the image still.
	 */
	private boolean spin = false;
	
	public LoadingScreenFragment () {
	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Branding must be read here, before the view exists, because onCreateView styles every
        // child from these fields. Color.parseColor throws IllegalArgumentException for an
        // unparsable string, so a bad branding color makes fragment creation fail.
        readBrandingConf ();
        if (getActivity () != null && getActivity ().getActionBar () != null) {
            getActivity ().getActionBar ().hide ();
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Records in the shared StateHandler that an overlay is up as soon as the view is built.
		StateHandler.setOverlayActivityUp (true);

		LinearLayout loadingView = new LinearLayout (getActivity ());
        loadingView.setOrientation(LinearLayout.VERTICAL);
        
		// Create the loading screen header:
        TextView header = new TextView (getActivity ());
        header.setText(LocalizedStringsHandler.getStringMsg("LoadingScreen.LoadingLabel"));		
		header.setTypeface(BrandingHandler.getFont(), Typeface.BOLD);
		// The branding integer is read as scaled pixels, so a size of 18 also grows with the
		// user's font-scale setting.
		header.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleFontSize);
		header.setTextColor(titleFontColor);
		header.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// This is a raw pixel value, not dp, and all three children share it. The header has no
		// bottom padding so that it sits close to the subtitle.
		int padding = 25;
		header.setPadding(padding, padding, padding, 0);
		
		// Create the loading screen message:
		TextView msg = new TextView (getActivity ());
		msg.setText(LocalizedStringsHandler.getStringMsg("LoadingScreen.LoadingSubLabel"));
		msg.setTypeface(BrandingHandler.getFont());
		msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, subFontSize);
		msg.setTextColor (subFontColor);
		msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		msg.setPadding(padding, padding, padding, padding);
		
		// Create the loading screen image:
		ImageView image = new ImageView (getActivity ());
		image.setImageBitmap (getCustomLoadingImg ());
		
		if(spin) {
			// Pivots of 0.5 relative to the view's own width and height turn the image around its
			// centre. 1000 ms per 0 to 360 degree turn, with a linear interpolator, gives one
			// steady revolution per second, repeated without end.
			RotateAnimation rAnim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rAnim.setRepeatCount(Animation.INFINITE);
			rAnim.setInterpolator(new LinearInterpolator());
			rAnim.setDuration(1000);
			
			image.startAnimation(rAnim);
		}
		
		image.setPadding(padding, padding, padding, padding);
		
		// Create the loading screen layout:
		loadingView.addView (header);
		loadingView.addView (msg);
		loadingView.addView (image);
		
		// The gradient tinted with the branding background color covers only the inner card; the
		// full-screen wrapper gets the chat background further down.
		loadingView.setBackgroundDrawable(UIHelper.getGradientBackground(backgroundColor));
		
		// Wrap loading screen layout in container layout:
		LinearLayout wrapper1 = new LinearLayout(getActivity ());
	    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);    	
	    wrapper1.addView(loadingView, params1);
		
	    // Wrap loading screen layout in container layout:
		RelativeLayout wrapper2 = new RelativeLayout(getActivity ());
    	// The card's wrapper is wrap_content and centred in its parent, while wrapper2 matches the
    	// parent on both axes, so the card floats in the middle of the screen.
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	params.addRule(RelativeLayout.CENTER_IN_PARENT);
    	
	    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);    	
	    wrapper2.addView (wrapper1, params);
	    wrapper2.setLayoutParams (params2);
	    
	    // Add onclick event on screen to close the activity:
	    wrapper2.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(LPMobileLog.isDebug()) {
					LPMobileLog.d("<LoadingScreenFragment.onClick> End Chat activity");
				}
				((ChatMainActivity)getActivity ()).closeActivity();
			}
	    });
	    
	    // Set background for the loading screen:
		wrapper2.setBackgroundDrawable(UIHelper.getChatBackground());
		
		return wrapper2;
	}
	
	private void readBrandingConf() {  
		backgroundColor = Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("loading_screen.background.color"));
		
		titleFontColor = Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("loading_screen.title.font.color"));
		titleFontSize = BrandingHandler.getEngagementBrandingFieldInt("loading_screen.title.font.size");
		
		subFontColor = Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("loading_screen.subtitle.font.color"));
		subFontSize = BrandingHandler.getEngagementBrandingFieldInt("loading_screen.subtitle.font.size");
		
		spin = BrandingHandler.getEngagementBrandingFieldInt("loading_screen.image.spin") == 1;
	}
	
	/**
	 * Prefers the loading image supplied by branding and falls back to a bundled PNG, resolved
	 * relative to the package of LPMobileResource.
	 */
	private Bitmap getCustomLoadingImg() {
		Bitmap customLoadingImage = BrandingHandler.getLoadingImage();
		
		if (customLoadingImage == null) {
                // try-with-resources closes the stream, and an IOException from closing is
                // swallowed. BitmapFactory.decodeStream returns null for data it cannot decode, so
                // the ImageView may end up with no image.
                try (InputStream is = LPMobileResource.class.getResourceAsStream("LIOSpinningLoader@2x.png")) {
                    customLoadingImage = BitmapFactory.decodeStream(is);
                } catch (IOException ignored) {
                }
		}
		
		return customLoadingImage;
	}
}
