/*
 * Draws a button label rotated to read from bottom to top, over a tinted rounded background and a
 * faint ring. The constructor and updateView both read the label, colors, font size and typeface
 * from the app and branding settings, then truncate and measure the label. They store the
 * resulting box size in public static fields that every instance shares. onMeasure reports the
 * rotated footprint, and onDraw rotates the canvas before drawing both shapes and the text into
 * that box.
 */
package com.evdedex.mobile.android.ui.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.evdedex.mobile.android.service.chat.BrandingHandler;
import com.evdedex.mobile.android.service.visit.VisitService;
import com.evdedex.mobile.android.ui.PxDpConverter;

/**
 * The TabTextView displays a text (for the menu button etc.) represented by a shape drawable.
 *
 */
public class VerticalTabTextView extends TextView
{
    /**
     * Each constructor and updateView call overwrites this with the measured text width plus 30dp
     * of padding, so the last instance built or updated sets it for all instances.
     */
    public static int VERTICAL_TEXT_WIDTH = 240;
    public static int VERTICAL_TEXT_HEIGHT = 70;
    public static int VERTICAL_CIRCLE_BADGE_HEIGHT = 0;
    
    /**
     * Index 0 is the tinted background and index 1 is a 5px ring drawn over it. Both have 18px
     * radii on the top corners of the unrotated box and square bottom corners.
     */
    private ShapeDrawable[] mDrawables;
	private String tabText;
	private TextPaint paint;
	private int tabTextWidth;
	private int textPadding;
	private int textColor;
	private PxDpConverter pxDp;

	/**
	 * A TabTextView - a view that displays a text (for the menu button etc.) represented by a shape drawable.
	 * @param context is the context.
	 */
	public VerticalTabTextView(Context context) 
	{
		super(context, null);
		final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		pxDp = new PxDpConverter(displayMetrics);
		
		tabText = VisitService.getAppSettings().getButtonText();
		// A label longer than 30 characters keeps its first 30 and gains "...", which bounds the
		// measured width for a given font.
		if(tabText.length() > 30){
			tabText = tabText.substring(0, 30) + "...";
		}
		final int bgColor = Color.parseColor("#"+VisitService.getAppSettings().getButtonTint());
		textColor = Color.parseColor("#"+VisitService.getAppSettings().getButtonTextColor());

		paint = getPaint();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(pxDp.dpToPx(BrandingHandler.getEngagementBrandingFieldInt("visit.control_button.font.size")));
		paint.setTypeface(BrandingHandler.getFont());
		
		tabTextWidth = Math.round(paint.measureText(tabText));
		
		textPadding = pxDp.dpToPx(30f);
		
		// For example, at 2px per dp a 100px-wide label gives 100 + 60 = 160px.
		VERTICAL_TEXT_WIDTH = tabTextWidth + textPadding;
		VERTICAL_TEXT_HEIGHT = pxDp.dpToPx(35f);
		
	    setFocusable(true);
	    float[] roundedRect = new float[] { 18, 18, 18, 18, 0, 0, 0, 0 };
	    RectF inset = new RectF(5, 5, 5, 5);
	    float[] insetRoundedRect = new float[] { 18, 18, 18, 18, 0, 0, 0, 0 };


	    mDrawables = new ShapeDrawable[2];
	        
        mDrawables[0] = new ShapeDrawable(new RoundRectShape(roundedRect,null,null));
        mDrawables[0].getPaint().setColor(bgColor);
        mDrawables[0].getPaint().setAlpha(168);
        mDrawables[1] = new ShapeDrawable(new RoundRectShape(roundedRect,inset,insetRoundedRect));
        mDrawables[1].setAlpha(48);

	  }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
      // The specs are passed swapped and the results swapped back, so the view measures as
      // horizontal text would but takes the rotated footprint.
      super.onMeasure(heightMeasureSpec, widthMeasureSpec);

		this.setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		final int x = 0;
		final int y = VERTICAL_CIRCLE_BADGE_HEIGHT;
		final int width = VERTICAL_TEXT_WIDTH;
		final int height = VERTICAL_TEXT_HEIGHT;
		
		// Moving the origin to the bottom-left corner and rotating by -90 degrees makes x run
		// upward, so the box's width lies along the view's height.
		canvas.translate(0, getHeight());
		canvas.rotate(-90);

        mDrawables[0].setBounds(x,y,x + width,y + height);
        mDrawables[0].draw(canvas);
        mDrawables[1].setBounds(x,y,x + width,y + height + pxDp.dpToPx(2f));
        mDrawables[1].draw(canvas);
        
        
		paint.setColor(textColor);
		// With center alignment x is the text's center, at half its width plus 15dp, which is half
		// the padding. In the example above that is 50 + 30 = 80, the middle of the 160px box. The
		// baseline sits 9dp inside the box's far edge.
		canvas.drawText(tabText, x + tabTextWidth/2 + pxDp.dpToPx(15f), y + height - pxDp.dpToPx(9f), paint);
		
		// getPaint returns the same TextPaint stored in the paint field, so this resets its color.
		// That is why textColor has to be applied again before drawText on every pass.
		final TextPaint textPaint = getPaint();
		textPaint.setColor(getCurrentTextColor());
		textPaint.drawableState = getDrawableState();

		canvas.save();
		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
		this.getLayout().draw(canvas);
		canvas.restore();
	}

	@Override
	public CharSequence getText()
	{
		return tabText;
	}
	
	/**
	 * Reapplies the current settings to the existing drawables: colors, alpha, label and box size
	 * change, but the shapes built in the constructor stay.
	 */
	public void updateView(){
		tabText = VisitService.getAppSettings().getButtonText();
		if(tabText.length() > 30){
			tabText = tabText.substring(0, 30) + "...";
		}
		final int bgColor = Color.parseColor("#"+VisitService.getAppSettings().getButtonTint());
		textColor = Color.parseColor("#"+VisitService.getAppSettings().getButtonTextColor());

		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(pxDp.dpToPx(BrandingHandler.getEngagementBrandingFieldInt("visit.control_button.font.size")));
		paint.setTypeface(BrandingHandler.getFont());
		
		tabTextWidth = Math.round(paint.measureText(tabText));
		
		textPadding = pxDp.dpToPx(30f);
		
		VERTICAL_TEXT_WIDTH = tabTextWidth + textPadding;
		VERTICAL_TEXT_HEIGHT = pxDp.dpToPx(35f);
		
	    setFocusable(true);

        mDrawables[0].getPaint().setColor(bgColor);
        mDrawables[0].getPaint().setAlpha(168);
        mDrawables[1].setAlpha(48);
	}
}
