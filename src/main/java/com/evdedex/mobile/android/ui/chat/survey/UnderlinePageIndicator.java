/*
 * Registers as a ViewPager's page-change listener and stores the current page and the scroll
 * fraction, redrawing on each change. onDraw divides the padded width by the adapter's page count
 * and paints one slot, offset by page plus fraction. setCurrentItem dereferences the pager, so
 * setViewPager must come first.
 */
package com.evdedex.mobile.android.ui.chat.survey;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * A bar under the survey pager: it is split into one slot per page and underlines the current
 * one, following the pager while it scrolls. Tagged "UnderlinePageIndicator" so the survey can
 * find it.
 */
public class UnderlinePageIndicator extends View implements PageIndicator {
    protected ViewPager mViewPager;
    protected int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    private int mCurrentPage;
    private float mPositionOffset;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public UnderlinePageIndicator(Context context) {
        super(context);
        setTag("UnderlinePageIndicator");
        mPaint.setColor(0xFF1E88E5);
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Setting the same pager again does nothing, which avoids registering the listener twice.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            // The old pager stops driving this indicator.
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        // The new pager must not be null; it is dereferenced here.
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
    }

    /**
     * Moves the pager; the pager then reports the page change back to this indicator.
     */
    @Override
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        // Also set here so the redraw does not wait for the pager's callback.
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page on the left of the scroll, and positionOffset runs from 0 to 1
        // toward the next page. Halfway from page 1 to page 2 gives 1 and 0.5.
        mCurrentPage = position;
        mPositionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // while scrolling, onPageScrolled already moves the line
        if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            mCurrentPage = position;
            mPositionOffset = 0;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Stored for onPageSelected, which moves the line only while the pager is idle.
        mScrollState = state;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PagerAdapter adapter = (mViewPager != null) ? mViewPager.getAdapter() : null;
        int count = (adapter != null) ? adapter.getCount() : 0;
        // Without a pager, without an adapter, or with an empty adapter, nothing is drawn.
        if (count == 0) {
            return;
        }
        int left = getPaddingLeft();
        float pageWidth = (getWidth() - left - getPaddingRight()) / (float) count;
        // A 300 px width with no padding and 3 pages gives slots of 100. Page 1 at offset 0.5
        // starts at 150, and the bar spans 150 to 250. The min keeps a stale page inside range:
        // page 5 with 3 pages draws in the last slot.
        float start = left + pageWidth * (Math.min(mCurrentPage, count - 1) + mPositionOffset);
        canvas.drawRect(start, getPaddingTop(), start + pageWidth, getHeight() - getPaddingBottom(), mPaint);
    }
}
