/*
 * Turns dp lengths into whole pixels, and pixels back into dp, using one DisplayMetrics that is
 * fixed when the object is built. The padding and margin helpers apply these converted values to a
 * view or its layout params.
 */
package com.evdedex.mobile.android.ui;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * Converts between dp and px with the display density: px = dp * density.
 */
public class PxDpConverter
{
	private final DisplayMetrics displayMetrics;

	public PxDpConverter(Activity activity)
	{
		displayMetrics = new DisplayMetrics();
		// Reads the metrics of the activity's default display once, here; later changes to the
		// display are not picked up.
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	}

	public PxDpConverter(DisplayMetrics displayMetrics)
	{
		this.displayMetrics = displayMetrics;
	}

	public int dpToPx(float dp)
	{
		// Rounds to the nearest whole pixel: at density 1.5, 7 dp gives 10.5, which Math.round
		// makes 11.
		return Math.round(dp * displayMetrics.density);
	}

	public float pxToDp(float px)
	{
		// Does not round, so pxToDp(dpToPx(x)) can differ from x by up to half a pixel divided by
		// the density.
		return px / displayMetrics.density;
	}

	public DisplayMetrics getDisplayMetrics()
	{
		return displayMetrics;
	}

	public void setPaddingDp(View view, float left, float top, float right, float bottom)
	{
		view.setPadding(dpToPx(left), dpToPx(top), dpToPx(right), dpToPx(bottom));
	}

	public void setMarginsDp(ViewGroup.MarginLayoutParams params, float left, float top, float right, float bottom)
	{
		params.setMargins(dpToPx(left), dpToPx(top), dpToPx(right), dpToPx(bottom));
	}
}
