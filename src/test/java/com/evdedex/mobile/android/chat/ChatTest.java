/*
 * Helpers shared by the chat tests, built on SdkTest's host and server. launchHost, openChat,
 * joinChat and startChat move the visit forward and wait. chat, fragment, shows, text, overlay,
 * dialog, alert and notified look at what is on screen without waiting and return null or false
 * when nothing matches, so waitFor conditions can poll them. screen calls chat() without a check
 * and needs an open chat screen.
 */
package com.evdedex.mobile.android.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdedex.example.ExampleActivity;
import com.evdedex.mobile.android.SdkTest;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.StateHandler.ChatLifeCycle;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;

import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/**
 * Base of the chat tests: the example host with a launched visit, a chat opened from its button,
 * and what the visitor sees (chat screen, dialogs, notifications, the SDK's overlay windows).
 */
public abstract class ChatTest extends SdkTest
{
	/**
	 * Set by launchHost; openChat and the tests find the host's button through it.
	 */
	protected ExampleActivity main;

	/** Launches the host app; waits for its visit and the chat tab. */
	protected void launchHost() throws Exception
	{
		// The server's skill and the online state are set before the launch, which starts the
		// visit.
		server.setSkill("default", "general", true);
		host.setOnline(true);
		main = host.launch(ExampleActivity.class).get();
		waitFor("the visit and the chat tab", () -> StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_LAUNCHED
				&& StateHandler.getTabState() == StateHandler.TabState.ON);
	}

	/** The visitor taps the host's chat button; waits for the chat screen and a new event stream. */
	protected ChatMainActivity openChat() throws Exception
	{
		// Records the current engagement and stream count before the tap, so the wait sees a new
		// chat and not what a previous chat left behind.
		String before = server.engagementId();
		int streams = server.received("capabilities").size();
		((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).performClick();
		waitFor("the chat screen and a new engagement", () -> chat() != null && server.engagementId() != null
				&& !server.engagementId().equals(before) && server.received("capabilities").size() > streams);
		return chat();
	}

	/** Launches the host, opens a chat without a pre-chat survey and lets an agent join. */
	protected ChatMainActivity startChat() throws Exception
	{
		launchHost();
		openChat();
		return joinChat();
	}

	/** The server sends no pre-chat survey and an agent joins the open chat. */
	protected ChatMainActivity joinChat() throws Exception
	{
		// An empty prechat means no survey, then the agent joins.
		server.survey("prechat", new JSONObject());
		server.join();
		waitFor("the chat window", () -> StateHandler.getChatLifecycle() == ChatLifeCycle.IN_CHAT && chat().findViewById(5) != null);
		return chat();
	}

	/** The chat screen, if one is open. */
	protected ChatMainActivity chat()
	{
		ChatMainActivity c = host.activity(ChatMainActivity.class);
		// A finishing activity counts as closed, so waits for "closed" end as soon as finish() is
		// called.
		return c == null || c.isFinishing() ? null : c;
	}

	/** The whole chat screen. */
	protected View screen()
	{
		return chat().getWindow().getDecorView();
	}

	/** The fragment shown in the chat screen under the tag, or null. */
	protected Fragment fragment(String tag)
	{
		return chat() == null ? null : chat().getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Whether a shown text view under the view contains the text. */
	protected static boolean shows(View view, String text)
	{
		// Only shown views count, so hidden text does not match. The search is depth-first through
		// every descendant.
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && view.isShown())
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	/** The shown text view under the view with exactly the text, or null. */
	protected static TextView text(View view, String text)
	{
		// Unlike shows, the text must match exactly.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown())
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (text(((ViewGroup) view).getChildAt(i), text) != null)
					return text(((ViewGroup) view).getChildAt(i), text);
		return null;
	}

	/** The first view of the class in the SDK's overlay windows (chat tab, badge), or null. */
	protected <T extends View> T overlay(Class<T> cls)
	{
		// The overlay windows are the views added to the window manager, read through
		// Robolectric's shadow.
		ShadowWindowManagerImpl wm = Shadow.extract(host.app.getSystemService(Context.WINDOW_SERVICE));
		for (View v : wm.getViews())
		{
			T found = find(v, cls);
			if (found != null)
				return found;
		}
		return null;
	}

	private static <T extends View> T find(View view, Class<T> cls)
	{
		// isInstance also matches subclasses. The search is depth-first, and the first match wins.
		if (cls.isInstance(view))
			return cls.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (find(((ViewGroup) view).getChildAt(i), cls) != null)
					return find(((ViewGroup) view).getChildAt(i), cls);
		return null;
	}

	/** The alert dialog on screen, or null. */
	protected static AlertDialog dialog()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog is checked: an older one still showing is not seen, and a
		// dismissed one gives null.
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	/** The message of the alert dialog on screen, or null. */
	protected static String alert()
	{
		AlertDialog d = dialog();
		// With a dialog on screen but no message set, String.valueOf returns the text "null"
		// rather than null.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** Whether a notification with the title is posted. */
	protected boolean notified(String title)
	{
		for (Notification n : shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
				return true;
		return false;
	}

	/** Lets the given time pass on the main looper (animations, delayed posts). */
	protected static void elapse(long ms)
	{
		// Advances the main looper's clock so delayed posts run without any real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
