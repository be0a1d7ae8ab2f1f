/*
 * Makes every scroll the Scroller runs last the same fixed time. Both startScroll overloads swap
 * in mDuration for the caller's duration.
 */
package com.dravivex.widget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls all take mDuration ms, whatever duration the caller asks for. Set into
 * a ViewPager (its mScroller field) it fixes the speed of page switches.
 */
public class FixedSpeedScroller extends Scroller {

	/**
	 * Stays 250 ms until setmDuration changes it; a new value applies only to scrolls started
	 * after the change.
	 */
	private int mDuration = 250;

	public FixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	public void setmDuration(int time) {
		mDuration = time;
	}
}
