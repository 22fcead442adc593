/*
 * Page indicator bound to a ViewPager, kept in sync through page-change callbacks.
 */
package com.evdedex.mobile.android.ui.chat.survey;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);
    void setCurrentItem(int item);
    void notifyDataSetChanged();
}
