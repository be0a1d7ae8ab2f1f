package com.dravivex.aside.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.UserInfo;
import com.dravivex.aside.entity.Visitor;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

import java.util.ArrayList;

/**
 * 最近访客: the visitors of the signed-in user's page, from the "userInfo" extra. When the caller
 * had no user info yet, it is fetched here. A row opens the visitor's page.
 */
public class VisitorActivity extends BaseActivity {

	private VisitorAdapter adapter;

	private ImageView vNoData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_standard);
		ExitApplication.getInstance().addActivity(this);
		setTitle(R.string.title_visitor);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		findViewById(R.id.loading).setVisibility(View.GONE);
		vNoData = (ImageView) findViewById(R.id.v_no_data);
		vNoData.setImageResource(R.drawable.ic_no_visitor);
		vNoData.setVisibility(View.GONE);
		ListView listView = (ListView) findViewById(R.id.listview);
		adapter = new VisitorAdapter(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Visitor visitor = adapter.getItem(position);
				if (visitor.getUser() != null && !TextUtils.isEmpty(visitor.getUser().getAccountId())) {
					Intent intent = new Intent(context, UserTimelineActivity.class);
					intent.putExtra("userId", visitor.getUser().getAccountId());
					startActivity(intent);
				}
			}
		});

		UserInfo userInfo = (UserInfo) getIntent().getSerializableExtra("userInfo");
		if (userInfo != null) {
			showVisitors(userInfo.getVisitors());
		} else {
			getMeInfo();
		}
	}

	private void showVisitors(ArrayList<Visitor> visitors) {
		if (visitors != null)
			adapter.refresh(visitors);
		vNoData.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	private void getMeInfo() {
		loadingDialog.show();
		HttpRequestHelper.getInstance(context).getMeInfo(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				loadEnd();
				try {
					Message msg = new Message(getJsonObject(responseBody));
					if (msg.isResult())
						showVisitors(new UserInfo(msg.getData()).getVisitors());
					else
						showVisitors(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				Utility.sendErrorToSentry(context, error);
				loadEnd();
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
	 * Rows of visitor_item: avatar, name, when the visit was and where it came from.
	 */
	private static class VisitorAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<Visitor> list = new ArrayList<Visitor>();

		VisitorAdapter(Context context) {
			this.context = context;
		}

		public void refresh(ArrayList<Visitor> visitors) {
			list.clear();
			list.addAll(visitors);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Visitor getItem(int position) {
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
				convertView = LayoutInflater.from(context).inflate(R.layout.visitor_item, parent, false);
				holder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
				holder.tvUsername = (TextView) convertView.findViewById(R.id.tv_username);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			Visitor bean = list.get(position);
			String avatar = null;
			if (bean.getUser() != null) {
				holder.tvUsername.setText(bean.getUser().getUsername());
				avatar = bean.getUser().getAvater();
			} else {
				holder.tvUsername.setText("");
			}
			if (TextUtils.isEmpty(avatar))
				holder.ivAvatar.setImageResource(R.drawable.ic_avatar_def2);
			else
				ImageLoader.getInstance().displayImage(avatar, holder.ivAvatar);
			holder.tvTime.setText(bean.getTime() == null ? "" : Utility.getRelativeDate(context, bean.getTime()));
			holder.tvDistance.setText(bean.getDistance());
			return convertView;
		}

		class Holder {
			public ImageView ivAvatar;
			public TextView tvUsername;
			public TextView tvTime;
			public TextView tvDistance;
		}
	}
}
