/*
 * Shows a paged, pull-to-refresh list of threads, opens DetailActivity on a tap, and marks the row
 * liked when the detail screen returns is_like. getList is the only loader. Pull-to-refresh and
 * the no-data image call page.initPage() and then getList, and reaching the last item calls
 * getList again while page.hasMore(). The reply handler either refreshes or appends, depending on
 * page.isRefresh(). A shared retry counter allows one failed or unreadable reply to be retried
 * before the empty or error state appears.
 */
package com.dravivex.aside.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.TimelineAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.Page;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

public class AsideActivity extends BaseActivity {

	private TimelineAdapter adapter;
	private PullToRefreshListView listView;
	private Page<com.dravivex.aside.entity.Thread> page;
	private View vLoading;
	private ImageView vNoData;
	/**
	 * Adapter index (list position minus one) of the last tapped row; onActivityResult passes it
	 * to setLike, so it refers to whatever row held that index at tap time.
	 */
	private int clickPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		page = new Page<com.dravivex.aside.entity.Thread>();
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.fragment_list);
		setTitle("附近分享");
		vLoading = findViewById(R.id.loading);
		vNoData = (ImageView) findViewById(R.id.v_no_data);
		// The no-data image doubles as a reload button: it brings back the list and spinner,
		// resets the page, reloads, and hides itself.
		vNoData.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listView.setVisibility(View.VISIBLE);
				vLoading.setVisibility(View.VISIBLE);
				page.initPage();
				getList();
				vNoData.setVisibility(View.GONE);

			}
		});

		listView = (PullToRefreshListView) findViewById(R.id.lv_timeline);
		// The footer is added before setAdapter, the order ListView requires on older platform
		// versions.
		listView.getRefreshableView().addFooterView(footer);
		// Empty labels leave the pull header without text.
		listView.getLoadingLayoutProxy().setPullLabel("");
		listView.getLoadingLayoutProxy().setRefreshingLabel("");
		listView.getLoadingLayoutProxy().setReleaseLabel("");
		adapter = new TimelineAdapter(context);
		adapter.setIsTime(false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Positions are offset by one for the pull-to-refresh header. The footer row after
				// the last item opens nothing.
				if (position > adapter.getCount()) {
					return;
				}
				// With 10 items, positions 1 to 10 open items 0 to 9, and position 11 (the footer)
				// returns early.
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
				// Each time the last item comes into view with no more pages, the toast is shown
				// again.
				if (page.hasMore()) {
					getList();
				} else {
					showToastCenter("没有更多新内容啦，请稍后再来看!");

				}
			}
		});
		vLoading.setVisibility(View.VISIBLE);
		getList();

	}

	public void refresh() {
		// Does nothing if called before onCreate has assigned listView.
		if (listView != null) {
			listView.getRefreshableView().setSelection(0);
			listView.setRefreshing();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	

	/**
	 * One counter covers every request. Only a success resets it to 0; a reply that cannot be read
	 * counts as a failure.
	 */
	int retry = 0;

	private void getList() {
		
		// The retry path in onFailure clears isLoading itself so that this guard lets the second
		// request through.
		if (!isLoading) {
			if (page.getCurrentPage() == 0) {
				loadStart(false);
			} else {
				loadStart(true);
			}
			HttpRequestHelper.getInstance(context).getThreadList("", page,
					new AsyncHttpResponseHandler() {

						public void onSuccess(int statusCode,
								org.apache.http.Header[] headers,
								byte[] responseBody) {
							try {
								loadEnd();
								// Called on every readable reply, whether or not a pull started
								// the load.
								listView.onRefreshComplete();
								Message msg = new Message(
										getJsonObject(responseBody));
								if (msg.isResult()) {
									page.initPage(com.dravivex.aside.entity.Thread.getPage(msg
											.getData()));
								} else {
									// No items, so the last page is not appended again.
									page.initPage(null);
								}
								// isRefresh decides whether the new items replace the rows or are
								// appended to them.
								if (page.isRefresh()) {
									adapter.refresh(page.getList());
								} else {
									adapter.loadMore(page.getList());
								}
								if (adapter.getCount() == 0) {
								// Code "000" switches to the ic_no_data2 image; otherwise the
								// image already set stays.
								if(msg.getCode().equals("000")){
									vNoData.setImageResource(R.drawable.ic_no_data2);
								}
								vNoData.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
								}
								vLoading.setVisibility(View.GONE);
								// Reset only once the reply has been read through, so a reply
								// that cannot be read is retried once, as a failure is.
								retry = 0;

							} catch (Exception e) {
								e.printStackTrace();
								// A reply that cannot be read ends the load as a failure does.
								onFailure(statusCode, headers, responseBody, e);
							}

						}

						public void onFailure(int statusCode,
								org.apache.http.Header[] headers,
								byte[] responseBody, Throwable error) {
							error.printStackTrace();
							Utility.sendErrorToSentry(context, error);
							// Retry once before showing the error state
							if (retry == 0) {
								isLoading = false;
								getList();
								retry++;
							} else {
								listView.onRefreshComplete();
								// An empty list switches to the ic_no_data1 image; otherwise the
								// rows stay and only a toast appears.
								if (adapter.getCount() == 0) {
									vNoData.setImageResource(R.drawable.ic_no_data1);
									vNoData.setVisibility(View.VISIBLE);
									listView.setVisibility(View.GONE);
								} else {
									showToast(getString(R.string.network_error));
								}
								vLoading.setVisibility(View.GONE);
								loadEnd();
							}
						}
					});

		}
	}

	/**
	 * Scrolls to the top without starting a refresh.
	 */
	public void setPostion() {
		listView.getRefreshableView().setSelection(0);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null result intent counts as not liked.
		boolean is_like = data != null && data.getBooleanExtra("is_like", false);
		if (is_like) {
			adapter.setLike(clickPosition);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onStart() {
		super.onStart();
		// The pull drawable is set again on each start; listView already exists from onCreate.
		listView.getLoadingLayoutProxy().setLoadingDrawable(
				getResources().getDrawable(R.drawable.ptr_down));
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}



	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
