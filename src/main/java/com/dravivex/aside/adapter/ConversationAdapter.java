/*
 * Shows a list of conversations and lets the user select some of them for deletion. Rows come from
 * the list that refresh and loadMore append to. getView reads the selection mode set by setShowCb.
 * The ids of checked rows collect in delIds. A caller reads these ids through getDeleteIds,
 * deletes them, and then calls removeIds to drop the same conversations from the list.
 */
package com.dravivex.aside.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.aside.R;
import com.dravivex.aside.entity.Conversation;
import com.dravivex.aside.ui.UserTimelineActivity;
import com.dravivex.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConversationAdapter extends BaseAdapter {

	/**
	 * Holds the rows in display order; refresh and loadMore both append to it, and only removeIds
	 * takes entries out.
	 */
	private ArrayList<Conversation> list;

	private Context context;
	private boolean showDeleteCb = false;// 是否显示多选框
	/**
	 * Holds the ids of conversations whose box is checked; list order follows the order of
	 * checking, and removeIds empties it.
	 */
	private ArrayList<Integer> delIds; // 需要删除的IDS
	

	public ConversationAdapter(Context context) {
		this.context = context;
		this.list = new ArrayList<Conversation>();
		delIds = new ArrayList<Integer>();
	}

	/**
	 * Appends without clearing first, so rows already shown stay ahead of the new ones.
	 */
	public void refresh(List<Conversation> list) {
		this.list.addAll(list);
		notifyDataSetChanged();
	}

	public void loadMore(ArrayList<Conversation> list) {
		this.list.addAll(list);
		notifyDataSetChanged();
	}

	public ArrayList<Integer> getDeleteIds() {
		return delIds;
	}
	
	/**
	 * Each selected id is checked against the whole list, so every conversation carrying that id
	 * is removed, including duplicates. An id with no match removes nothing. The iterator's own
	 * remove is used so the list can shrink while it is being walked.
	 */
	public void removeIds() {
		for(int id:delIds) {
			Iterator<Conversation> iterator = list.iterator();
			while (iterator.hasNext()) {
				if(id == iterator.next().getId())
					iterator.remove();
			}
		}
		// Once the rows are gone the selection is emptied so old ids do not carry over to the next
		// delete.
		delIds.clear();
		this.notifyDataSetChanged();
	}

	public void setShowCb(boolean b) {
		showDeleteCb = b;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Conversation getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.conversation_item, null);
			holder.tvUsername = (TextView) convertView
					.findViewById(R.id.tv_username);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tvNewMsg = (TextView) convertView
					.findViewById(R.id.tv_new_msg);
			holder.tvCnt = (TextView) convertView.findViewById(R.id.tv_cnt);
			holder.ivAvatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);
			holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
			holder.vLine = convertView.findViewById(R.id.v_line);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final Conversation bean = list.get(position);

		if (showDeleteCb) {
			holder.cb.setVisibility(View.VISIBLE);
			// A recycled row's box shows whether this conversation is selected; the old listener is
			// taken off first so that setting the box changes no other conversation's selection.
			holder.cb.setOnCheckedChangeListener(null);
			holder.cb.setChecked(delIds.contains(bean.getId()));
			holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// Checking the same row twice without unchecking would add its id twice;
						// removeIds still handles that because it matches every entry.
						delIds.add(bean.getId());
					} else {
						// The Integer cast picks remove(Object), so the id is matched by value and
						// not used as a list position.
						delIds.remove((Integer)bean.getId());
					}
				}
			});
		} else {
			holder.cb.setVisibility(View.GONE);
			holder.cb.setChecked(false);
		}

		holder.tvUsername.setText(bean.getToUser().getUsername());
		holder.vLine.setVisibility(View.GONE);

		holder.tvTime.setText(Utility.getRelativeDate(context,
				bean.getLastMsgDate()));
		holder.tvNewMsg.setText(bean.getLastMsg());

		// The count is always set as text, but the badge is shown only when the count is above
		// zero; for example, 3 shows "3" and 0 hides it.
		holder.tvCnt.setText(bean.getCount() + "");
		if (bean.getCount() == 0) {
			holder.tvCnt.setVisibility(View.GONE);
		} else {
			holder.tvCnt.setVisibility(View.VISIBLE);
		}

		// With no avatar URL the app logo is shown, so a recycled row never keeps another user's
		// picture.
		if (TextUtils.isEmpty(bean.getToUser().getAvater())) {
			holder.ivAvatar.setImageResource(R.drawable.logo);
		} else {
			ImageLoader.getInstance().displayImage(bean.getToUser().getAvater(), holder.ivAvatar);
		}

		holder.ivAvatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A user without an account id opens nothing when tapped.
				if (!TextUtils.isEmpty(bean.getToUser().getAccountId())) {
					Intent it = new Intent(context, UserTimelineActivity.class);
					it.putExtra("userId", bean.getToUser().getAccountId());
					context.startActivity(it);
				}

			}
		});

		return convertView;
	}

	class Holder {
		public TextView tvUsername;
		public TextView tvTime;
		public TextView tvNewMsg;
		public TextView tvCnt;
		public ImageView ivAvatar;
		public CheckBox cb;
		public View vLine;
	}

}
