/*
 * Wraps a single content view in a FrameLayout whose background is one GradientDrawable, built
 * from a ChatBubbleConf when the object is constructed. Nothing changes the box after that.
 */
package com.evdedex.mobile.android.ui.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.evdedex.mobile.android.model.ChatBubbleConf;
import com.evdedex.mobile.android.ui.PxDpConverter;

/**
 * A rounded, bordered box around one view: a chat bubble, a link or a survey card. The fill is the
 * conf's background colour at the conf's alpha, the border its colour and width in dp. It takes
 * its parent's default layout (the full width of a bubble's frame or text column), so text beside
 * a link box is not squeezed to the link box's width.
 */
public class GrayBorder extends FrameLayout
{
	private static final float CORNER_RADIUS_DP = 8f;

	public GrayBorder(Context context, View content, PxDpConverter pxDp, ChatBubbleConf conf)
	{
		super(context);

		int bg = conf.getBackgroundColor();
		GradientDrawable box = new GradientDrawable();
		// The conf's alpha replaces whatever alpha the background colour carries; only its red,
		// green and blue parts are kept. With alpha 128, for example, the fill is about half
		// transparent.
		box.setColor(Color.argb(conf.getAlpha(), Color.red(bg), Color.green(bg), Color.blue(bg)));
		// 8 dp becomes 16 px at density 2.
		box.setCornerRadius(pxDp.dpToPx(CORNER_RADIUS_DP));
		// A border width of zero or less gets no stroke at all, rather than a zero-width one.
		if (conf.getBorderWidth() > 0) {
			box.setStroke(pxDp.dpToPx(conf.getBorderWidth()), conf.getBorderColor());
		}
		setBackgroundDrawable(box);
		addView(content);
	}
}
