/*
 * Opens a chat, hides it with view 4, then has server send two agent lines. It checks that a
 * CircleBadgeCounter appears with a shown parent, that EvdeDex counts two unread lines, and that
 * the badge draws the text "2". The badge is looked up among the root views of all windows, since
 * it is not found through the chat activity.
 */
package com.evdedex.mobile.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;
import com.evdedex.mobile.android.ui.chat.CircleBadgeCounter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Job: while the chat is hidden, the chat tab's badge shows the count of unread agent lines. */
public class UnreadBadgeTest extends ScreenTest
{
	@Test
	public void badgeCounts() throws Exception
	{
		ChatMainActivity screen = openChat();
		server.survey("prechat", new JSONObject());
		server.join();
		waitFor("the chat window", () -> screen.findViewById(4) != null);
		screen.findViewById(4).performClick();
		// Hiding destroys the chat activity; the wait ends only once it is destroyed.
		waitFor("the chat to hide", () -> screen.isDestroyed());

		server.say("Are you there?");
		server.say("I can wait.");
		waitFor("the badge", () -> badge() != null && ((View) badge().getParent()).isShown()
				&& StateHandler.getTabState() == StateHandler.TabState.ON);
		assertEquals(2, EvdeDex.getUnreadAgentMsgCounter());
		// Drawing onto an off-screen canvas lets the Robolectric shadow record the drawn text, and
		// the first text event is the count.
		Canvas canvas = new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
		badge().draw(canvas);
		assertEquals("2", shadowOf(canvas).getDrawnTextEvent(0).text);
	}

	/** The badge among the app's windows, or null. */
	private static View badge() throws Exception
	{
		// WindowManagerGlobal and its mViews field are hidden framework members, reached through
		// ReflectionHelpers. The first root whose first child is a CircleBadgeCounter is returned.
		Object windows = ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance");
		for (View root : ReflectionHelpers.<List<View>>getField(windows, "mViews"))
			if (root instanceof ViewGroup && ((ViewGroup) root).getChildAt(0) instanceof CircleBadgeCounter)
				return ((ViewGroup) root).getChildAt(0);
		return null;
	}
}
