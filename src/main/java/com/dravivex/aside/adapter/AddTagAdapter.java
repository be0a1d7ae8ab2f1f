/*
 * List adapter of Tag items: refresh replaces the list, while addOne and loadMore append to it,
 * and each of them redraws. refreshAttach flips a tag's attached state and moves its count by one.
 * getView picks background and text colour from that state and the count.
 */
package com.dravivex.aside.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravivex.aside.R;
import com.dravivex.aside.entity.Tag;

import java.util.ArrayList;
import java.util.List;

public class AddTagAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Tag> list;

	public AddTagAdapter(Context context) {
		this.context = context;
		list = new ArrayList<Tag>();
	}

	public void refresh(List<Tag> beans) {
		list.clear();
		list.addAll(beans);
		this.notifyDataSetChanged();
	}
	
	public void addOne(Tag tag) {
		list.add(tag);
		this.notifyDataSetChanged();
	}

	public void loadMore(List<Tag> beans) {
		list.addAll(beans);
		this.notifyDataSetChanged();
	}
	/**
	 * Flips isAttachMe and adjusts the count to match. For example, an attached tag with count 5
	 * becomes detached with count 4, and pressing again restores attached with 5. tag and
	 * list.get(postion) are the same object.
	 */
	public void refreshAttach(int postion) {
		Tag tag = list.get(postion);
		if(tag.isAttachMe()){
			tag.setAttachMe(false);
			list.get(postion).setAttachCnt(tag.getAttachCnt()-1);
		}else{
			tag.setAttachMe(true);
			list.get(postion).setAttachCnt(tag.getAttachCnt()+1);
		}
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Tag getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.tag_add_item, null);
			holder.tvTag = (TextView) convertView.findViewById(R.id.tag_title);
			holder.tvCnt = (TextView) convertView.findViewById(R.id.tag_cnt);
			holder.llBg = convertView.findViewById(R.id.ll_bg);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final Tag bean = list.get(position);
		holder.tvTag.setText(bean.getTitle());
		holder.tvCnt.setText(bean.getTitleDesc());
		// Hides the description view when empty so it takes no space in a recycled row.
		if (TextUtils.isEmpty(bean.getTitleDesc())) {
			holder.tvCnt.setVisibility(View.GONE);
		} else {
			holder.tvCnt.setVisibility(View.VISIBLE);
		}
		// Three looks: attached uses the added background with white text. Not attached but with a
		// count above 0 uses the has background. Otherwise it uses the normal background; both of
		// the last two use thin black text.
		if (bean.isAttachMe()) {
			holder.llBg.setBackgroundResource(R.drawable.ic_tag_has_add);
			holder.tvTag.setTextColor(context.getResources().getColor(R.color.white));
			holder.tvCnt.setTextColor(context.getResources().getColor(R.color.white));
		} else {
			holder.tvTag.setTextColor(context.getResources().getColor(R.color.thin_black));
			holder.tvCnt.setTextColor(context.getResources().getColor(R.color.thin_black));
			if (bean.getAttachCnt() > 0)
				holder.llBg.setBackgroundResource(R.drawable.ic_tag_has);
			else
				holder.llBg.setBackgroundResource(R.drawable.ic_tag_nor);
		}
		
		return convertView;
	}

	/**
	 * Caches the row's views in the convertView tag so recycled rows skip findViewById.
	 */
	class Holder {
		public TextView tvTag;
		public TextView tvCnt;
		private View llBg;
	}

}
