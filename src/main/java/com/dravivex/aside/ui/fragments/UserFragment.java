/*
 * Lists nearby users in a pull-to-refresh list, driven by one shared Page object. Pulling down and
 * tapping the empty-state image both reset the page and call getList. Reaching the last row calls
 * getList again while the page reports more. getList sends the stored longitude and latitude with
 * the page. On success the parsed page either replaces or extends the adapter's rows, depending on
 * the page's refresh flag. isLoading, loadStart, loadEnd, footer and context are inherited from
 * BaseFragment.
 */
package com.dravivex.aside.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.aside.BaseFragment;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.AsideUser;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.Page;
import com.dravivex.aside.ui.UserTimelineActivity;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * 身边: people near the current location, page by page, nearest first as the server sends them.
 * A row opens that user's page.
 */
public class UserFragment extends BaseFragment {

	private PullToRefreshListView listView;

	private UserAdapter adapter;

	private View vLoading;

	private ImageView vNoData;

	/**
	 * Paging state shared by every load. initPage() resets it before a fresh load, and
	 * initPage(result) absorbs each server page. After that, isRefresh decides whether the rows
	 * replace or extend the list.
	 */
	private Page<AsideUser> page;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		page = new Page<AsideUser>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_aside_user_list, null);
		vLoading = view.findViewById(R.id.loading);
		vNoData = (ImageView) view.findViewById(R.id.v_no_data);
		// Tapping the empty-state image reloads from the first page.
		vNoData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the list again, because both result handlers hide it when the adapter is
				// empty.
				listView.setVisibility(View.VISIBLE);
				vLoading.setVisibility(View.VISIBLE);
				vNoData.setVisibility(View.GONE);
				page.initPage();
				getList();
			}
		});

		listView = (PullToRefreshListView) view.findViewById(R.id.lv_timeline);
		// The footer is added before setAdapter is called, which older Android versions require.
		listView.getRefreshableView().addFooterView(footer);
		// Empty labels leave only the drawable as the pull indicator.
		listView.getLoadingLayoutProxy().setPullLabel("");
		listView.getLoadingLayoutProxy().setRefreshingLabel("");
		listView.getLoadingLayoutProxy().setReleaseLabel("");
		listView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ptr_down));
		adapter = new UserAdapter(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The list's own first row is not an adapter item, and the footer comes after the
				// items.
				int index = position - 1;
				// A row whose user is missing has no account to open, so a tap on it does nothing.
				if (index >= 0 && index < adapter.getCount() && adapter.getItem(index).getUser() != null) {
					Intent intent = new Intent(context, UserTimelineActivity.class);
					intent.putExtra("userId", adapter.getItem(index).getUser().getAccountId());
					startActivity(intent);
				}
			}
		});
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
				// hasMore reflects the last page absorbed. Repeated last-row events during a load
				// reach getList, which drops them.
				if (page.hasMore()) {
					getList();
				} else {
					showToastCenter("附近没有更多的人啦");
				}
			}
		});

		vLoading.setVisibility(View.VISIBLE);
		getList();
		return view;
	}

	/**
	 * Sends the stored location as "lon,lat". A call made while a load runs is dropped.
	 */
	private void getList() {
		if (isLoading)
			return;
		// A current page of 0 counts as the first load and passes false to loadStart; any later
		// page passes true.
		if (page.getCurrentPage() == 0)
			loadStart(false);
		else
			loadStart(true);

		// The location is the pair Preferences last stored, joined with longitude first, for
		// example "116.4,39.9".
		HttpRequestHelper.getInstance(context).getAsideUser(Preferences.getLon() + "," + Preferences.getLat(), page,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						// The load is ended and the spinner hidden before parsing. An exception in
						// the try below is therefore only printed and cannot leave the list stuck
						// loading.
						loadEnd();
						listView.onRefreshComplete();
						vLoading.setVisibility(View.GONE);
						try {
							Message msg = new Message(getJsonObject(responseBody));
							// Page state and rows change only when the result flag is set.
							if (msg.isResult()) {
								page.initPage(AsideUser.getPage(msg.getData()));
								if (page.isRefresh())
									adapter.refresh(page.getList());
								else
									adapter.loadMore(page.getList());
							}

							// Checked even when the result flag is off, so an empty first answer
							// shows the no-data image instead of a blank list.
							if (adapter.getCount() == 0) {
								vNoData.setImageResource(R.drawable.ic_no_data2);
								vNoData.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						// Logs the error and passes it to sendErrorToSentry, then runs the same
						// loading cleanup as onSuccess.
						error.printStackTrace();
						Utility.sendErrorToSentry(context, error);
						loadEnd();
						listView.onRefreshComplete();
						vLoading.setVisibility(View.GONE);
						// With rows already shown a failure only toasts; with none the error image
						// replaces the list, and tapping it retries.
						if (adapter.getCount() == 0) {
							vNoData.setImageResource(R.drawable.ic_no_data1);
							vNoData.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						} else
							showToast(getString(R.string.network_error));
					}
				});
	}

	/**
	 * Rows of user_item: avatar, name, latest words, distance and time.
	 */
	private static class UserAdapter extends BaseAdapter {

		private Context context;
		/**
		 * The adapter owns its own copy of the rows. refresh clears and refills it, and loadMore
		 * appends to it. Both then call notifyDataSetChanged so the list redraws.
		 */
		private List<AsideUser> list = new ArrayList<AsideUser>();

		UserAdapter(Context context) {
			this.context = context;
		}

		public void refresh(List<AsideUser> users) {
			list.clear();
			list.addAll(users);
			notifyDataSetChanged();
		}

		public void loadMore(List<AsideUser> users) {
			list.addAll(users);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public AsideUser getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Rows are recycled. A new view is inflated once and its child views cached in a
			// Holder tag; later calls reuse that view and only rebind its data.
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(context).inflate(R.layout.user_item, parent, false);
				holder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
				holder.tvUsername = (TextView) convertView.findViewById(R.id.tv_username);
				holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
				holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			AsideUser bean = list.get(position);
			// Every branch sets both the name and the avatar, so a recycled row never keeps the
			// previous user's picture or name.
			if (bean.getUser() != null) {
				holder.tvUsername.setText(bean.getUser().getUsername());
				if (TextUtils.isEmpty(bean.getUser().getAvater()))
					holder.ivAvatar.setImageResource(R.drawable.ic_avatar_def2);
				else
					ImageLoader.getInstance().displayImage(bean.getUser().getAvater(), holder.ivAvatar);
			} else {
				holder.tvUsername.setText("");
				holder.ivAvatar.setImageResource(R.drawable.ic_avatar_def2);
			}
			holder.tvContent.setText(bean.getContent());
			holder.tvDistance.setText(bean.getDistance());
			// A null date shows empty text. getRelativeDate also returns empty for null, so this
			// check is only a shortcut.
			holder.tvTime.setText(bean.getDate() == null ? "" : Utility.getRelativeDate(context, bean.getDate()));
			return convertView;
		}

		class Holder {
			public ImageView ivAvatar;
			public TextView tvUsername;
			public TextView tvContent;
			public TextView tvDistance;
			public TextView tvTime;
		}
	}
}
