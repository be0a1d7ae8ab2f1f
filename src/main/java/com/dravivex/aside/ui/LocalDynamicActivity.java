/*
 * Shows a pull-to-refresh timeline of threads from getLocalThreadList, paged through one Page
 * object. A pull-down or a tap on the no-data image restarts from the first page. Reaching the
 * last item fetches the next page if there is one, and otherwise shows a toast. getList does
 * nothing while a load is running. On success it fills the adapter and may show the empty view. On
 * failure it retries once and then shows an error image or a toast. Tapping a row opens
 * DetailActivity for a result, and a returned like flag marks that row liked.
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
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

public class LocalDynamicActivity extends BaseActivity {

	private TimelineAdapter adapter;
	private PullToRefreshListView listView;
	private View vLoading;
	private Page<com.dravivex.aside.entity.Thread> page;
	private ImageView vNoData;
	/**
	 * Adapter index of the row last opened, read back in onActivityResult to mark it liked.
	 */
	private int clickPosition = 0;
	/**
	 * Automatic retries since the last success; onFailure retries only while it is 0, so at most
	 * one retry runs per failure sequence.
	 */
	int retry = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		page = new Page<>();
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.fragment_list);
		setTitle("本地动态");
		vLoading = findViewById(R.id.loading);
		vNoData = (ImageView) findViewById(R.id.v_no_data);
		// The no-data image also serves as a retry button: it shows the list and the spinner
		// again, restarts from the first page and hides itself.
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
		listView.getRefreshableView().addFooterView(footer);
		// Blank labels leave the pull header showing only its drawable, which onStart sets.
		listView.getLoadingLayoutProxy().setPullLabel("");
		listView.getLoadingLayoutProxy().setRefreshingLabel("");
		listView.getLoadingLayoutProxy().setReleaseLabel("");
		adapter = new TimelineAdapter(context);
		adapter.setIsTime(false);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
									long id) {
				// The pull-to-refresh header takes position 0. The footer row after the last item
				// opens nothing.
				if (position > adapter.getCount()) {
					return;
				}
				// The list position is mapped to the adapter index; for example, tapping position
				// 3 opens adapter item 2 and stores 2 here.
				clickPosition = position - 1;
				Intent intent = new Intent(context, DetailActivity.class);
				intent.putExtra("thread", adapter.getItem(position - 1));
				// Request code 0; the result comes back in onActivityResult.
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
				// At the bottom, the next page is fetched only if one exists; otherwise a centred
				// toast says there is nothing more.
				if (page.hasMore())
					getList();
				else
					showToastCenter("没有更多新内容啦，请稍后再来看!");
			}
		});
		vLoading.setVisibility(View.VISIBLE);
		getList();
	}

	/**
	 * listView is null until onCreate assigns it, so a call before that does nothing. Otherwise it
	 * scrolls to the top and starts the refreshing state, which triggers onRefresh.
	 */
	public void refresh() {
		if (listView != null) {
			listView.getRefreshableView().setSelection(0);
			listView.setRefreshing();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				break;
			default:
				r = super.onOptionsItemSelected(item);
				break;
		}
		return r;
	}

	private void getList() {

		// While isLoading is true the call returns without a request, so the pull, scroll and
		// retry-image triggers cannot stack duplicate requests.
		if (isLoading) {
			return;
		}

		if (page.getCurrentPage() == 0)
			loadStart(false);
		else
			loadStart(true);
		HttpRequestHelper.getInstance(context).getLocalThreadList(page,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  byte[] responseBody) {
						try {
							loadEnd();
							listView.onRefreshComplete();
							Message msg = new Message(
									getJsonObject(responseBody));
							// A false result gives no items, so the last page is not appended
							// again.
							if (msg.isResult())
								page.initPage(com.dravivex.aside.entity.Thread.getPage(msg.getData()));
							else
								page.initPage(null);
							if (page.isRefresh())
								adapter.refresh(page.getList());
							else
								adapter.loadMore(page.getList());

							// An empty list after a successful reply swaps to the no-data image.
							// Its picture changes to ic_no_data2 only when the code is "000"; any
							// other code keeps whatever image is already set.
							if (adapter.getCount() == 0) {
								if(msg.getCode().equals("000"))
									vNoData.setImageResource(R.drawable.ic_no_data2);
								vNoData.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							}
							vLoading.setVisibility(View.GONE);
							// A success resets the retry count, so the next failure again gets one
							// automatic retry. A reply that cannot be read resets nothing: it is
							// retried once, as a failure is.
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
						// Retry once before showing the error state
						if (retry == 0) {
							// isLoading is cleared by hand because loadEnd has not run on this
							// path, and getList's guard would otherwise drop the retry.
							isLoading = false;
							getList();
							// retry becomes 1, so the next failure goes to the else branch instead
							// of looping.
							retry++;
						} else {
							listView.onRefreshComplete();
							// With nothing on screen, the error image ic_no_data1 replaces the
							// list; if rows are already shown they stay, and only a network-error
							// toast appears.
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

	/**
	 * Scrolls the inner list to the top without starting a refresh, unlike refresh().
	 */
	public void setPostion() {
		listView.getRefreshableView().setSelection(0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reads the "is_like" flag returned by DetailActivity and marks the row at clickPosition
		// as liked.
		boolean isLike = data.getBooleanExtra("is_like", false);
		if (isLike)
			adapter.setLike(clickPosition);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The pull drawable is set again each time the activity becomes visible.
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
