/*
 * Keeps one chat list in oldest-first order across pages. refresh replaces it with a sorted first
 * page, and add sorts an older page and puts it on top. getView compares the sender's account id
 * with Preferences.getAccountId to pick the right-hand or left-hand avatar and text pair, and
 * hides the other pair. An empty avatar address falls back to a local drawable. Each page is
 * sorted on its own, so rows across pages stay ordered only if every added page really holds older
 * messages.
 */
package com.dravivex.aside.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.aside.R;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.SystemMessage;
import com.dravivex.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Chat rows for the system and private message screens, oldest at the top and newest at the
 * bottom. Messages sent by the signed-in account sit on the right, the others on the left.
 */
public class SystemMessageAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<SystemMessage> list;

	public SystemMessageAdapter(Context context) {
		this.context = context;
		list = new ArrayList<SystemMessage>();
	}

	/**
	 * Replaces the rows with the first page.
	 */
	public void refresh(List<SystemMessage> messages) {
		list.clear();
		list.addAll(sort(messages));
		notifyDataSetChanged();
	}

	/**
	 * A later page holds older messages, so it goes above the rows already shown.
	 */
	public void add(List<SystemMessage> messages) {
		list.addAll(0, sort(messages));
		notifyDataSetChanged();
	}

	/**
	 * Orders one page from oldest to newest by date, then by id, whatever order the server sent.
	 */
	private List<SystemMessage> sort(List<SystemMessage> messages) {
		// Sorts a copy, so the caller's list keeps its order. A null list throws here.
		ArrayList<SystemMessage> sorted = new ArrayList<SystemMessage>(messages);
		Collections.sort(sorted, new Comparator<SystemMessage>() {
			@Override
			public int compare(SystemMessage lhs, SystemMessage rhs) {
				// When either date is null the dates are skipped and the ids decide. For example,
				// ids 7 and 9 give -1, so 7 comes first.
				if (lhs.getDate() != null && rhs.getDate() != null) {
					int c = lhs.getDate().compareTo(rhs.getDate());
					if (c != 0)
						return c;
				}
				// Compares the ids without subtracting, so the result cannot overflow. For
				// example, 3 against 5 gives -1 and 5 against 5 gives 0.
				return lhs.getId() < rhs.getId() ? -1 : (lhs.getId() == rhs.getId() ? 0 : 1);
			}
		});
		return sorted;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public SystemMessage getItem(int position) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.system_message_list_item, null);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			holder.ivMyAvatar = (ImageView) convertView.findViewById(R.id.iv_user_avatar);
			holder.tvMyContent = (TextView) convertView.findViewById(R.id.tv_content1);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		SystemMessage bean = list.get(position);
		// A null date leaves the time label empty instead of formatting it.
		holder.tvTime.setText(bean.getDate() == null ? "" : Utility.getRelativeDate(context, bean.getDate()));

		// A missing or empty sender id never counts as mine, even when the stored account id is
		// also empty.
		boolean isMine = bean.getFromUser() != null
				&& !TextUtils.isEmpty(bean.getFromUser().getAccountId())
				&& bean.getFromUser().getAccountId().equals(Preferences.getAccountId());
		ImageView ivAvatar;
		TextView tvContent;
		// Both pairs are switched on every bind because rows are recycled. A row last used for a
		// received message can come back for a sent one.
		if (isMine) {
			holder.ivAvatar.setVisibility(View.GONE);
			holder.tvContent.setVisibility(View.GONE);
			ivAvatar = holder.ivMyAvatar;
			tvContent = holder.tvMyContent;
		} else {
			holder.ivMyAvatar.setVisibility(View.GONE);
			holder.tvMyContent.setVisibility(View.GONE);
			ivAvatar = holder.ivAvatar;
			tvContent = holder.tvContent;
		}
		ivAvatar.setVisibility(View.VISIBLE);
		tvContent.setVisibility(View.VISIBLE);
		tvContent.setText(bean.getContent());

		String avatar = bean.getFromUser() == null ? null : bean.getFromUser().getAvater();
		if (TextUtils.isEmpty(avatar)) {
			// Without an avatar address, own messages show the default avatar and others show the
			// app logo.
			ivAvatar.setImageResource(isMine ? R.drawable.ic_avatar_def2 : R.drawable.logo);
		} else {
			ImageLoader.getInstance().displayImage(avatar, ivAvatar);
		}
		return convertView;
	}

	class Holder {
		public TextView tvTime;
		public ImageView ivAvatar;
		public TextView tvContent;
		public ImageView ivMyAvatar;
		public TextView tvMyContent;
	}

}
