/*
 * Draws a bar one page-width wide, placed by the pager's page and scroll offset, which are fed in
 * through the page-change callbacks. The fade is a self-reposting Runnable that lowers the paint
 * alpha by mFadeBy each frame until it reaches 0. Scrolling or a new page makes the bar opaque
 * again and schedules a new fade. setViewPager must be called before anything is drawn. Page
 * events are passed on to any listener set here.
 */
package com.dravivex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.dravivex.aside.R;

/**
 * A line under the current page's share of the width, following the pager as it scrolls. With
 * fades on, the line fades out fadeDelay ms after the pager stops, over fadeLength ms.
 */
public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {

	/**
	 * Time between fade steps, in milliseconds.
	 */
	private static final int FADE_FRAME_MS = 30;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mFades;
	private int mFadeDelay;
	private int mFadeBy;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mScrollState;
	private int mCurrentPage;
	private float mPositionOffset;

	private final Runnable mFadeRunnable = new Runnable() {
		@Override
		public void run() {
			// Stops a step that was already posted when fades have been turned off since.
			if (!mFades) {
				return;
			}
			int alpha = Math.max(mPaint.getAlpha() - mFadeBy, 0);
			mPaint.setAlpha(alpha);
			invalidate();
			if (alpha > 0) {
				postDelayed(this, FADE_FRAME_MS);
			}
		}
	};

	public UnderlinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = getResources();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UnderlinePageIndicator);
		mFadeDelay = a.getInteger(R.styleable.UnderlinePageIndicator_fadeDelay,
				res.getInteger(R.integer.default_underline_indicator_fade_delay));
		int fadeLength = a.getInteger(R.styleable.UnderlinePageIndicator_fadeLength,
				res.getInteger(R.integer.default_underline_indicator_fade_length));
		// Worked example for fadeLength 400: 400/30 = 13 steps, so mFadeBy = 255/13 = 19, and
		// alpha reaches 0 on the fourteenth step. Anything under 30 ms gives one step of 255.
		mFadeBy = 0xFF / Math.max(fadeLength / FADE_FRAME_MS, 1);
		setSelectedColor(a.getColor(R.styleable.UnderlinePageIndicator_selectedColor,
				res.getColor(R.color.default_underline_indicator_selected_color)));
		setFades(a.getBoolean(R.styleable.UnderlinePageIndicator_fades,
				res.getBoolean(R.bool.default_underline_indicator_fades)));
		a.recycle();
	}

	public void setFades(boolean fades) {
		// Nothing happens when the value does not change, so a fade in progress is not restarted.
		if (fades != mFades) {
			mFades = fades;
			removeCallbacks(mFadeRunnable);
			if (fades) {
				postDelayed(mFadeRunnable, mFadeDelay);
			} else {
				mPaint.setAlpha(0xFF);
				invalidate();
			}
		}
	}

	public void setSelectedColor(int selectedColor) {
		// setColor also sets the alpha, so a fade in progress starts again from opaque.
		mPaint.setColor(selectedColor);
		invalidate();
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		// This takes the pager's only listener slot, which is why other listeners must go through
		// setOnPageChangeListener.
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = viewPager.getCurrentItem();
		invalidate();
	}

	/**
	 * The indicator is the pager's listener, so page events go on to this one.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return;
		}
		int count = mViewPager.getAdapter().getCount();
		if (count == 0) {
			return;
		}
		float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
		// Worked example for a 300-pixel width, no padding and 3 pages: pageWidth is 100, and page
		// 1 with offset 0.5 puts the bar at 150 to 250.
		float left = getPaddingLeft() + pageWidth * (mCurrentPage + mPositionOffset);
		canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), mPaint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mCurrentPage = position;
		mPositionOffset = positionOffset;
		if (mFades) {
			// A nonzero pixel offset means the pager is between pages, so the bar is shown opaque
			// and any fade is cancelled.
			if (positionOffsetPixels > 0) {
				removeCallbacks(mFadeRunnable);
				mPaint.setAlpha(0xFF);
			} else if (mScrollState != ViewPager.SCROLL_STATE_DRAGGING) {
				removeCallbacks(mFadeRunnable);
				postDelayed(mFadeRunnable, mFadeDelay);
			}
		}
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// While the pager scrolls, onPageScrolled already moves the bar, so here only a selection
		// made while idle moves it.
		if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			mCurrentPage = position;
			mPositionOffset = 0;
			invalidate();
			if (mFades) {
				removeCallbacks(mFadeRunnable);
				mPaint.setAlpha(0xFF);
				postDelayed(mFadeRunnable, mFadeDelay);
			}
		}
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Saved for onPageScrolled and onPageSelected, which act differently while dragging or
		// idle.
		mScrollState = state;
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
