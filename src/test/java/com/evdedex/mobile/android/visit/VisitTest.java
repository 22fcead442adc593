/*
 * Shared helpers for the visit tests. They move Robolectric's main looper clock, record the host
 * delegate's callbacks as strings in told, and launch the host activity, waiting for a launched
 * visit. They also find the chat tab among the views that Robolectric's window manager shadow
 * holds. tabShown counts the tab as shown only when the view's visibility and StateHandler's tab
 * state agree.
 */
package com.evdedex.mobile.android.visit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdedex.example.ExampleActivity;
import com.evdedex.mobile.android.SdkTest;
import com.evdedex.mobile.android.service.LPMobileDelegateBase;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the visit-side tests: the host app starts the SDK, the tests look at the floating chat
 * tab and at what a host delegate is told.
 */
public abstract class VisitTest extends SdkTest
{
	/** What the host delegate was told, in order: "enabled true", "enabled true acme sales", "show", "hide", "event <name>". */
	protected final List<String> told = new CopyOnWriteArrayList<String>();

	/** Lets the given time pass on the main looper's clock at once (delayed posts due by then run). */
	protected void passTime(int seconds)
	{
		// idleFor moves the paused looper's clock by the span and runs the posted tasks that fall
		// due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Sets a host delegate that records its calls into told. */
	protected void recordDelegate()
	{
		// Replaces any delegate set before; the recorded strings take the forms listed on told,
		// which tests compare against.
		ChatServiceFactory.getInstance().setDelegateAPI(new LPMobileDelegateBase()
		{
			@Override
			public void onEnabledChanged(boolean enabled)
			{
				told.add("enabled " + enabled);
			}

			@Override
			public void onEnabledChanged(boolean enabled, String account, String skill)
			{
				told.add("enabled " + enabled + " " + account + " " + skill);
			}

			@Override
			public void onShowChatButton()
			{
				told.add("show");
			}

			@Override
			public void onHideChatButton()
			{
				told.add("hide");
			}

			@Override
			public void onEvent(String name, Map<String, Object> attributes)
			{
				told.add("event " + name);
			}
		});
	}

	/** The host's main activity starts (it calls EvdeDex.init); returns when the visit is launched and the tab shows. */
	protected ExampleActivity launchWithTab() throws Exception
	{
		ExampleActivity main = host.launch(ExampleActivity.class).get();
		// The activity's launch alone does not mean the visit answer has arrived, so this polls
		// until the life cycle and the tab both report it.
		waitFor("the visit and the chat tab", () -> StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_LAUNCHED && tabShown());
		return main;
	}

	/** The floating chat tab as the user sees it (the SDK's overlay window), or null before it exists. */
	protected View tab()
	{
		WindowManager wm = (WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE);
		// The first RelativeLayout among the added window views is taken as the tab; a
		// RelativeLayout window added earlier would be returned instead.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
			if (v instanceof RelativeLayout)
				return v;
		return null;
	}

	/** The text on the tab. */
	protected String tabText()
	{
		// Assumes the tab's first child is a ViewGroup whose first child is the TextView; before
		// the tab exists, tab() is null and this throws NullPointerException.
		return ((TextView) ((ViewGroup) ((ViewGroup) tab()).getChildAt(0)).getChildAt(0)).getText().toString();
	}

	protected boolean tabShown()
	{
		View tab = tab();
		// A tab that exists but is not VISIBLE, or a TabState other than ON, counts as not shown.
		return tab != null && tab.getVisibility() == View.VISIBLE && StateHandler.getTabState() == StateHandler.TabState.ON;
	}
}
