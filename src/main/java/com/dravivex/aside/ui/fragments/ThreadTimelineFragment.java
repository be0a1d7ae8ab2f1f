package com.dravivex.aside.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dravivex.aside.BaseFragment;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.TimelineAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.Page;
import com.dravivex.aside.ui.DetailActivity;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * Fragment showing the thread timeline for one type and id, loaded page by page with
 * pull-to-refresh and load-more.
 */
@SuppressLint("ValidFragment")
public class ThreadTimelineFragment extends BaseFragment {

	private PullToRefreshListView listView;

	private TimelineAdapter adapter;

	private ImageView vNoData;

	private View vLoading;

	private Page<com.dravivex.aside.entity.Thread> page;

	private int id;

	private int type;

	private int clickPosition = 0;

	/**
	 * Sets type and id straight on the new instance; getList sends both with every timeline
	 * request.
	 */
	public static ThreadTimelineFragment getInstance(int type, int id) {
		ThreadTimelineFragment threadTimelineFragment = new ThreadTimelineFragment();
		threadTimelineFragment.id = id;
		threadTimelineFragment.type = type;

		return threadTimelineFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		page = new Page<com.dravivex.aside.entity.Thread>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_list, null);
		vLoading = view.findViewById(R.id.loading);
		vNoData = (ImageView) view.findViewById(R.id.v_no_data);
		vNoData.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the empty-state image shows the list and spinner again and reloads from
				// the first page.
				listView.setVisibility(View.VISIBLE);
				vLoading.setVisibility(View.VISIBLE);
				page.initPage();
				getList();
				vNoData.setVisibility(View.GONE);

			}
		});
		listView = (PullToRefreshListView) view.findViewById(R.id.lv_timeline);
		listView.getRefreshableView().addFooterView(footer);

		listView.getLoadingLayoutProxy().setPullLabel("");
		listView.getLoadingLayoutProxy().setRefreshingLabel("");
		listView.getLoadingLayoutProxy().setReleaseLabel("");

		adapter = new TimelineAdapter(context);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// List positions run one ahead of adapter indexes, so position 1 is adapter item
				// 0. The index is kept so onActivityResult can mark the same row. The footer row
				// after the last item opens nothing.
				if (position > adapter.getCount()) {
					return;
				}
				clickPosition = position - 1;
				Intent intent = new Intent(context, DetailActivity.class);
				intent.putExtra("thread", adapter.getItem(position - 1));
				startActivityForResult(intent, 0);
			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				page.initPage();
				getList();
			}
		});

		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Past the last page only a toast is shown and no request is sent.
				if (page.hasMore()) {
					getList();
				} else {
					showToastCenter("没有更多新内容啦，请稍后再来看!");
				}
			}
		});
		vLoading.setVisibility(View.VISIBLE);
		getList();
		return view;
	}

	public void refresh() {
		// listView is null until onCreateView has run, so a call before then does nothing.
		if (listView != null) {
			listView.getRefreshableView().setSelection(0);
			listView.setRefreshing();
		}
	}

	int retry = 0;

	private void getList() {
		// Only one request runs at a time; calls made while one is in flight are dropped, whether
		// from scroll, pull or tap.
		if (isLoading)
			return;

		// Page 0 means a fresh load and any later page a load-more; loadStart is told which.
		if (page.getCurrentPage() == 0) {
			loadStart(false);
		} else {
			loadStart(true);
		}
		HttpRequestHelper.getInstance(context).getPlaceInterestTimeline(type,
				id, page, new AsyncHttpResponseHandler() {

					@Override
					public void onRetry(int retryNo) {
						if (Preferences.DEBUG) {
							System.out.println("retryNo:" + retryNo);
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						try {
							loadEnd();

							listView.onRefreshComplete();
							Message msg = new Message(
									getJsonObject(responseBody));
							if (msg.isResult()) {
								// page and the rows are replaced only when the message reports a
								// result. isRefresh decides whether the new rows replace the
								// adapter contents or are appended.
								page.initPage(com.dravivex.aside.entity.Thread.getPage(msg.getData()));
								if (page.isRefresh()) {
									adapter.refresh(page.getList());
								} else {
									adapter.loadMore(page.getList());
								}
							}
							if (adapter.getCount() == 0) {
								// Code "000" with no rows selects the ic_no_data2 image; other
								// codes keep whatever image vNoData already holds.
								if (msg.getCode().equals("000")) {
									vNoData.setImageResource(R.drawable.ic_no_data2);
								}
								vNoData.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							}
							vLoading.setVisibility(View.GONE);
							// Reset only once the reply has been read through, so a reply that cannot
							// be read is retried once, as a failure is.
							retry = 0;
						} catch (Exception e) {
							e.printStackTrace();
							// A reply that cannot be read ends the load as a failure does.
							onFailure(statusCode, headers, responseBody, e);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						error.printStackTrace();
						Utility.sendErrorToSentry(context, error);
						// The first failure retries once, and retry goes back to 0 on the next
						// success. A second failure ends the load: the empty image if no rows are
						// shown, a toast otherwise.
						if (retry == 0) {
							isLoading = false;
							getList();
							retry++;
						} else {
							listView.onRefreshComplete();
							vLoading.setVisibility(View.GONE);
							if (adapter.getCount() == 0) {
								vNoData.setImageResource(R.drawable.ic_no_data1);
								vNoData.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							} else
								showToast(getString(R.string.network_error));

							loadEnd();
						}

					}

				});
	}

	/** 从详情页返回：若已点赞则标记被点击的条目 **/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without result data no row is marked.
		if (data != null) {
			boolean isLike = data.getBooleanExtra("is_like", false);
			if (isLike) {
				adapter.setLike(clickPosition);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	public void setPostion() {
		listView.getRefreshableView().setSelection(0);
	}

    @Override
    public void onStart() {
        super.onStart();
        listView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ptr_down));
    }
}
