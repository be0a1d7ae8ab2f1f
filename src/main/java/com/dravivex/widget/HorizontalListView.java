/*
 * Lays out one child per adapter item, left to right with a gap of mDividerWidth between them. It
 * scrolls by shifting those children sideways rather than by laying them out again. All children
 * are built together on the first measure after resetViews, with no recycling. onLayout places
 * them and sets mMaxScrollX. Every touch goes to a GestureDetector, whose callbacks drag the row
 * through scrollToX, fling it through mScroller (advanced in computeScroll), or turn a tap into a
 * click. Any change to the adapter or its data throws the children away and returns to the start.
 */
package com.dravivex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.dravivex.aside.R;

/**
 * A horizontal list: the adapter's views in one row, divided by android:divider dividerWidth
 * wide, scrolled and flung sideways. A tap on an item goes to the OnItemClickListener; a tap with
 * no item listener, or beside the items, goes to the OnClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private Drawable mDivider;
	private int mDividerWidth;
	/**
	 * How far the content is moved left, kept between 0 and mMaxScrollX by scrollToX.
	 */
	private int mScrollX;
	private int mMaxScrollX;
	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;
	private OnClickListener mOnClickListener;
	private final Rect mRect = new Rect();

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Both kinds of change rebuild every child and lose the scroll position.
			resetViews();
		}

		@Override
		public void onInvalidated() {
			resetViews();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalListView);
		mDivider = a.getDrawable(R.styleable.HorizontalListView_android_divider);
		mDividerWidth = a.getDimensionPixelSize(R.styleable.HorizontalListView_dividerWidth, 0);
		a.recycle();
		if (mDivider != null && mDividerWidth == 0) {
			// With no dividerWidth attribute, the divider's own width is used; a negative
			// intrinsic width (none given) counts as 0.
			mDividerWidth = Math.max(mDivider.getIntrinsicWidth(), 0);
		}
		setWillNotDraw(false);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops a running fling. Returning true makes the detector receive the
				// rest of the gesture.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (Math.abs(distanceX) > Math.abs(distanceY)) {
					// A mostly sideways drag stops the parent, such as an outer pager, from taking
					// the gesture away.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// distanceX is positive when the finger moves left, which raises mScrollX and
				// shows the items further right.
				scrollToX(mScrollX + (int) distanceX);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The velocity is negated because a leftward fling (negative velocityX) must raise
				// mScrollX; the fling stops at 0 and mMaxScrollX.
				mScroller.fling(mScrollX, 0, (int) -velocityX, 0, 0, mMaxScrollX, 0, 0);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int position = pointToPosition((int) e.getX(), (int) e.getY());
				if (position != INVALID_POSITION && getOnItemClickListener() != null) {
					// The child index is used as the adapter position, which holds because every
					// adapter item has exactly one child, in order.
					performItemClick(getChildAt(position), position, mAdapter.getItemId(position));
				} else if (mOnClickListener != null) {
					mOnClickListener.onClick(HorizontalListView.this);
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			// The old adapter is unregistered first, so its later changes no longer reset this
			// view.
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		resetViews();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/**
	 * AdapterView refuses click listeners; this one is called for taps (see the class comment).
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		mOnClickListener = l;
	}

	private void resetViews() {
		// Removing the children makes the next onMeasure build them again from the adapter.
		removeAllViewsInLayout();
		mScrollX = 0;
		mScroller.forceFinished(true);
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are made here on the first pass after a reset, then kept until the next one.
		if (getChildCount() == 0 && mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				// convertView is always null, so every item is inflated at once, however many
				// there are.
				View child = mAdapter.getView(i, null, this);
				LayoutParams lp = child.getLayoutParams();
				if (lp == null) {
					lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				}
				// addViewInLayout with true does not request another layout, which would be wrong
				// while measuring.
				addViewInLayout(child, -1, lp, true);
			}
		}
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Children may be no taller than this view's height minus padding; an UNSPECIFIED spec is
		// passed on unchanged.
		int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED ? heightMeasureSpec
				: MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop()
						- getPaddingBottom(), MeasureSpec.AT_MOST);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// An UNSPECIFIED width lets each child take its own natural width.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// Worked example for AT_MOST 200 with padding 10 and 10: a tallest child of 60 gives 80,
		// and one of 250 gives 270, which is then cut to 200.
		int height = heightMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec)
				: maxHeight + getPaddingTop() + getPaddingBottom();
		if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		// The width follows the parent's spec, not the total width of the items.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft() - mScrollX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth() + mDividerWidth;
		}
		// Worked example with no padding, three 100-pixel children, a divider of 10 and a view 200
		// wide: x ends at 330, the content is 320, and mMaxScrollX is 120. The last divider is
		// taken back off; with no children the max clamps this to 0.
		int contentWidth = x + mScrollX - mDividerWidth + getPaddingRight();
		mMaxScrollX = Math.max(contentWidth - (right - left), 0);
	}

	private void scrollToX(int x) {
		int scrollX = Math.max(0, Math.min(x, mMaxScrollX));
		if (scrollX != mScrollX) {
			// Moving from 0 to 30 gives dx = -30, so each child moves 30 pixels left without
			// another layout pass.
			int dx = mScrollX - scrollX;
			mScrollX = scrollX;
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).offsetLeftAndRight(dx);
			}
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		// Runs as part of each draw; while a fling is running it moves the row and asks for the
		// next frame.
		if (mScroller.computeScrollOffset()) {
			scrollToX(mScroller.getCurrX());
			postInvalidate();
		}
	}

	private int pointToPosition(int x, int y) {
		for (int i = 0; i < getChildCount(); i++) {
			// getHitRect gives the child's bounds in this view's coordinates, the same ones the
			// touch event uses.
			getChildAt(i).getHitRect(mRect);
			if (mRect.contains(x, y)) {
				return i;
			}
		}
		return INVALID_POSITION;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Children never take the gesture, so a drag on any item scrolls the row.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Dividers are drawn over the children, in the gap to the right of each child but the
		// last, as tall as that child.
		if (mDivider != null && mDividerWidth > 0) {
			for (int i = 0; i < getChildCount() - 1; i++) {
				View child = getChildAt(i);
				mDivider.setBounds(child.getRight(), child.getTop(), child.getRight() + mDividerWidth, child.getBottom());
				mDivider.draw(canvas);
			}
		}
	}
}
