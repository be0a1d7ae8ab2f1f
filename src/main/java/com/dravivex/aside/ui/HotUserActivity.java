/*
 * Shows a paged, multi-column list of users fetched with HttpRequestHelper.getHotUserList, driven
 * by one shared Page object. onCreate wires pull-to-refresh and load-more to getUsers, shows the
 * loading dialog and requests the first page. Each reply is parsed into a Message, stored in the
 * Page, and then either replaces the adapter contents or is appended to them. Home and Back start
 * SplashActivity before finishing when the screen was opened by the push action and
 * ExitApplication reports the app is not running.
 */
package com.dravivex.aside.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.HotUserAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.HotUser;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.Page;
import com.dravivex.util.ExitApplication;
import com.dravivex.widget.wf.MultiColumnListView;
import com.dravivex.widget.wf.MultiColumnPullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

public class HotUserActivity extends BaseActivity {

	HotUserAdapter adapter;
	private MultiColumnPullToRefreshListView listView;
	/**
	 * Paging state shared by both listeners and the response handler; the request reads it and
	 * each reply is stored back into it.
	 */
	Page<HotUser> page;
	/**
	 * True only when the launching intent's action is "ACTION.ASIDE.PUSH"; it makes Home and Back
	 * open SplashActivity.
	 */
	private boolean isPush=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ExitApplication.getInstance().addActivity(this);
		setTitle("身边红人");
		setContentView(R.layout.activity_hot_user);

		if("ACTION.ASIDE.PUSH".equals(getIntent().getAction())){
			isPush=true;
		}else{
			isPush=false;
		}

		page = new Page<>();
		listView = (MultiColumnPullToRefreshListView) findViewById(R.id.list);
		adapter = new HotUserAdapter(context);
		listView.addFooterView(footer);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new MultiColumnPullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh calls initPage() before requesting; load-more does not, and that is the
				// only difference between the two paths.
				page.initPage();
				getUsers();
			}
		});
		listView.setOnLoadMoreListener(new MultiColumnListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// With no more pages, load-more does nothing at all and shows no message.
				if (page.hasMore())
					getUsers();
			}
		});
		// The dialog is shown only for the first load; refresh and load-more do not show it.
		loadingDialog.show();
		getUsers();

	}

	private void getUsers() {
		// loadStart gets false for page 0 and true for any later page.
		if (page.getCurrentPage() == 0)
			loadStart(false);
		else
			loadStart(true);
		HttpRequestHelper.getInstance(context).getHotUserList(page,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Loading is ended and the pull indicator stopped before parsing, so a
						// reply that cannot be parsed still leaves the list usable.
						loadEnd();
						listView.onRefreshComplete();
						try {
							Message msg = new Message(new JSONObject(new String(
									responseBody)));
							// The page is replaced only when the result flag is set. Otherwise no
							// items, so the last page is not appended again.
							if (msg.isResult())
								page.initPage(HotUser.getPage(msg.getData()));
							else
								page.initPage(null);

							// page.isRefresh() decides whether the new items replace the list or
							// are appended to it.
							if (page.isRefresh())
								adapter.refresh(page.getList());
							else
								adapter.loadMore(page.getList());
						} catch (Exception e) {
							// A parse error is only logged, and the adapter keeps its old items.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						loadEnd();
						listView.onRefreshComplete();
						// A failure is only logged: there is no retry and no message to the user.
						error.printStackTrace();
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// A push launch with no running app opens SplashActivity first, so finishing does
				// not leave the user with no screen.
				if(isPush&&!ExitApplication.getInstance().isRunning()){
					Intent intent = new Intent(this, SplashActivity.class);
					startActivity(intent);
				}
				this.finish();
				break;
			case R.id.action_be_hot_user:
				Intent intent = new Intent(this, BeHotUserTipActivity.class);
				startActivity(intent);
				break;
			default:
				r = super.onOptionsItemSelected(item);
				break;
		}
		return r;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			// Same push check as the Home path; the activity is finished either way.
			if(isPush&&!ExitApplication.getInstance().isRunning()){
				Intent intent = new Intent(this, SplashActivity.class);
				startActivity(intent);
			}
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.be_hot_user, menu);
		return super.onCreateOptionsMenu(menu);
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
