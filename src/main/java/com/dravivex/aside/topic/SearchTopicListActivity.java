package com.dravivex.aside.topic;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.Page;
import com.dravivex.aside.entity.Topic;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

/**
 * 搜索话题: topics whose words match the typed keyword, page by page. The search menu item starts a
 * search, and a row opens the topic.
 */
public class SearchTopicListActivity extends BaseActivity {

	private EditText etKey;

	private PullToRefreshListView listView;

	private TopicAdapter adapter;

	private Page<Topic> page;

	/**
	 * The keyword of the search being shown, so that paging keeps to it while the box is edited.
	 */
	private String keyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_topic);
		ExitApplication.getInstance().addActivity(this);
		setTitle("搜索话题");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		page = new Page<Topic>();

		etKey = (EditText) findViewById(R.id.et_key);
		listView = (PullToRefreshListView) findViewById(R.id.lv_timeline);
		listView.getLoadingLayoutProxy().setPullLabel("");
		listView.getLoadingLayoutProxy().setRefreshingLabel("");
		listView.getLoadingLayoutProxy().setReleaseLabel("");
		listView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ptr_down));
		listView.getRefreshableView().addFooterView(footer);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// List positions run one ahead of adapter indices; the footer comes after them.
				if (position >= 1 && position - 1 < adapter.getCount()) {
					Intent intent = new Intent(context, TopicTimelineActivity.class);
					intent.putExtra("topic", adapter.getItem(position - 1));
					startActivity(intent);
				}
			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (keyword == null) {
					listView.onRefreshComplete();
					return;
				}
				page.initPage();
				getList();
			}
		});
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (keyword != null && page.hasMore())
					getList();
			}
		});
		adapter = new TopicAdapter(context);
		listView.setAdapter(adapter);
	}

	private void search() {
		String key = etKey.getText().toString().trim();
		if (TextUtils.isEmpty(key)) {
			showToastCenter("请输入话题关键词");
			return;
		}
		Utility.hideKeybord(context);
		keyword = key;
		page.initPage();
		loadingDialog.show();
		getList();
	}

	private void getList() {
		if (isLoading)
			return;
		if (page.getCurrentPage() == 0)
			loadStart(false);
		else
			loadStart(true);
		HttpRequestHelper.getInstance(context).getTopicListByKey(keyword, page, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				loadEnd();
				listView.onRefreshComplete();
				try {
					Message msg = new Message(getJsonObject(responseBody));
					// A false result leaves the page and the rows as they were.
					if (msg.isResult()) {
						page.initPage(Topic.getPage(msg.getData()));
						if (page.isRefresh())
							adapter.refresh(page.getList());
						else
							adapter.loadMore(page.getList());
					}
					if (adapter.getCount() == 0)
						showToastCenter("没有找到相关话题");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				Utility.sendErrorToSentry(context, error);
				showToast(getString(R.string.network_error));
				listView.onRefreshComplete();
				loadEnd();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_search:
			search();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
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
