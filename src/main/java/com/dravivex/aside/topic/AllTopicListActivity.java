/*
 * Shows a pull-to-refresh list of topics of the kind given by the "type" intent extra, where 1, 2
 * and 3 each pick a title. Pages come from the server through getList, which is called on first
 * show, on a pull (after the Page is reset) and when the last row becomes visible. The shared Page
 * holds the paging state, and after each reply its isRefresh flag decides whether rows replace or
 * extend the adapter. A sort menu item, shown only for type 3, flips sort between 0 and 1 and
 * starts a refresh. mHandler drives a timed text change in the adapter, and onDestroy clears it.
 */
package com.dravivex.aside.topic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Page;
import com.dravivex.aside.entity.Topic;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 所有话题页<br/>
 * 我关注的 所有话题 推荐话题
 * 
 */
@SuppressLint("NewApi") public class AllTopicListActivity extends BaseActivity {
	/** 适配器 */
	private TopicAdapter adapter;
	/** 类型 */
	private int type;
	/** 排序 */
	private int sort = 0;
	/**　下拉刷新列表控件 */
	private PullToRefreshListView listView;
	/** 排序菜单项 */
	private MenuItem menuItem;
	/** 分页 */
	private Page<Topic> page;
	/**
	 * Tick count passed to adapter.changeText; it rises by one every 5 seconds once a load has
	 * succeeded and is never reset.
	 */
	int index = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_list_has_diliver);
		// With no extra, type is 0, none of the three branches match and no title is set here.
		type = getIntent().getIntExtra("type", 0);
		if (type == 1) {
			setTitle("我关注的话题");
		} else if (type == 2) {
			setTitle("推荐话题");
		} else if (type == 3) {
			setTitle("全部话题");
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		page = new Page<Topic>();

		listView = (PullToRefreshListView) findViewById(R.id.lv_timeline);
		listView.getLoadingLayoutProxy()
				.setPullLabel("");// 刚下拉时，显示的提示
		listView.getLoadingLayoutProxy().setRefreshingLabel(
				"");// 刷新时
		listView.getLoadingLayoutProxy().setReleaseLabel(
				"");// 下来达到一定距离时，显示的提示
		listView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ptr_down));
		// The footer is added before setAdapter runs below, which older ListView versions require;
		// it is removed once a reply reports at most one page.
		listView.getRefreshableView().addFooterView(footer);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// List positions run one ahead of adapter indices, so position 0 is ignored and
				// position - 1 is used for both the topic and its read count. The footer row after
				// the last topic is ignored too.
				if (position >= 1 && position <= adapter.getCount()) {
					Intent intent = new Intent(context, TopicTimelineActivity.class);
					intent.putExtra("topic", adapter.getItem(position - 1));
					adapter.changeReadCnt(position - 1);
					startActivityForResult(intent, 0);
				}
			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resets the paging state so the request starts over, then reloads with the
				// current type and sort.
				page.initPage();
				getList();
			}
		});
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override public void onLastItemVisible() {
				// Stops scrolling to the end from asking for pages past the last one.
				if (page.hasMore()) {
					getList();
				}
			}
		});

		adapter = new TopicAdapter(context);
		listView.setAdapter(adapter);
		loadingDialog.show();
		getList();
		// This has effect only if the menu already exists; onCreateOptionsMenu applies the same
		// type 3 rule when it builds the menu.
		if (menuItem != null) {
			if (type == 3) {
				menuItem.setVisible(true);
			} else {
				menuItem.setVisible(false);
			}
		}
	}

	/** 获取话题列表 */
	private void getList() {
		// isLoading blocks overlapping requests, so a pull or scroll while a page is loading is
		// dropped rather than queued.
		if (!isLoading) {
			// The first page and later pages pass different flags to loadStart.
			if (page.getCurrentPage() == 0) {
				loadStart(false);
			} else {
				loadStart(true);
			}
			// The request carries type, sort and the page, so changing sort and refreshing fetches
			// a differently ordered list.
			HttpRequestHelper.getInstance(context).getTopicListByType(type, sort, page,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						loadEnd();
						listView.onRefreshComplete();
						try {
							com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(new JSONObject(new String(responseBody)));
							// A false result leaves the page and the rows as they were.
							if (msg.isResult()) {
								// The server's page data replaces the local paging state, and that
								// new state's isRefresh picks replace or append.
								page.initPage(Topic.getPage(msg.getData()));
								if (page.isRefresh()) {
									adapter.refresh(page.getList());
								} else {
									adapter.loadMore(page.getList());
								}
							}
							
							// Starts the 5-second text rotation. Each successful load queues
							// another message, and handleMessage clears pending ones before
							// requeuing, so only one cycle keeps running. A reply that comes
							// after the screen was left starts none.
							if (!isFinishing()) {
								mHandler.sendEmptyMessageDelayed(0, 5000);
							}

							if (adapter.getCount() == 0) {
							}
							// Once removed, the footer is not added back by anything in this
							// class.
							if (page.getTotalPage() <= 1) {
								listView.getRefreshableView().removeFooterView(footer);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						// The page is left as it was, so the next pull or scroll asks for the same
						// page again.
						error.printStackTrace();
						listView.onRefreshComplete();
						showToast(getString(R.string.network_error));
						loadEnd();
					}
				});
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.all_topic, menu);
		// Kept so onOptionsItemSelected can retitle the item when sort flips.
		menuItem = menu.findItem(R.id.action_sort);
		if (type == 3) {
			menuItem.setVisible(true);
		} else {
			menuItem.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Home finishes the screen but still falls through to the super call below.
		if (id == android.R.id.home) {
			finish();
		}
		if (id == R.id.action_sort) {
			// sort 0 becomes 1 and 1 becomes 0, with the title swapped; setRefreshing then starts
			// the list's refresh, which goes through the onRefresh listener set in onCreate.
			if (sort == 0) {
				sort = 1;
				menuItem.setTitle("按最新发言排序");
			} else {
				menuItem.setTitle("按话题热度排序");
				sort = 0;
			}
			listView.setRefreshing();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// Dropping queued ticks stops handleMessage from touching the adapter after the screen is
		// gone.
		if(mHandler!=null)
		mHandler.removeCallbacksAndMessages(null);
	}
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dropping any other queued tick before requeuing keeps exactly one 5-second cycle per
			// handler.
			mHandler.removeMessages(0);
			index++;
			adapter.changeText(index);
			mHandler.sendEmptyMessageDelayed(0, 5000);
		}
	};

	@Override protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
