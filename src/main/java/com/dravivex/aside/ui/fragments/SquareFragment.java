/*
 * Builds a menu screen and routes each row to a screen. Ten fixed rows share this fragment as
 * their click listener, and onClick's switch maps each row id to an activity. Extra rows come from
 * a locally saved list under "menus". Each is inflated from menu_item and added to ll_content in
 * list order, and its click depends on the menu type. onResume and onPause report the page to
 * Umeng analytics under the title_gc string.
 */
package com.dravivex.aside.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivex.aside.BaseFragment;
import com.dravivex.aside.R;
import com.dravivex.aside.common.IntentUriExtract;
import com.dravivex.aside.entity.Menu;
import com.dravivex.aside.ui.AsideActivity;
import com.dravivex.aside.ui.BrowserActivity;
import com.dravivex.aside.ui.HotCommentActivity;
import com.dravivex.aside.ui.HotThreadActivity;
import com.dravivex.aside.ui.HotUserActivity;
import com.dravivex.aside.ui.MyConversationListActivity;
import com.dravivex.aside.ui.MyFavoriteTimelineActivity;
import com.dravivex.aside.ui.MyJoinTimelineActivity;
import com.dravivex.aside.ui.MyTimelineActivity;
import com.dravivex.aside.ui.PlaceInterestCitysActivity;
import com.dravivex.aside.ui.TruthActivity;
import com.dravivex.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class SquareFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// All ten fixed rows send their clicks to onClick below.
		View view = inflater.inflate(R.layout.fragment_square, null);
		LinearLayout llContent = (LinearLayout) view.findViewById(R.id.ll_content);
		view.findViewById(R.id.ll_my_join).setOnClickListener(this);
		view.findViewById(R.id.ll_my_post).setOnClickListener(this);
		view.findViewById(R.id.ll_special_attention).setOnClickListener(this);
		view.findViewById(R.id.ll_topic).setOnClickListener(this);
		view.findViewById(R.id.ll_pass_through).setOnClickListener(this);
		view.findViewById(R.id.ll_hot_comment).setOnClickListener(this);
		view.findViewById(R.id.ll_hot_user).setOnClickListener(this);
		view.findViewById(R.id.ll_private_msg).setOnClickListener(this);
		view.findViewById(R.id.ll_local).setOnClickListener(this);
		view.findViewById(R.id.ll_truth).setOnClickListener(this);
		// Extra menu entries saved locally under "menus"
		@SuppressWarnings("unchecked")
		ArrayList<Menu> menus = (ArrayList<Menu>) Utility.loadObj("menus", getActivity());
		// When nothing is saved, or the list is empty, no extra rows are added. Otherwise each
		// entry is added after the existing children of ll_content.
		if (menus != null && menus.size() > 0) {
			for (final Menu menu : menus) {
				View menuView = inflater.inflate(R.layout.menu_item, null);
				View llMenu = menuView.findViewById(R.id.ll_menu);
				TextView tvTitle = (TextView)menuView.findViewById(R.id.tv_menu_title);
				ImageView ivIcon = (ImageView) menuView.findViewById(R.id.iv_menu_icon);
				tvTitle.setText(menu.getTitle());
				// ImageLoader fetches the icon from the menu's icon address and sets it on the row
				// when it arrives.
				ImageLoader.getInstance().displayImage(menu.getIcon(), ivIcon);
				llMenu.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Type 4 opens the URL in BrowserActivity, and type 5 passes it to
						// IntentUriExtract as an in-site source. Any other type does nothing on
						// click.
						if (menu.getType() == 4) {
							Intent intent = new Intent(getActivity(), BrowserActivity.class);
							intent.setData(Uri.parse(menu.getUrl()));
							startActivity(intent);
						} else if (menu.getType() == 5) {
							IntentUriExtract.extractIntentUri(context, Uri.parse(menu.getUrl()), IntentUriExtract.SOURCE_INSITE);
						}
					}
				});
				llContent.addView(menuView);
			}
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		// A view id not listed here falls through the switch and does nothing.
		switch (v.getId()) {
		case R.id.ll_topic:
			startActivity(new Intent(context, HotThreadActivity.class));
			break;
		case R.id.ll_private_msg:
			startActivity(new Intent(context, MyConversationListActivity.class));
			break;
		case R.id.ll_special_attention:
			startActivity(new Intent(context, MyFavoriteTimelineActivity.class));
			break;
		case R.id.ll_my_post:
			startActivity(new Intent(context, MyTimelineActivity.class));
			break;
		case R.id.ll_my_join:
			startActivity(new Intent(context, MyJoinTimelineActivity.class));
			break;
        case R.id.ll_truth:
            startActivity(new Intent(context, TruthActivity.class));
            break;
        case R.id.ll_local:
            startActivity(new Intent(context, AsideActivity.class));
            break;
        case R.id.ll_pass_through:
            startActivity(new Intent(context, PlaceInterestCitysActivity.class));
            break;
        case R.id.ll_hot_user:
            startActivity(new Intent(context, HotUserActivity.class));
            break;
        case R.id.ll_hot_comment:
            startActivity(new Intent(context, HotCommentActivity.class));
            break;
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onPageStart here is paired with onPageEnd in onPause under the same title string.
		MobclickAgent.onPageStart(getString(R.string.title_gc));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getString(R.string.title_gc));
	}
}
