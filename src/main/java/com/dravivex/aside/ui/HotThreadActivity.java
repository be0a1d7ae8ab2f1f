/*
 * Shows a paged list of hot threads with pull-to-refresh and load-more. Pages are fetched through
 * getHotThreadList into one shared Page and shown by a TimelineAdapter. The first load shows a
 * loading view. An empty result, or a failure while there are no rows, hides the list and shows a
 * tappable no-data image that reloads from a reset page. Tapping a row opens DetailActivity for a
 * result, and the stored row index lets a returned like flag be applied to that same row.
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
import com.dravivex.aside.entity.Thread;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

public class HotThreadActivity extends BaseActivity {

	private Page<Thread> page;
	private PullToRefreshListView listView;
	private TimelineAdapter adapter;
	/**
	 * Shown during the first load and after a retry tap; both reply handlers hide it.
	 */
	private View vLoading;
	/**
	 * Takes the list's place when there are no rows. Its picture is chosen by the reply path:
	 * ic_no_data2 for an empty reply whose code is "000", and ic_no_data1 for a failure with no
	 * rows.
	 */
	private ImageView vNoData;
	/**
	 * Adapter index of the last opened row, read in onActivityResult.
	 */
	private int clickPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		page = new Page<Thread>();
		setTitle("热门发言");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.fragment_list);
		vLoading = findViewById(R.id.loading);
		vNoData = (ImageView)findViewById(R.id.v_no_data);
		vNoData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list is made visible again before the reload, so that rows from the new
				// reply can show.
				listView.setVisibility(View.VISIBLE);
				vLoading.setVisibility(View.VISIBLE);
				page.initPage();
				getList();
				vNoData.setVisibility(View.GONE);
			}
		});
		listView = (PullToRefreshListView) findViewById(R.id.lv_timeline);
		listView.getRefreshableView().addFooterView(footer);
		listView.getLoadingLayoutProxy().setPullLabel("");
		listView.getLoadingLayoutProxy().setRefreshingLabel("");
		listView.getLoadingLayoutProxy().setReleaseLabel("");
		adapter = new TimelineAdapter(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long arg3) {
				// The row position is reduced by one to map it to the adapter index. That index is
				// kept so the like state can be set on the same row when DetailActivity returns.
				// The footer row after the last item opens nothing.
				if (position > adapter.getCount()) {
					return;
				}
				// For example, with ten items, row position 3 opens adapter index 2, and position
				// 11 is turned away by the check above.
				clickPosition = position - 1;
				Intent intent = new Intent(context,DetailActivity.class);
				intent.putExtra("thread", adapter.getItem(position - 1));
				// Request code 0 is the only one sent, and onActivityResult does not check it.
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
				if(page.hasMore()){
					getList();
				}else{
					showToastCenter("没有更多新内容啦，请稍后再来看!");
				}
			}
		});
		vLoading.setVisibility(View.VISIBLE);
		getList();
	}

	public void refresh(){
		// Does nothing until onCreate has set the list; otherwise it scrolls to the first row and
		// puts the list into its refreshing state.
		if(listView != null){
			listView.getRefreshableView().setSelection(0);
			listView.setRefreshing();
		}
	}

	/**
	 * Runs only while the inherited isLoading flag is false. A current page of 0 calls
	 * loadStart(false) and any later page calls loadStart(true). The first argument, 1, is passed
	 * to getHotThreadList as it is.
	 */
	private void getList() {
		if (!isLoading) {
			if (page.getCurrentPage() == 0) {
				loadStart(false);
			} else {
				loadStart(true);
			}
			HttpRequestHelper.getInstance(context).getHotThreadList(1,page,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
											  byte[] responseBody) {
							try {
								listView.onRefreshComplete();
								loadEnd();
								listView.onRefreshComplete();
								vLoading.setVisibility(View.GONE);
								Message msg = new Message(getJsonObject(responseBody));
								if (msg.isResult()) {
									page.initPage(Thread.getPage(msg.getData()));
								} else {
									// No items, so the last page is not appended again.
									page.initPage(null);
								}
								// On refresh the adapter is cleared and then given the new list,
								// so rows from before the pull are not kept.
								if (page.isRefresh()) {
									adapter.clear();
									adapter.refresh(page.getList());
								} else {
									adapter.loadMore(page.getList());
								}
								// When no rows exist after this reply, the list is swapped for the
								// no-data image, and tapping that image later reloads from a reset
								// page.
								if(adapter.getCount() == 0){
									if("000".equals(msg.getCode())){
										vNoData.setImageResource(R.drawable.ic_no_data2);
									}
									vNoData.setVisibility(View.VISIBLE);
									listView.setVisibility(View.GONE);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
											  byte[] responseBody, Throwable error) {
							error.printStackTrace();
							Utility.sendErrorToSentry(context, error);
							listView.onRefreshComplete();
							vLoading.setVisibility(View.GONE);
							// If a failure comes while rows are already shown, they are kept and
							// only a toast appears; with no rows, the no-data image replaces the
							// list.
							if(adapter.getCount() == 0){
								vNoData.setImageResource(R.drawable.ic_no_data1);
								vNoData.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							}else{
								showToast(getString(R.string.network_error));
							}
							loadEnd();
						}
					});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Nothing happens when DetailActivity returns without data. A true is_like extra marks the
		// row at clickPosition as liked.
		if(data != null){
			boolean isLike = data.getBooleanExtra("is_like", false);
			if(isLike){
				adapter.setLike(clickPosition);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void setPostion() {
		// Scrolls to the first row without starting a refresh.
		this.listView.getRefreshableView().setSelection(0);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The pull drawable is set again on every start.
		listView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ptr_down));
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(context);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(context);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				retValue = true;
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

}
