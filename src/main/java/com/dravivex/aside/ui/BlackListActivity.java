package com.dravivex.aside.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.Page;
import com.dravivex.aside.entity.UserInfo;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * 黑名单: the users the signed-in user has blocked, page by page. Each row's button unblocks that
 * user and drops the row.
 */
public class BlackListActivity extends BaseActivity {

	private PullToRefreshListView listView;

	private BlackUserAdapter adapter;

	private Page<UserInfo> page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_black_user_list);
		ExitApplication.getInstance().addActivity(this);
		setTitle(R.string.black_user_list);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		page = new Page<UserInfo>();

		listView = (PullToRefreshListView) findViewById(R.id.lv_timeline);
		listView.getLoadingLayoutProxy().setPullLabel("");
		listView.getLoadingLayoutProxy().setRefreshingLabel("");
		listView.getLoadingLayoutProxy().setReleaseLabel("");
		listView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ptr_down));
		listView.getRefreshableView().addFooterView(footer);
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
				if (page.hasMore())
					getList();
			}
		});
		adapter = new BlackUserAdapter(context);
		listView.setAdapter(adapter);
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
		HttpRequestHelper.getInstance(context).getBlackUserList(page, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				loadEnd();
				listView.onRefreshComplete();
				try {
					Message msg = new Message(getJsonObject(responseBody));
					// A false result gives no items, so the last page is not appended again.
					if (msg.isResult())
						page.initPage(UserInfo.getPage(msg.getData()));
					else
						page.initPage(null);
					if (page.isRefresh())
						adapter.refresh(page.getList());
					else
						adapter.loadMore(page.getList());
					if (adapter.getCount() == 0)
						showToastCenter("黑名单里还没有人");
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

	/**
	 * Unblocks one user. The row goes only when the server accepts, and the server's message is
	 * shown either way.
	 */
	private void removeBlackUser(final UserInfo user) {
		HttpRequestHelper.getInstance(context).removeBlackUser(user.getUserId(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					Message msg = new Message(getJsonObject(responseBody));
					if (msg.isResult())
						adapter.remove(user);
					showToast(msg.getMsg());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				showToast(getString(R.string.network_error));
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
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

	/**
	 * Rows of blackuser_item: avatar, name and the unblock button.
	 */
	private class BlackUserAdapter extends BaseAdapter {

		private Context context;
		private List<UserInfo> list = new ArrayList<UserInfo>();

		BlackUserAdapter(Context context) {
			this.context = context;
		}

		public void refresh(List<UserInfo> users) {
			list.clear();
			list.addAll(users);
			notifyDataSetChanged();
		}

		public void loadMore(List<UserInfo> users) {
			list.addAll(users);
			notifyDataSetChanged();
		}

		public void remove(UserInfo user) {
			list.remove(user);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public UserInfo getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(context).inflate(R.layout.blackuser_item, parent, false);
				holder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
				holder.tvUsername = (TextView) convertView.findViewById(R.id.tv_username);
				holder.btnRemove = convertView.findViewById(R.id.btn_remove_blackuser);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final UserInfo bean = list.get(position);
			holder.tvUsername.setText(bean.getUserName());
			if (TextUtils.isEmpty(bean.getUserAvatar()))
				holder.ivAvatar.setImageResource(R.drawable.ic_avatar_def2);
			else
				ImageLoader.getInstance().displayImage(bean.getUserAvatar(), holder.ivAvatar);
			// Rebound on every bind, since rows are recycled.
			holder.btnRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeBlackUser(bean);
				}
			});
			return convertView;
		}

		class Holder {
			public ImageView ivAvatar;
			public TextView tvUsername;
			public View btnRemove;
		}
	}
}
