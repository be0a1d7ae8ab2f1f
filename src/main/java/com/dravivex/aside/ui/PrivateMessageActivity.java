/*
 * Shows the private-message thread with one other user and sends new messages into it. When the
 * screen is opened from a push it already has the conversation id and loads messages at once.
 * Otherwise it first asks the server for the conversation with the user id it was given, then
 * loads. getMessages fills the shared page and adapter on the first load, on each pull and after
 * each successful send. The isLoading flag is shared by loading and sending, so only one of them
 * runs at a time.
 */
package com.dravivex.aside.ui;

import android.app.ActionBar;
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

public class PrivateMessageActivity extends BaseActivity {

	private SystemMessageAdapter adapter;
	private PullToRefreshListView listView;
	private EditText etComment;
	/**
	 * Server id of the thread, sent with every page request and every message; it comes from the
	 * push intent (default -1) or from the lookup, and 0 stops loading.
	 */
	private int conversationId;
	private boolean isPush = false; // 是否是推送消息跳转过来的
	/**
	 * Set only when the screen is not opened from a push; it is the id passed to the conversation
	 * lookup.
	 */
	private String userId;
	Dialog sendLoading;
	private ImageView btnSend;
	/**
	 * Paging state shared by the first load, the pull handler and the send path: each response is
	 * merged into it, a pull asks it whether more exists, and a successful send resets it.
	 */
	Page<SystemMessage> page;
	/**
	 * Closes the pull-to-refresh header when a pull has nothing more to load, or comes while a
	 * load or a send is running.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			listView.onRefreshComplete();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_message);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		context = this;

		ExitApplication.getInstance().addActivity(this);

		// Only the exact push action counts; any other or null action takes the user-id path.
		String action = getIntent().getAction();
		if ("ACTION.ASIDE.PUSH".equals(action)) {
			isPush = true;
		} else {
			isPush = false;
		}

		initViews();
		// Shown before either request starts; the lookup path closes it itself when the id stays 0
		// or the request fails.
		loadingDialog.show();
		page = new Page<SystemMessage>();
		sendLoading = Utility.createLoadingDialog(context, "正在发送..");
		if (isPush) {
			// Here "id" is read as an int, while the non-push path reads the same key as a String.
			conversationId = getIntent().getIntExtra("id", -1);
			getMessages();
		} else {
			userId = getIntent().getStringExtra("id");
			getConversationId();
		}
	}

	/**
	 * 获取会话的id
	 */
	private void getConversationId() {
		// Looks up the conversation with userId. If the response has no "id", conversationId keeps
		// its current value (0 on first load), and 0 means nothing is loaded. If "is_send" is
		// false, the send button stops responding and the server's text is shown. A failed request
		// closes the loading dialog and says so.
		HttpRequestHelper.getInstance(context).getConversationId(userId,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] bytes) {
						try {
							com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(getJsonObject(bytes));
							if (msg.isResult()) {
								JSONObject json = msg.getData();
								boolean isSend = true;
								String message = "";
								if (json != null) {
									if (!json.isNull("id")) {
										conversationId = json.getInt("id");
									}
									if (!json.isNull("is_send")) {
										isSend = json.getBoolean("is_send");
									}
									if (!json.isNull("message")) {
										message = json.getString("message");
									}
								}
								if (conversationId != 0) {
									getMessages();
								} else {
									loadingDialog.dismiss();
								}
								if (!isSend) {
									btnSend.setClickable(false);
									showToast(message);
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						error.printStackTrace();
						loadingDialog.dismiss();
						showToastCenter(getString(R.string.network_error));
					}
				});
	}

