/*
 * Draws a filled circle sized to the smaller half of the view, with the unread count centred on
 * it. It holds no count of its own, so a new count appears only after something makes the view
 * redraw.
 */
package com.evdedex.mobile.android.ui.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import com.evdedex.mobile.android.service.StateHandler;

/**
 * The badge on the chat tab: a circle with the number of unread agent messages. The number is read
 * from StateHandler each time the badge is drawn.
 */
public class CircleBadgeCounter extends View
{
	// in px; the tab's window places the badge by it
	public static final int RADIUS = 20;

	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleBadgeCounter(Context context)
	{
		super(context);
		circlePaint.setColor(0xFFE53935);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// The text size equals RADIUS, so the digits are sized in px like the radius.
		textPaint.setTextSize(RADIUS);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The circle fits the smaller dimension: a 40x30 px view gets centre (20, 15) and radius
		// 15.
		canvas.drawCircle(cx, cy, Math.min(cx, cy), circlePaint);
		// Read at draw time, so the badge always shows the counter's value as of the last redraw.
		String count = String.valueOf(StateHandler.getAgentUnreadMsgCounter());
		// centres the digits vertically on the circle's middle
		float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
		canvas.drawText(count, cx, baseline, textPaint);
	}
}
