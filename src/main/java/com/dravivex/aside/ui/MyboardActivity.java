/*
 * Lists the current user's message-board threads in a pull-to-refresh list and lets the user post
 * a new one. The first load in onCreate, a pull-down and reaching the last row all go through
 * getList. getList fetches the page described by the shared Page object and hands it to
 * TimelineAdapter, which replaces or appends rows according to page.isRefresh(). When the adapter
 * ends up empty, the list is swapped for an image that restarts a refresh when tapped. The adapter
 * index of an opened thread is kept so that a like reported back in onActivityResult marks that
 * row.
 */
package com.dravivex.aside.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.TimelineAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.GlobalSwitch;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.Page;
import com.dravivex.aside.entity.Thread;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase.OnLastItemVisibleListener;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 我的留言板
 */
public class MyboardActivity extends BaseActivity {

	/**
	 * Paging state shared by the refresh and last-row listeners and by getList's response handler,
	 * which stores each fetched page in it.
	 */
	private Page<Thread> page;
	private PullToRefreshListView listView;
	private TimelineAdapter adapter;
	private int clickPosition = 0;
    /**
     * Empty-state image, shown in place of the list whenever the adapter holds no rows.
     */
    ImageView vNoData;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_borad_list);
		ExitApplication.getInstance().addActivity(this);
		setTitle("我的留言板");
     		
		getActionBar().setDisplayHomeAsUpEnabled(true);

		page = new Page<Thread>();
		vNoData= (ImageView)findViewById(R.id.v_no_data);
		vNoData.setImageResource(R.drawable.ic_no_border_msg);
		// The listener reads listView only when tapped, and by then onCreate has assigned it
		// further down.
		vNoData.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				listView.setVisibility(View.VISIBLE);
				vNoData.setVisibility(View.GONE);
				// Puts the list into its refreshing state, which leads to the refresh listener
				// below and a fresh first page.
				listView.setRefreshing();
			}
		});
		
		listView = (PullToRefreshListView) findViewById(R.id.lv_timeline);
		listView.getLoadingLayoutProxy().setPullLabel("");
		listView.getLoadingLayoutProxy().setRefreshingLabel("");
		listView.getLoadingLayoutProxy().setReleaseLabel("");
		listView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ptr_down));

		listView.getRefreshableView().addFooterView(footer);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				if (position != 0 && position <= adapter.getCount()) {
					// Row 0 of the list is not a thread, nor is the footer row after the last one,
					// so the adapter index is position minus one. The index is kept in
					// clickPosition so a like returned from DetailActivity marks the same row.
					clickPosition = position - 1;
					Intent intent = new Intent(context, DetailActivity.class);
					intent.putExtra("thread", adapter
							.getItem(position - 1));
					startActivityForResult(intent, 0);
				}
			}
		});

		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// page.initPage() runs before the fetch, and the response handler then checks
				// page.isRefresh() to replace the rows rather than append them.
				page.initPage();
				getList();
			}
		});
		listView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Another page is requested only while page.hasMore() holds; otherwise a centred
				// toast says there is nothing newer.
				if (page.hasMore()) {
					getList();
				} else {
					showToastCenter("没有更多新内容啦，请稍后再来看!");
				}
			}
		});

		View btnGoMsg = findViewById(R.id.btn_go_msg);
		btnGoMsg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Login is demanded only when the global switch asks for it; a user who is not
				// logged in is sent to LoginActivity and no post screen opens. Both posting
				// branches build the same intent and use request code 200.
				boolean postRequireLogin = GlobalSwitch.getGlobalSwitch(context).isPostThreadRequireLogin();
				if(postRequireLogin){
					if (Preferences.isLogin()) {
						Intent intent = new Intent(context, EditActivity.class);
						intent.putExtra("is_msg_bord", true);// 表示是发留言板
						intent.putExtra("id", "me");
						startActivityForResult(intent, 200);
					} else {

						startActivity(new Intent(context, LoginActivity.class));
					}
				}else{
					Intent intent = new Intent(context, EditActivity.class);
					intent.putExtra("is_msg_bord", true);// 表示是发留言板
					intent.putExtra("id", "me");
					startActivityForResult(intent, 200);
				}
			
			}
		});

		adapter = new TimelineAdapter(context);
		adapter.showIsMe(true);
		listView.setAdapter(adapter);
		// The first load shows the loading dialog and calls getList directly, not through the
		// pull-to-refresh listener.
		loadingDialog.show();
		getList();
	}

	/**
	 * Returns at once while a load is in progress, so the listeners cannot start overlapping
	 * requests. loadStart gets false on the first page (current page 0) and true on later pages.
	 */
	private void getList() {
		if (isLoading) {
			return;
		} else {
			if (page.getCurrentPage() == 0) {
				loadStart(false);
			} else {
				loadStart(true);
			}
		}

		HttpRequestHelper.getInstance(context).getMyMsgBord(page,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] responseBody) {
						// Loading and refresh state end before parsing, so they end even when
						// parsing throws; such an exception is only printed and the rows stay as
						// they were.
						loadEnd();
						listView.onRefreshComplete();
						try {
							Message msg = new Message(new JSONObject(
									new String(responseBody)));
							if (msg.isResult()) {
								page.initPage(Thread.getPage(msg.getData()));
							} else {
								// No items, so the last page is not appended again.
								page.initPage(null);
							}
							if (page.isRefresh()) {
								adapter.refresh(page.getList());
							} else {
								adapter.loadMore(page.getList());
							}
							// The check uses the adapter's total, so an empty page appended after
							// earlier rows keeps the list shown.
							if (adapter.getCount() == 0) {
								listView.setVisibility(View.GONE);
								vNoData.setVisibility(View.VISIBLE);
								
							}else {
								listView.setVisibility(View.VISIBLE);
								vNoData.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable error) {
						// On a network failure the error goes to Sentry and a toast is shown, and
						// the refresh indicator and loading state are ended; the page state is
						// left untouched.
						error.printStackTrace();
						Utility.sendErrorToSentry(context, error);
						showToast(getString(R.string.network_error));
						listView.onRefreshComplete();
						loadEnd();
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Home closes the screen, and the item is still passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 发布留言成功后刷新列表
		if (resultCode == 200) {
			// A result code of 200, whatever the request code, starts the same refresh as a
			// pull-down.
			listView.setRefreshing();
		}
		// Like state is read only when result data comes back, and a true is_like marks the row
		// saved in clickPosition. The superclass call sits inside this branch too, so it runs only
		// when data is present.
		if(data!=null){
			boolean isLike = data.getBooleanExtra("is_like", false);
			
			if (isLike)
				adapter.setLike(clickPosition);
		super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this); // 统计时长
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this); // 统计时长
		super.onPause();
	}
}