	/**
	 * Skipped while a load or a send is running; a pull then only closes its header. Page 1
	 * replaces the list and scrolls to its last item. Later pages are added, and the selection
	 * moves to the last index of the new page, e.g. 19 for a 20-item page.
	 */
	private void getMessages() {
		if (!isLoading) {
			loadStart(false);
			HttpRequestHelper.getInstance(context).getConversationMsg(
					conversationId, page, new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] bytes) {
							loadEnd();
							// The header is closed on both success and failure, so a pull never
							// stays open after a reply.
							listView.onRefreshComplete();
							try {
								com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(new JSONObject(
										new String(bytes)));
								if (msg.isResult()) {
									// A null page from the parser leaves both the list and the
									// paging state unchanged.
									Page<SystemMessage> p = SystemMessage
											.getPage(msg.getData());
									if (p != null) {
										page.initPage(p);
										if (page.getCurrentPage() == 1) {
											adapter.refresh(page.getList());
											listView
													.getRefreshableView()
													.setSelection(adapter
															.getCount() - 1);
										} else {
											adapter.add(page.getList());
											int index = page.getList().size() - 1;
											listView
													.getRefreshableView()
													.setSelection(index);
										}
									}
									if (adapter.getCount() == 0)
										;
								} else {
									// A false result shows the server's own message text instead
									// of changing the list.
									showToastCenter(msg.getMsg());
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
							loadEnd();
							showToastCenter(getString(R.string.network_error));
							listView.onRefreshComplete();
						}
					});
		} else {
			handler.sendEmptyMessage(0);
		}
	}

	private void initViews() {
		setTitle("私信");
		listView = (PullToRefreshListView) findViewById(R.id.listview);
		listView.getLoadingLayoutProxy().setRefreshingLabel("加载中..");
		listView.getLoadingLayoutProxy().setPullLabel("加载更多记录");
		listView.getLoadingLayoutProxy().setReleaseLabel("松开加载");
		listView.getLoadingLayoutProxy().setLoadingDrawable(
				getResources().getDrawable(R.drawable.ptr_down));
		adapter = new SystemMessageAdapter(context);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull asks for the next page only when page reports more; otherwise the handler
				// just closes the header.
				if (page.hasMore()) {
					getMessages();
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		});
		etComment = (EditText) findViewById(R.id.et_comment);
		etComment.setHint("发送私信");
		btnSend = (ImageView) findViewById(R.id.btn_send);
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = etComment.getText().toString();
				// The send method reads the field again itself, so this check and the send see the
				// same text only because both run on the UI thread.
				if (!TextUtils.isEmpty(content)) {
					sendMessage2User();
				} else {
					showToastCenter("请输入内容！");
				}

			}
		});
	}

	/**
	 * 发送私信
	 */
	private void sendMessage2User() {
		// A send is refused while a load runs, and loads are skipped until this send's response
		// arrives.
		if (!isLoading) {
			isLoading = true;
			String content = etComment.getText().toString();
			JSONObject json = new JSONObject();
			try {
				// conversation_id goes both in the body and as the first argument to sendMsg2User;
				// content and user name are encoded first.
				json.put("conversation_id", conversationId);
				json.put("content", HttpRequestHelper.encode(content));
				json.put("user_name",
						HttpRequestHelper.encode(Preferences.getUserName()));
				json.put("account_id", Preferences.getAccountId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HttpRequestHelper.getInstance(context).sendMsg2User(conversationId,
					json.toString(), new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] bytes) {
							// Cleared before the reload at success, because getMessages does
							// nothing while isLoading is true.
							isLoading = false;
							try {
								com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(new JSONObject(
										new String(bytes)));
								if (msg.isResult()) {
									// Reset before reloading so the list is fetched again with the
									// new message included.
									page.initPage();
									getMessages();
								} else {
									showToastCenter(msg.getMsg());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The input is emptied on any successful HTTP reply, even when the
							// server refuses the message or the body is not JSON; a network
							// failure keeps the text.
							etComment.setText("");
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							isLoading = false;
							error.printStackTrace();
							showToast(getString(R.string.network_error));
						}
					});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isTrue = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// When the screen came from a push and the app is not running, SplashActivity is
			// started before finishing so closing leads into the app.
			if (isPush && !ExitApplication.getInstance().isRunning()) {
				Intent intent = new Intent(this, SplashActivity.class);
				startActivity(intent);
			}
			finish();
			isTrue = true;
			break;
		default:
			isTrue = super.onOptionsItemSelected(item);
			break;
		}
		return isTrue;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isPush && !ExitApplication.getInstance().isRunning()) {
				Intent intent = new Intent(this, SplashActivity.class);
				startActivity(intent);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		// Analytics session tracking is paired with onPause below; each call must stay in its
		// lifecycle method.
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
