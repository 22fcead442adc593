/*
 * Opens a chat with an empty pre-chat survey, has the agent say one long line and the visitor
 * answer, then reads colours, sizes and positions straight off the rendered views to check the
 * default branding. Text views are found by their text. bubble() walks up from a text to the first
 * ancestor with a GradientDrawable background, and assertColors reads that fill. The keyboard
 * check shrinks the shadow display, makes the window root handle a resize, and compares the height
 * of the last child of the message list's scroller before, during and after.
 */
package com.evdedex.mobile.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job: the chat window with the shipped default branding (bars, bubbles, fonts, colours); every
 * line of a message shows; the keyboard shrinks the message area.
 */
public class ChatWindowTest extends ScreenTest
{
	/**
	 * Long enough to wrap over many lines, and it contains a web address, so the bubble also gets
	 * a link box.
	 */
	static final String LINE = "Open www.example.com and tell me what the page shows once it has loaded, whether the order"
			+ " number is at the top, whether the delivery date is right, whether the address is complete and whether"
			+ " the total matches the amount that was charged to your card last week.";

	@Test
	public void defaultBranding() throws Exception
	{
		openChat();
		server.survey("prechat", new JSONObject());
		server.join();
		server.say(LINE);
		View window = chat().getWindow().getDecorView();
		waitFor("the agent's line", () -> text(window, "Agent: Open ") != null);
		((EditText) chat().findViewById(5)).setText("Thanks");
		chat().findViewById(6).performClick();
		waitFor("the visitor's line", () -> find(window, "Thanks") != null);

		// Child 1 of the Powered-by text's parent is the logo image.
		View logo = ((ViewGroup) text(window, "Powered by ").getParent()).getChildAt(1);
		assertNotNull(((ImageView) logo).getDrawable());
		assertColors(text(window, "Hide chat"), 0xFFFFFFFF, ((View) text(window, "Hide chat").getParent()), 0xFF546E7A);
		TextView send = text(window, "Send");
		assertColors(send, 0xFFFFFFFF, send, 0xFF1E88E5);
		// Dividing the pixel size by scaledDensity gives sp, and 16 sp is expected.
		assertEquals(16f, send.getTextSize() / send.getResources().getDisplayMetrics().scaledDensity, 0.01f);
		assertEquals(0xFF78909C, ((EditText) chat().findViewById(5)).getHintTextColors().getDefaultColor());
		assertColors(text(window, "Agent: Open "), 0xFF212121, bubble(text(window, "Agent: Open ")), 0xFFFFFFFF);
		assertColors(text(window, "Thanks"), 0xFFFFFFFF, bubble(text(window, "Thanks")), 0xFF1E88E5);
		// The visitor's bubble starts further right than the agent's, so the two sides are laid
		// out apart.
		assertTrue(bubble(text(window, "Thanks")).getLeft() > bubble(text(window, "Agent: Open ")).getLeft());
		// The Hi line has its own text and fill colours; the fill's alpha is F0, not fully opaque.
		assertColors(text(window, "Hi"), 0xFF4E342E, bubble(text(window, "Hi")), 0xF0FFF8E1);

		// the text beside a link box gets the bubble's full width, not the link box's
		View box = bubble(text(window, "Agent: Open "));
		View frame = (View) box.getParent();
		// The width the frame offers inside its padding: for example, a 1000 px frame with 20 px
		// padding on each side needs a 960 px box.
		assertEquals(frame.getWidth() - frame.getPaddingLeft() - frame.getPaddingRight(), box.getWidth());

		View spacer = spacer();
		// For example, with a 500 px spacer, a 200 px keyboard leaves 300 px, and closing the
		// keyboard gives back 500 px.
		int before = spacer.getHeight();
		keyboard(200);
		assertEquals(before - 200, spacer().getHeight());
		keyboard(0);
		assertEquals(before, spacer().getHeight());
	}

	private TextView text(View root, String text)
	{
		return (TextView) find(root, text);
	}

	/** The box around a bubble's text (or around its column of text and link boxes). */
	private static View bubble(View text)
	{
		View v = text;
		// The text view itself is returned if its own background is a GradientDrawable.
		while (!(v.getBackground() instanceof GradientDrawable))
			v = (View) v.getParent();
		return v;
	}

	private static void assertColors(TextView text, int textColor, View box, int boxColor)
	{
		assertEquals(textColor, text.getCurrentTextColor());
		// Plain colour backgrounds and gradient bubbles both come down to one fill colour; any
		// other background type fails the cast.
		int fill = box.getBackground() instanceof ColorDrawable ? ((ColorDrawable) box.getBackground()).getColor()
				: ((GradientDrawable) box.getBackground()).getColor().getDefaultColor();
		assertEquals(boxColor, fill);
	}

	/** The blank space under the last bubble. */
	private View spacer()
	{
		// The first child of the view with id 3 is taken as the scrolling list, and its last child
		// is the spacer.
		ViewGroup scroller = (ViewGroup) ((ViewGroup) chat().findViewById(3)).getChildAt(0);
		return scroller.getChildAt(scroller.getChildCount() - 1);
	}

	/** A soft keyboard of the height (px) opens (0: closes); the window's visible frame shrinks. */
	private void keyboard(int height) throws Exception
	{
		Display display = chat().getWindowManager().getDefaultDisplay();
		// Makes the display shorter than the window by the keyboard's height; a height of 0
		// restores the full height.
		shadowOf(display).setHeight(chat().getWindow().getDecorView().getHeight() - height);
		// getViewRootImpl is not public, so it is reached by reflection; the resize is then
		// dispatched through that root's shadow.
		Object root = ReflectionHelpers.callInstanceMethod(chat().getWindow().getDecorView(), "getViewRootImpl");
		((ShadowViewRootImpl) Shadow.extract(root)).callDispatchResized();
		chat().getWindow().getDecorView().requestLayout();
		// host.run(100) lets the layout pass run before any heights are read.
		host.run(100);
	}
}
