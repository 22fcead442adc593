/*
 * Shows a URL in a WebView under a branded custom action bar, with an optional secure form mode.
 * onCreate reads the URL and the mode from the arguments into fields, some of them static and so
 * shared with other classes. It also retains the instance, so the WebView and its container
 * outlive activity re-creation. onCreateView builds the page view once and afterwards only
 * re-parents it, while the client's page callbacks keep the title and a loading flag current. In
 * secure form mode a page-initiated navigation ends the form session and returns to the chat, and
 * the menu offers no browser or copy actions.
 */
package com.evdedex.mobile.android.ui.chat;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.BrandingHandler;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.service.visit.TabOverlayHandler;
import com.evdedex.mobile.android.service.visit.VisitService;
import com.evdedex.mobile.android.ui.ViewsIds;

/**
 * Webview implementation
 *
 */
public class WebViewFragment extends Fragment  {

    private static final int MENU_OPEN_IN_BROWSER_ID = Menu.FIRST;
    private static final int MENU_COPY_LINK_ID = Menu.FIRST + 1;
    private WebView mWebview;
    private TextView mActionbarTitle;   
    private String mLoadingUrl = null;
    private LinearLayout mContainerLayout;
    private ActionBar mActionbar;
    private LinearLayout mCustomActionBar;
    /**
     * True from onPageFinished until the next onPageStarted; used to choose the title when the
     * view is created again.
     */
    private boolean mLoadingFinished;
    /**
     * Static, so the activity and other classes can read the mode; each onCreate that has
     * arguments rewrites it.
     */
    public static boolean mIsSecureForm = false;	
    public static String mFormSessionId = null;
    private Activity mActivity;
    /**
     * Set once the form navigates; the home action reads it to choose between the exit dialog and
     * leaving directly.
     */
    public static boolean  mSecureFormSubmmitted = false;	
 
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLoadingUrl = getArguments().getString("load_url");
            // A missing "is_secure_form" argument reads as false.
            mIsSecureForm = getArguments().getBoolean("is_secure_form");
            if(mIsSecureForm){
        		// Reset for each new secure form, so an earlier form's submission does not skip
        		// the exit dialog for this one.
        		mSecureFormSubmmitted = false;
        		mFormSessionId = getArguments().getString("form_session_id");
            }
        }
        setHasOptionsMenu(true);
        // Keeps the fields across configuration changes, which is what lets onCreateView reuse
        // mContainerLayout and mWebview.
        setRetainInstance(true);
        StateHandler.setOverlayActivityUp(false);
        StateHandler.setWebViewUp(true);
        
        // handleTab is called only when the service has a tab overlay.
        final TabOverlayHandler tabOverlay = VisitService.getTabOverlayHandler();
        if(tabOverlay != null){
        	tabOverlay.handleTab();
        }


    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the client callbacks and the home action, which cast it to ChatMainActivity.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Runs on every view creation, because the title view belongs to the current activity's
        // action bar.
        buildActionBar();
        
        if (mContainerLayout == null)
        {
            mWebview = new WebView(getActivity());
            mWebview.setId(ViewsIds.CHAT_WEB_VIEW);
            mWebview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            EvdeDex.setChatEnabled();

            final WebSettings webSettings = mWebview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            mWebview.setWebViewClient(new WebViewClient() {
            	
            	// In secure form mode a navigation from the form page counts as submission: the
            	// URL and session id go to the activity and the chat view is restored. Returning
            	// false lets the WebView go on loading the URL itself.
            	@Override
                public boolean shouldOverrideUrlLoading (WebView view, String url){
            		if(mIsSecureForm){
            			mSecureFormSubmmitted = true;
                		((ChatMainActivity) mActivity).endSecureFormSessionSuccessfully(url, mFormSessionId);
                		((ChatMainActivity) mActivity).backToChatView();
            		}
            		
            		return false;
            	}
            	
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    mLoadingFinished = false;
                    if(mActionbarTitle != null){
                        // Shows a localized loading title until onPageFinished replaces it with
                        // the page title.
                        mActionbarTitle.setText(LocalizedStringsHandler.getStringMsg("ChatView.WebViewLoadingTitle"));
                    }

                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    mLoadingFinished = true;
                    if(mActionbarTitle != null){
                        mActionbarTitle.setText(mWebview.getTitle());
                    }
                }
            });

            // Loaded only on the first creation; later views reuse the WebView and the page it
            // already holds.
            mWebview.loadUrl(mLoadingUrl);

            mContainerLayout = new LinearLayout(getActivity());
            mContainerLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mContainerLayout.setLayoutParams(lp);
            mContainerLayout.addView(mWebview);
        } else {
        	// The retained layout may still be attached to the previous parent. Then it must be
        	// detached before it is returned, or adding it again throws IllegalStateException.
        	final ViewGroup parent = (ViewGroup) mContainerLayout.getParent();
            if(parent != null){
                parent.removeView(mContainerLayout);
            }
            // The new title view starts empty, so it is set from the page state tracked by the
            // callbacks. With no action bar there is no title view.
            if(mActionbarTitle != null){
                if(mLoadingFinished){
                    mActionbarTitle.setText(mWebview.getTitle());
                }else{
                    mActionbarTitle.setText(LocalizedStringsHandler.getStringMsg("ChatView.WebViewLoadingTitle"));
                }
            }

        }
        return mContainerLayout;
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// Secure forms get neither item, so their only action in the bar is home.
    	if(!mIsSecureForm){
    		menu.add(0, MENU_OPEN_IN_BROWSER_ID, 0, LocalizedStringsHandler.getStringMsg("ChatView.WebViewOpenInBrowser"));
    		menu.add(0, MENU_COPY_LINK_ID, 0, LocalizedStringsHandler.getStringMsg("ChatView.WebViewCopyLink"));
    	}
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void buildActionBar() {
        // Without an action bar nothing is built, and the page callbacks skip title updates while
        // mActionbarTitle is null.
        if(getActivity()!= null && getActivity().getActionBar() != null){
            mActionbar = getActivity().getActionBar();

            
            final int textSize = BrandingHandler.getEngagementBrandingFieldInt("webview.header_bar.font.size");
            final String textColor = BrandingHandler.getEngagementBrandingFieldStr("webview.header_bar.font.color");
            // Color.parseColor throws IllegalArgumentException if the branding value is not a
            // valid color string.
            final int bgColor = Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("webview.header_bar.background.color"));

            mActionbarTitle = new TextView(getActivity());
            mActionbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            mActionbarTitle.setTextColor(Color.parseColor(textColor));
            mActionbarTitle.setBackgroundColor(bgColor);
            mActionbarTitle.setGravity(Gravity.CENTER);
            mActionbarTitle.setId(ViewsIds.WEB_VIEW_BAR);
            mCustomActionBar = new LinearLayout(getActivity());
            mCustomActionBar.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            mCustomActionBar.setOrientation(LinearLayout.HORIZONTAL);
            mCustomActionBar.setGravity(Gravity.CENTER_HORIZONTAL);

            mCustomActionBar.addView(mActionbarTitle);

            mActionbar.setCustomView(mCustomActionBar);

            mActionbar.setBackgroundDrawable(UIHelper.getGradientBackground(bgColor));
            mActionbar.setHomeButtonEnabled(true);
            // Home-as-up delivers taps on the bar's home icon to onOptionsItemSelected as
            // android.R.id.home.
            mActionbar.setDisplayHomeAsUpEnabled(true);
            mActionbar.setDisplayShowCustomEnabled(true);
            mActionbar.setDisplayShowTitleEnabled(false);
            mActionbar.show();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case MENU_OPEN_IN_BROWSER_ID:
            	StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_WEB_ALERT);
            	// Passes the URL the WebView shows now, which differs from the loaded argument
            	// after any navigation.
            	ChatViewManager.showViewForState(mWebview.getUrl());
                return true;
            case MENU_COPY_LINK_ID:
                final ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip's label is the page title and its text is the current URL.
                final ClipData clip = ClipData.newPlainText(mWebview.getTitle(), mWebview.getUrl());
                clipboard.setPrimaryClip(clip);
                return true;
            case android.R.id.home:
            	// Leaving an unsubmitted secure form goes through the activity's dialog; otherwise
            	// the web view flag is cleared before going back to the chat.
            	if(mIsSecureForm && !mSecureFormSubmmitted){
            		((ChatMainActivity) mActivity).showSecureFormDialog();
            	}else{
                    StateHandler.setWebViewUp(false);
            		((ChatMainActivity) mActivity).backToChatView();
            	}
                return true;
       }

       // Items not handled above get the default handling.
       return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
        StateHandler.setWebViewUp(false);
        // The retained web view lives until the fragment itself is destroyed.
        if(mWebview != null){
            mWebview.destroy();
        }
    }
    
}
