/*
 * Static helpers with no state. Each background call returns a new drawable, the toast helper also
 * logs, and the two validators trim their input, match it against a pattern and return false for
 * null.
 */
package com.evdedex.mobile.android.ui.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Patterns;
import android.widget.Toast;

import com.evdedex.mobile.android.LPMobileLog;

/**
 * Backgrounds, the validation message and the answer checks shared by the chat screens.
 */
public class UIHelper
{
	// Corner radius of the rounded fills, in px like the other fixed radii of these screens.
	private static final float CORNER_RADIUS = 12f;

	/**
	 * The translucent backdrop of the chat, survey and loading screens. The host app shows through
	 * it, and the WRAP_CONTENT cards sit on it. A new drawable per call, so no two views share one.
	 */
	public static GradientDrawable getChatBackground()
	{
		// A two-colour gradient from top to bottom.
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { 0xD9263238, 0xD937474F });
	}

	/**
	 * A rounded fill of the given colour.
	 */
	public static Drawable getGradientBackground(int color)
	{
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		// The radius is set in raw px and not scaled by density.
		drawable.setCornerRadius(CORNER_RADIUS);
		return drawable;
	}

	/**
	 * Shows msg as a Toast. duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1); category
	 * names the screen for the log.
	 */
	public static void showValidationErrorMsg(Context context, String msg, String category, int duration)
	{
		LPMobileLog.i("<UIHelper> " + category + " message: " + msg);
		Toast.makeText(context, msg, duration).show();
	}

	public static boolean validateEmailAddress(String email)
	{
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	/**
	 * Digits, with an optional sign and decimal part: "42", "-7", "3.5".
	 */
	public static boolean validateNumeric(String value)
	{
		// A comma also works as the separator, so "3,5" passes. "3." and ".5" fail because digits
		// are required on both sides of the separator, and a lone "+" fails too.
		return value != null && value.trim().matches("[-+]?\\d+([.,]\\d+)?");
	}
}
