/*
 * Watches every global layout pass of its view tree. It reports the visible window frame's height
 * to the listener only when that height differs from the last one reported. The watcher is
 * registered while the view is attached and removed on detach.
 */
package com.evdedex.mobile.android.ui.chat;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells its listener the height of the visible window frame (the window less
 * the status bar and, while it is open, the keyboard) each time that height changes. With
 * adjustResize the window shrinks when the keyboard opens and grows back when it closes.
 */
public class KeyboardAwareLinearLayout extends LinearLayout
{
	public interface OnKeyboardChangedHeightListener
	{
		void onKeyboardChangedHeight(int newHeightPx);
	}

	/**
	 * Package-private, so classes in this package set it directly. While it is null, height
	 * changes are still tracked but not reported.
	 */
	OnKeyboardChangedHeightListener listener;

	/**
	 * Starts at -1 so that the first positive height measured is always reported.
	 */
	private int lastVisibleHeight = -1;
	private final Rect visibleFrame = new Rect();

	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
	{
		@Override
		public void onGlobalLayout()
		{
			getWindowVisibleDisplayFrame(visibleFrame);
			int visibleHeight = visibleFrame.height();
			// A zero height, as before the window has a frame, is skipped. An unchanged height is
			// also skipped, so repeated layout passes do not call the listener again.
			if (visibleHeight > 0 && visibleHeight != lastVisibleHeight) {
				// Updated even when no listener is set, so a listener attached later hears only
				// the next change.
				lastVisibleHeight = visibleHeight;
				if (listener != null) {
					listener.onKeyboardChangedHeight(visibleHeight);
				}
			}
		}
	};

	public KeyboardAwareLinearLayout(Context context)
	{
		super(context);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Removed before the superclass detaches, while the view is still on the same tree whose
		// observer it was added to.
		getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		super.onDetachedFromWindow();
	}
}
