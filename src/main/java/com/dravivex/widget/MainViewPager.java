/*
 * Makes a pager that gives up drags which start over a nested ViewPager in its pages.
 */
package com.dravivex.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The main screen's pager. A pager inside one of its pages (the banner carousel) keeps the
 * horizontal drags that start on it; elsewhere a drag switches the main pages.
 */
public class MainViewPager extends ViewPager {

	public MainViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// Reporting a nested pager as always scrollable, whatever its dx or current page, keeps
		// this pager from taking the drag, even at that pager's first or last page.
		if (v != this && v instanceof ViewPager) {
			return true;
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
