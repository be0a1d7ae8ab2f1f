/*
 * Lists the user's private conversations fetched from the server and lets the user open or
 * bulk-delete them. getList loads the first page into page and the adapter, then toggles the
 * empty-state image and the edit menu item. The edit item is a two-step toggle kept in hasShow.
 * The first tap shows checkboxes; the second either leaves edit mode when nothing is checked, or
 * asks for confirmation and deletes the checked ids on the server. Once the server reports
 * success, the rows are removed from the adapter and edit mode ends.
 */
package com.dravivex.aside.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.ConversationAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Conversation;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.Page;
import com.dravivex.util.Utility;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;

public class MyConversationListActivity extends BaseActivity {
	private ListView listView;
	/**
	 * Paging state, filled from the server response by initPage.
	 */
	private Page<Conversation> page;
	ConversationAdapter adapter;
	/**
	 * Set in onCreateOptionsMenu; both the list callback and the edit toggle change its visibility
	 * or title, so the menu must exist before they run.
	 */
	private MenuItem menuDelete;
	private ImageView ivNodata;
	/**
	 * True while checkboxes are shown, which turns the next tap on the edit item into a delete.
	 */
	private boolean hasShow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_standard);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("我的私信");
		ivNodata = (ImageView) findViewById(R.id.v_no_data);
		ivNodata.setImageResource(R.drawable.ic_no_primsg);
		listView = (ListView) findViewById(R.id.listview);
		page = new Page<Conversation>();
		adapter = new ConversationAdapter(context);
		listView.setAdapter(adapter);
		getList();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opens the chat with the other participant's account id.
				Intent intent = new Intent(context, PrivateMessageActivity.class);
				intent.putExtra("id", adapter.getItem(position).getToUser()
						.getAccountId());
				// Clears the unread count locally before opening, so the row no longer shows it on
				// return.
				adapter.getItem(position).setCount(0);
				adapter.notifyDataSetChanged();
				startActivity(intent);
			}
		});
	}

	/**
	 * Only a response whose Message reports a result updates the list; a parse exception is
	 * printed and the list is left unchanged, and a failed request does nothing.
	 */
	private void getList() {
		HttpRequestHelper.getInstance(context).getMyConversationsList(page,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							Message msg = new Message(
									getJsonObject(responseBody));
							if (msg.isResult()) {
								page.initPage(Conversation.getPage(msg
										.getData()));
								adapter.refresh(page.getList());
								// An empty list shows the no-data image and hides the edit item,
								// since there is nothing to delete.
								if (adapter.getCount() == 0) {
									ivNodata.setVisibility(View.VISIBLE);
									menuDelete.setVisible(false);
								} else {
									ivNodata.setVisibility(View.GONE);
									menuDelete.setVisible(true);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.private_msg, menu);
		menuDelete = menu.findItem(R.id.action_compled);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_compled:
			if (hasShow == false) {
				adapter.setShowCb(true);
				menuDelete.setTitle("删除");
				hasShow = true;
			} else {
				final ArrayList<Integer> ids = adapter.getDeleteIds();
				// Ids of the rows whose checkboxes are ticked.
				if (!ids.isEmpty()) {
					for (int id : ids) {
						System.out.println(" id : " + id);
					}
					Utility.createConfrmDialog(context, "确定要删除吗？",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									HttpRequestHelper
											.getInstance(context)
											.removeConversations(
													ids,
													new AsyncHttpResponseHandler() {

														@Override
														public void onSuccess(
																int arg0,
																Header[] arg1,
																byte[] responseBody) {
															try {
																Message msg = new Message(
																		getJsonObject(responseBody));
																// Rows are removed from the adapter only after the
																// server reports success; on failure the rows and
																// edit mode stay as they were.
																if (msg.isResult()) {
																	showToast(msg
																			.getMsg());
																	adapter.setShowCb(false);
																	hasShow = false;
																	menuDelete
																			.setTitle("编辑");
																	adapter.removeIds();
																}
															} catch (Exception e) {
																e.printStackTrace();
															}
														}

														@Override
														public void onFailure(
																int arg0,
																Header[] arg1,
																byte[] responseBody,
																Throwable arg3) {
															// The failure body is parsed as a Message to show
															// the server's text; an unreadable body only prints
															// the exception.
															try {
																Message msg = new Message(
																		getJsonObject(responseBody));
																showToast(msg
																		.getMsg());
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													});
								}

							}).show();

				} else {
					// With nothing checked, the second tap simply leaves edit mode.
					adapter.setShowCb(false);
					hasShow = false;
					menuDelete.setTitle("编辑");
				}
			}
			break;
		default:
			// Other items go to the base class; handled items return true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onResume() {
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
