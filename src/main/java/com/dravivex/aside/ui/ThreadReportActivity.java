/*
 * Lets the user pick one report reason and submit a report on a post or on a reply. onCreate reads
 * the "id" and "comment_id" extras, and a comment_id above 0 loads the reply menu, otherwise the
 * post menu. initMenu fills ThreadReportAdapter with the reasons, which are shown in a
 * single-choice list. The send action takes the checked row, submits reportThread with both ids
 * and that reason's value, and broadcasts ACTION_REPORT_FINISH once the request returns either
 * way. The screen closes only on success.
 */
package com.dravivex.aside.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.FeedbackMenu;
import com.dravivex.aside.entity.Message;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子举报界面<br/>
 * 1、标签：举报<br/>
 */
public class ThreadReportActivity extends Activity {

	private ListView mListView;

	private ThreadReportAdapter mAdapter;

	private Context context;

	/**
	 * The reported item's id from the "id" extra, 0 when the extra is absent.
	 */
	private int id;

	/**
	 * From the "comment_id" extra; 0 when absent, which selects the post menu, and any value above
	 * 0 selects the reply menu.
	 */
	private int commendId;

	private ArrayList<FeedbackMenu> menus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thread_report);
		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle("举报");
		context = this;
		ExitApplication.getInstance().addActivity(this);
		id = getIntent().getIntExtra("id", 0);
		commendId = getIntent().getIntExtra("comment_id", 0);
		mListView = (ListView) findViewById(R.id.lv_error_link_commit);
		// Single choice mode is what lets getCheckedItemPosition report the one row the user
		// picked.
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mAdapter = new ThreadReportAdapter();
		mListView.setAdapter(mAdapter);

		// false为帖子的举报菜单 true为回复的评论
		if (commendId > 0) {
			initMenu(true);
		} else {
			initMenu(false);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feedback, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:// 监听导航按钮
			finish();
			result = true;
			break;
		case R.id.action_menu_send:
			int position = mListView.getCheckedItemPosition();
			// -1 means no row is checked, so nothing is sent and false is returned.
			if (position == -1) {
				Toast.makeText(context, "请选择举报类型", Toast.LENGTH_SHORT).show();
				result = false;
				break;
			}
			// The checked position indexes the adapter's current list, so it is only valid after
			// initMenu has filled the list.
			FeedbackMenu selectedMenu = (FeedbackMenu) mAdapter.getItem(position);
			// 向服务器提交举报的消息
			HttpRequestHelper.getInstance(context).reportThread(commendId, id, selectedMenu.getValue(),
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] response) {
							try {
								Message msg = new Message(new JSONObject(new String(response)));
								Toast.makeText(context, msg.getMsg(), Toast.LENGTH_SHORT).show();
								// The server's message is shown as a toast, and the same broadcast
								// is sent from the catch block, so listeners hear of the finish
								// whether or not the reply parses.
								sendBroadcast(new Intent("ACTION_REPORT_FINISH"));
							} catch (JSONException e) {
								e.printStackTrace();
								sendBroadcast(new Intent("ACTION_REPORT_FINISH"));
							}
							// Reached on any successful response; onFailure sends the broadcast
							// but leaves the screen open.
							finish();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
							sendBroadcast(new Intent("ACTION_REPORT_FINISH"));
						}
					});
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * 获取菜单
	 * 
	 * @param isComment true为回复的举报菜单，false为帖子的举报菜单
	 */
	private void initMenu(boolean isComment) {
		HttpRequestHelper.getInstance(this).getFeedbackMenu(isComment, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] content) {
				// The parsed reasons are kept in menus and handed to the adapter, which then shows
				// them as the choices.
				menus = FeedbackMenu.getMenus(new String(content));
				mAdapter.refresh(menus);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] content, Throwable error) {
				error.printStackTrace();
				Utility.sendErrorToSentry(context, error);
				Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
		});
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

	public class ThreadReportAdapter extends BaseAdapter {
		ArrayList<FeedbackMenu> list;

		public ThreadReportAdapter() {
			list = new ArrayList<FeedbackMenu>();
		}

		/**
		 * 重新设置列表数据并刷新
		 * 
		 * @param list
		 */
		public void refresh(ArrayList<FeedbackMenu> list) {
			// The adapter keeps the passed list itself rather than a copy, so getCount and getView
			// read that list directly.
			this.list = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				// Each row is inflated once and its CheckedTextView is cached in a Holder on the
				// view's tag; recycled rows only get new text.
				convertView = LayoutInflater.from(context).inflate(R.layout.checked_single_item, null);
				holder.item = (CheckedTextView) convertView.findViewById(R.id.cb_item);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			FeedbackMenu bean = list.get(position);
			// Only the reason's description is set here; the adapter never sets a row's checked
			// state.
			holder.item.setText(bean.getDescription());
			return convertView;
		}

		class Holder {
			public CheckedTextView item;
		}
	}

}
