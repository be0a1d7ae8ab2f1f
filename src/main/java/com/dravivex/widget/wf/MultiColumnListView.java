package com.dravivex.widget.wf;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import com.dravivex.aside.R;

import java.util.ArrayList;

/**
 * A waterfall list: the adapter's views are stacked in columns, each new one going to the column
 * that is shortest so far, with headers above and footers below the columns. Scrolling to the
 * bottom fires the OnLoadMoreListener once per reach.
 */
public class MultiColumnListView extends ScrollView {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	protected LinearLayout mHeaderContainer;
	private LinearLayout mColumnContainer;
	private LinearLayout mFooterContainer;
	private LinearLayout[] mColumns;
	private int[] mColumnHeights;
	private ListAdapter mAdapter;
	private ArrayList<View> mItemViews = new ArrayList<View>();
	private OnLoadMoreListener mOnLoadMoreListener;
	private boolean mBottomReached = false;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillColumns();
		}

		@Override
		public void onInvalidated() {
			fillColumns();
		}
	};

	public MultiColumnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinterestLikeAdapterView);
		int columnNumber = a.getInteger(R.styleable.PinterestLikeAdapterView_plaColumnNumber, 2);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			columnNumber = a.getInteger(R.styleable.PinterestLikeAdapterView_plaLandscapeColumnNumber, columnNumber);
		}
		int columnPaddingLeft = a.getDimensionPixelSize(R.styleable.PinterestLikeAdapterView_plaColumnPaddingLeft, 0);
		int columnPaddingRight = a.getDimensionPixelSize(R.styleable.PinterestLikeAdapterView_plaColumnPaddingRight, 0);
		a.recycle();

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		mHeaderContainer = new LinearLayout(context);
		mHeaderContainer.setOrientation(LinearLayout.VERTICAL);
		mColumnContainer = new LinearLayout(context);
		mColumnContainer.setOrientation(LinearLayout.HORIZONTAL);
		mFooterContainer = new LinearLayout(context);
		mFooterContainer.setOrientation(LinearLayout.VERTICAL);
		mColumns = new LinearLayout[columnNumber];
		mColumnHeights = new int[columnNumber];
		for (int i = 0; i < columnNumber; i++) {
			mColumns[i] = new LinearLayout(context);
			mColumns[i].setOrientation(LinearLayout.VERTICAL);
			mColumns[i].setPadding(columnPaddingLeft, 0, columnPaddingRight, 0);
			mColumnContainer.addView(mColumns[i], new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		content.addView(mHeaderContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		content.addView(mColumnContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		content.addView(mFooterContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(content, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void addFooterView(View v) {
		mFooterContainer.addView(v);
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		mItemViews.clear();
		fillColumns();
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		mOnLoadMoreListener = listener;
	}

	/**
	 * Lays every item out again. A view made before for the same position is handed back to the
	 * adapter for reuse.
	 */
	private void fillColumns() {
		for (int i = 0; i < mColumns.length; i++) {
			mColumns[i].removeAllViews();
			mColumnHeights[i] = 0;
		}
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		int columnWidth = (width - getPaddingLeft() - getPaddingRight()) / mColumns.length;
		for (int position = 0; position < count; position++) {
			int column = 0;
			for (int i = 1; i < mColumns.length; i++) {
				if (mColumnHeights[i] < mColumnHeights[column]) {
					column = i;
				}
			}
			View convertView = position < mItemViews.size() ? mItemViews.get(position) : null;
			View child = mAdapter.getView(position, convertView, mColumns[column]);
			if (position < mItemViews.size()) {
				mItemViews.set(position, child);
			} else {
				mItemViews.add(child);
			}
			if (child.getParent() != null) {
				((ViewGroup) child.getParent()).removeView(child);
			}
			child.measure(MeasureSpec.makeMeasureSpec(columnWidth - mColumns[column].getPaddingLeft()
					- mColumns[column].getPaddingRight(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mColumnHeights[column] += child.getMeasuredHeight();
			mColumns[column].addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		while (mItemViews.size() > count) {
			mItemViews.remove(mItemViews.size() - 1);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		View content = getChildAt(0);
		boolean bottomReached = content != null && t + getHeight() >= content.getHeight();
		if (bottomReached && !mBottomReached && mOnLoadMoreListener != null) {
			mOnLoadMoreListener.onLoadMore();
		}
		mBottomReached = bottomReached;
	}
}
