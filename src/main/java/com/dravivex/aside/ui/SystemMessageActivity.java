/*
 * Shows a paged list of system messages in a pull-to-refresh list and lets the user post a new
 * message to it. onCreate builds the views, shows the loading dialog and calls getMessages for the
 * first page. After that, each pull calls getMessages again while page reports more, and a
 * successful send resets page and reloads. sendMessage2System holds isLoading set for the length
 * of its request, and getMessages starts nothing while it is set. When the screen was opened with
 * the push action, Back and Up first start SplashActivity if ExitApplication reports the app as
 * not running.
 */
package com.dravivex.aside.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.SystemMessageAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Page;
import com.dravivex.aside.entity.SystemMessage;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回复系统消息界面<br/>
 * 1、标签：系统消息<br/>
 */
public class SystemMessageActivity extends BaseActivity {
	private PullToRefreshListView listView;

	private SystemMessageAdapter adapter;

	/**
	 * Paging state shared by three places: getMessages passes it to the request and merges each
	 * reply into it, the refresh listener asks it hasMore, and sendMessage2System resets it before
	 * reloading.
	 */
	Page<SystemMessage> page;

	private EditText etComment;

	private ImageView btnSend;

	Dialog sendLoading;

	/**
	 * Set once in onCreate from the intent action and read by onOptionsItemSelected and onKeyDown
	 * to decide whether to start SplashActivity before finishing.
	 */
	private boolean isPush = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_message);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		context = this;
		ExitApplication.getInstance().addActivity(this);
		// 判断是否通知栏打开
		if ("ACTION.ASIDE.PUSH".equals(getIntent().getAction())) {
			isPush = true;
		} else {
			isPush = false;
		}
		initViews();
		// loadingDialog is inherited from BaseActivity and is shown before the first request goes
		// out.
		loadingDialog.show();

		// Must be created before getMessages, which hands it to getSystemMessageList, and before
		// any pull, since onRefresh calls page.hasMore().
		page = new Page<SystemMessage>();
		sendLoading = Utility.createLoadingDialog(context, "正在发送..");
		getMessages();
	}

	/**
	 * Any message posted here just closes the pull indicator, so paths that send no request still
	 * end the refresh animation through the main looper instead of inside onRefresh.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			listView.onRefreshComplete();
		}
	};

	/**
	 * 获取列表数据
	 */
	private void getMessages() {
		// No request is sent while isLoading is set (sendMessage2System sets the same flag); a pull
		// then only closes its indicator.
		if (!isLoading) {
			loadStart(false);
			HttpRequestHelper.getInstance(context).getSystemMessageList(page, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] content) {
					loadEnd();
					listView.onRefreshComplete();
					try {
						com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(new JSONObject(
								new String(content)));
						if (msg.isResult()) {
							// This local page is the server's reply and shadows the field;
							// initPage folds it into the field, whose current page number then
							// picks the branch below.
							Page<SystemMessage> page = SystemMessage.getPage(msg.getData());
							if (page != null) {
								SystemMessageActivity.this.page.initPage(page);
								// The first page replaces the adapter contents and scrolls to the
								// last row; a later page is added and the selection goes to the
								// last index of that batch, so a batch of 20 selects row 19.
								if (SystemMessageActivity.this.page.getCurrentPage() == 1) {
									adapter.refresh(SystemMessageActivity.this.page.getList());
									listView.getRefreshableView().setSelection(adapter.getCount() - 1);
								} else {
									adapter.add(SystemMessageActivity.this.page.getList());
									int index = SystemMessageActivity.this.page.getList().size() - 1;
									listView.getRefreshableView().setSelection(index);
								}
							}
							// Checked after any successful result, so the toast also appears when
							// the reply carried no page and the adapter was already empty.
							if (adapter.getCount() == 0) {
								showToastCenter("暂无数据");
							}
						} else {
							showToastCenter(msg.getMsg());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] content, Throwable error) {
					error.printStackTrace();
					Utility.sendErrorToSentry(context, error);
					loadEnd();
					showToastCenter(getString(R.string.network_error));
					listView.onRefreshComplete();
				}
			});
		} else {
			// Reached when a send is in progress, so a pull only closes its indicator.
			handler.sendEmptyMessage(0);
		}

	}

	/**
	 * 对各个控件进行设置、适配、填充数据
	 */
	private void initViews() {
		setTitle("系统消息");
		listView = (PullToRefreshListView) findViewById(R.id.listview);
		listView.getLoadingLayoutProxy().setRefreshingLabel("加载中..");
		listView.getLoadingLayoutProxy().setPullLabel("加载更多记录");
		listView.getLoadingLayoutProxy().setReleaseLabel("松开加载");
		listView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ptr_down));
		adapter = new SystemMessageAdapter(context);
		listView.setAdapter(adapter);

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// With no more pages no request is made; the toast is shown and the indicator is
				// closed through the handler.
				if (page.hasMore()) {
					getMessages();
				} else {
					showToastCenter("无更多记录");
					handler.sendEmptyMessage(0);
				}
			}
		});
		etComment = (EditText) findViewById(R.id.et_comment);
		btnSend = (ImageView) findViewById(R.id.btn_send);
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String comment = etComment.getText().toString();
				// Only an empty field is rejected; text made of spaces is still sent.
				if (!TextUtils.isEmpty(comment)) {
					sendMessage2System();
				} else {
					showToastCenter("请输入内容！");
				}
			}
		});

	}

	/**
	 * 发送新消息
	 */
	private void sendMessage2System() {
		if (!isLoading) {
			// Set before the request so a second tap on send, or a pull, starts nothing until a
			// response arrives.
			isLoading = true;
			String content = etComment.getText().toString();
			JSONObject json = new JSONObject();
			try {
				// conversation_id is the fixed value 1; content and user_name go through
				// HttpRequestHelper.encode, while account_id is put as returned by Preferences.
				json.put("conversation_id", 1);
				json.put("content", HttpRequestHelper.encode(content));
				json.put("user_name", HttpRequestHelper.encode(Preferences.getUserName()));
				json.put("account_id", Preferences.getAccountId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HttpRequestHelper.getInstance(context).sendMessage2System(json.toString(), new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] content) {
					// Cleared before getMessages below, otherwise that call would see the flag and
					// send nothing.
					isLoading = false;
					try {
						com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(new JSONObject(
								new String(content)));
						if (msg.isResult()) {
							// page is reset before reloading so the list is fetched again from a
							// fresh page state instead of the next page.
							page.initPage();
							getMessages();
						} 
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The field is cleared after any successful response, even when the server's
					// result is false or the reply fails to parse; on a network failure the text
					// is kept.
					etComment.setText("");

				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] content, Throwable error) {
					isLoading = false;
					error.printStackTrace();
					showToast(getString(R.string.network_error));
				}
			});
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:// 监听导航按钮
			if (isPush && !ExitApplication.getInstance().isRunning()) {
				// 跳转到启动页
				Intent intent = new Intent(this, SplashActivity.class);
				startActivity(intent);
			}
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isPush && !ExitApplication.getInstance().isRunning()) {
				// 跳转到启动页
				Intent intent = new Intent(this, SplashActivity.class);
				startActivity(intent);
			}
			// The activity finishes, yet the key is still passed on to super.onKeyDown.
			finish();
		}
		return super.onKeyDown(keyCode, event);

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
