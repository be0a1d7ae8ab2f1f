package com.dravivex.widget.wf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dravivex.widget.pulltorefresh.LoadingLayout;

/**
 * The waterfall list with a pull header above its items: a downward drag at the top pulls it out,
 * a release past its height fires the OnRefreshListener, and onRefreshComplete hides it.
 */
public class MultiColumnPullToRefreshListView extends MultiColumnListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final float FRICTION = 2.0f;

	private LoadingLayout mHeaderLayout;
	private OnRefreshListener mOnRefreshListener;
	private int mTouchSlop;
	private float mInitialMotionX, mInitialMotionY;
	private boolean mIsBeingDragged = false;
	private boolean mReleaseToRefresh = false;
	private boolean mRefreshing = false;

	public MultiColumnPullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderLayout = new LoadingLayout(context);
		mHeaderLayout.setHeight(0);
		mHeaderContainer.addView(mHeaderLayout, 0, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void onRefreshComplete() {
		if (mRefreshing) {
			mRefreshing = false;
			mHeaderLayout.reset();
			mHeaderLayout.setHeight(0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mRefreshing) {
			int action = ev.getAction() & MotionEvent.ACTION_MASK;
			if (action == MotionEvent.ACTION_DOWN) {
				startTracking(ev);
			} else if (action == MotionEvent.ACTION_MOVE && !mIsBeingDragged) {
				checkDragStart(ev);
			}
			if (mIsBeingDragged) {
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mRefreshing) {
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				startTracking(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mIsBeingDragged) {
					checkDragStart(ev);
				}
				if (mIsBeingDragged) {
					pullEvent(ev.getY());
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mIsBeingDragged) {
					mIsBeingDragged = false;
					pullEvent(ev.getY());
					if (mReleaseToRefresh) {
						mRefreshing = true;
						mHeaderLayout.refreshing();
						mHeaderLayout.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
						if (mOnRefreshListener != null) {
							mOnRefreshListener.onRefresh();
						}
					} else {
						mHeaderLayout.reset();
						mHeaderLayout.setHeight(0);
					}
					return true;
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	private void startTracking(MotionEvent ev) {
		mIsBeingDragged = false;
		mInitialMotionX = ev.getX();
		mInitialMotionY = ev.getY();
	}

	private void checkDragStart(MotionEvent ev) {
		float dy = ev.getY() - mInitialMotionY;
		float dx = ev.getX() - mInitialMotionX;
		if (dy > mTouchSlop && dy > Math.abs(dx) && getScrollY() == 0) {
			mIsBeingDragged = true;
			mReleaseToRefresh = false;
			mHeaderLayout.pullToRefresh();
		}
	}

	private void pullEvent(float y) {
		int pull = Math.round(Math.max(y - mInitialMotionY, 0) / FRICTION);
		mHeaderLayout.setHeight(pull);
		boolean releaseToRefresh = pull >= mHeaderLayout.getContentSize();
		if (releaseToRefresh != mReleaseToRefresh) {
			mReleaseToRefresh = releaseToRefresh;
			if (releaseToRefresh) {
				mHeaderLayout.releaseToRefresh();
			} else {
				mHeaderLayout.pullToRefresh();
			}
		}
	}
}
