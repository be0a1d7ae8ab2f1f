/*
 * Shows one user's profile page: a header with profile details and counts sits above a
 * pull-to-refresh list that switches between two tabs, the user's threads (index 0) and a message
 * board (index 1). onCreate sets up the list and starts the first fetch through getList.
 * onCreateOptionsMenu looks up the menu items and then calls getUserFavorite, whose reply rebuilds
 * the header through initHeader and sets the follow and blacklist labels. Each tab has its own
 * Page and cached row list; index and page always name the tab on screen, and a getList reply
 * writes into the tab that sent it. Follow, blacklist, share and private-message actions go
 * through HttpRequestHelper or dialogs, and onActivityResult reloads the list or the profile
 * depending on the request code.
 */
package com.dravivex.aside.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.TagAdapter;
import com.dravivex.aside.adapter.TimelineAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.GlobalSwitch;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.Page;
import com.dravivex.aside.entity.Share;
import com.dravivex.aside.entity.ShowShare;
import com.dravivex.aside.entity.Tag;
import com.dravivex.aside.entity.Thread;
import com.dravivex.aside.entity.UserInfo;
import com.dravivex.aside.share.ShareUtil;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.dravivex.widget.CircleImageView;
import com.dravivex.widget.HorizontalListView;
import com.dravivex.widget.UnderlinePageIndicator;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Lint's API-level warning is suppressed for the whole class, which calls View.setBackground when
 * the header background image arrives.
 */
@SuppressLint("NewApi")
public class UserTimelineActivity extends BaseActivity {
	private PullToRefreshListView listView;
	// The paging state of the tab shown: each tab keeps its own.
	private Page<Thread> page;
	/**
	 * Paging for tab 0, the user's threads.
	 */
	private Page<Thread> pageOfTimeline;
	/**
	 * Paging for tab 1, the message board.
	 */
	private Page<Thread> pageOfMsgBord;
	private TimelineAdapter adapter;
	/**
	 * Inflated in onCreate and added as a list header while hidden; initHeader fills it and only
	 * then makes it visible.
	 */
	View header;
	private UnderlinePageIndicator mIndicator;
	private RadioGroup rgTitle;
	/**
	 * Adapter index of the thread last opened, so onActivityResult can mark that row as liked when
	 * the detail screen reports a like.
	 */
	private int clickPosition = 0;
	private UserInfo userInfo;
	private PopupWindow popupWindow;
	private String userId;
	/**
	 * 0 for the threads tab and 1 for the message board; it starts from the "index" intent extra,
	 * is sent with every list request and is compared with a reply's tab to decide whether the
	 * adapter may change.
	 */
	private int index;
	// 分享的数据
	private Map<String, Share> shares;
	/**
	 * The four menu items stay null until onCreateOptionsMenu runs; getUserFavorite and initHeader
	 * write to them, which is why the profile request starts only from there.
	 */
	private MenuItem menuFollow;
	private MenuItem menuBlackUser;
	private MenuItem menuSendMsg;
	private MenuItem menuShare;
	/**
	 * Relationship flags set from the getUserFavorite reply; doFollow and setBlackUser pick their
	 * branch from them.
	 */
	private boolean canAddFavorite = false;
	private boolean isFavorited = false;
	private boolean isBlackUser = false;
	private boolean userIsMe = false;
	private boolean tapUserFavorite = false;
	/**
	 * Per-tab row caches; a tab switch shows a non-empty cache without a request.
	 */
	private ArrayList<Thread> listOfMsgBord;
	private ArrayList<Thread> listOfTimeline;
	/**
	 * Button for posting on the message board; visible only while that tab is shown.
	 */
	private View btnGoMsg;
	private TextView btnFollow;
	private TextView btnSendMsg;
	private ArrayList<ShowShare> shareItems;
	private String userAvatar;
	// 分享的按钮监听
	AdapterView.OnItemClickListener shareItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position indexes shareItems, the same list that was handed to ShareUtil.doShare when
			// the popup was built.
			ShowShare ss = shareItems.get(position);
			switch (ss.getType()) {
			case ShareUtil.SHARE_WEIXIN_CIRCLE:
				Share share2 = shares.get("weixintimeline");
				ShareUtil.shareWechatMoments(context, share2.getBody(),
						share2.getBody(), share2.getShareLink(), share2.getImageUrl());
				// 分享次数
				HttpRequestHelper.getInstance(context).shareCount(userId,
						"userhomepage", "weixintimeline");
				break;
			case ShareUtil.SHARE_WEIXIN:
				Share share = shares.get("weixin");
				ShareUtil.shareToWechat(context, share.getSubject(),
						share.getBody(), share.getShareLink(), share.getImageUrl());
				// 分享次数
				HttpRequestHelper.getInstance(context).shareCount(userId,
						"userhomepage", "weixin");
				break;
			case ShareUtil.SHARE_QQ:
				Share qqshare = shares.get("qq");
				ShareUtil.shareToQQ(context, 
						qqshare.getSubject(), qqshare.getBody(),
						qqshare.getShareLink(), qqshare.getImageUrl());
				// 分享次数
				HttpRequestHelper.getInstance(context).shareCount(userId,
						"userhomepage", "qq");
				break;
			case ShareUtil.SHARE_RENREN:
				// The SHARE_RENREN row shares to QZone using the "qzone" entry.
				Share qshare = shares.get("qzone");
				ShareUtil.shareToQZone(context,
						qshare.getSubject(), qshare.getBody(),
						qshare.getShareLink(), qshare.getImageUrl());
				// 分享次数
				HttpRequestHelper.getInstance(context).shareCount(userId,
						"userhomepage", "qzone");
				break;
			}

			// The popup closes after any tap, including a type that matches no case.
			popupWindow.dismiss();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_timeline_list);
		setTitle("TA的主页");
		ExitApplication.getInstance().addActivity(this);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Every request on this screen is made for this user id.
		userId = getIntent().getStringExtra("userId");
		index = getIntent().getIntExtra("index", 0);
		pageOfTimeline = new Page<Thread>();
		pageOfMsgBord = new Page<Thread>();
		// An "index" extra of 1 starts on the message board; any other value starts on the
		// timeline paging.
		page = index == 1 ? pageOfMsgBord : pageOfTimeline;
		listOfTimeline = new ArrayList<Thread>();
		listOfMsgBord = new ArrayList<Thread>();
		btnGoMsg = findViewById(R.id.btn_go_msg);
		btnGoMsg.setVisibility(View.GONE);
		header = LayoutInflater.from(this).inflate(
				R.layout.user_info_header, null);
		header.setVisibility(View.GONE);
		listView = (PullToRefreshListView) findViewById(R.id.lv_timeline);
		// The pull header shows only the arrow drawable, with all three labels blank.
		listView.getLoadingLayoutProxy().setPullLabel("");
		listView.getLoadingLayoutProxy().setRefreshingLabel("");
		listView.getLoadingLayoutProxy().setReleaseLabel("");
		listView.getLoadingLayoutProxy().setLoadingDrawable(
				getResources().getDrawable(R.drawable.ptr_down));
		// The footer sits below the last adapter row, which is why the click handler checks the
		// upper bound of the adapter range.
		listView.getRefreshableView().addFooterView(footer);
		listView.getRefreshableView().addHeaderView(header);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Positions 0 and 1 are header rows, one of them the user info header. Adapter
				// items start at position 2, so position 5 opens adapter item 3. The footer row
				// after the last item opens nothing.
				if (position >= 2 && position - 2 < adapter.getCount()) {
					clickPosition = position - 2;
					Intent intent = new Intent(context, DetailActivity.class);
					intent.putExtra("thread",
							adapter.getItem(position - 2));
					// Request code 0 has no branch of its own; onActivityResult still checks the
					// returned data for "is_like" and marks the row at clickPosition.
					startActivityForResult(intent, 0);
				}
			}
		});

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull resets the shown tab's paging to its first page, so the reply counts as a
				// refresh and replaces that tab's cache.
				page.initPage();
				getList();
			}
		});
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Further pages load only while the paging reports more; getList also drops the
				// call if a request is still running.
				if (page.hasMore()) {
					getList();
				}
			}
		});
		adapter = new TimelineAdapter(context);
		listView.setAdapter(adapter);
		// The first list load starts before the profile arrives; the header stays hidden until
		// getUserFavorite succeeds.
		loadingDialog.show();
		getList();
		shares = ShareUtil.getRecommendShareInfo(context);

		btnGoMsg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Login is demanded only when the global switch says posting needs it; request
				// code 200 makes onActivityResult refresh the list after the post screen returns.
				boolean postRequireLogin = GlobalSwitch.getGlobalSwitch(
						context).isPostThreadRequireLogin();
				if (postRequireLogin) {
					if (Preferences.isLogin()) {
						Intent intent = new Intent(context, EditActivity.class);
						intent.putExtra("is_msg_bord", true);
						intent.putExtra("id", userId);
						startActivityForResult(intent, 200);
					} else {
						startActivity(new Intent(context, LoginActivity.class));
					}
				} else {
					Intent intent = new Intent(context, EditActivity.class);
					intent.putExtra("is_msg_bord", true);
					intent.putExtra("id", userId);
					startActivityForResult(intent, 200);
				}

			}
		});
	}

	/**
	 * Called on each successful profile reply, so the tag adapter, click listeners and tab
	 * listener are replaced every time. It reads menuShare, so it must run after
	 * onCreateOptionsMenu has looked up the items.
	 */
	private void initHeader(final UserInfo userInfo, View header) {
		TextView tvThreadCnt = (TextView) header
				.findViewById(R.id.tv_thread_cnt);// 主题
		TextView tvViewCnt = (TextView) header
				.findViewById(R.id.tv_view_cnt);// 浏览
		TextView tvFavCnt = (TextView) header
				.findViewById(R.id.tv_fav_cnt);// 收藏
		TextView tvLikeCnt = (TextView) header
				.findViewById(R.id.tv_like_cnt);// 赞
		CircleImageView ivAvatar = (CircleImageView) header
				.findViewById(R.id.iv_avatar);// 头像
		TextView tvUserName = (TextView) header
				.findViewById(R.id.tv_username);// 用户名称
		TextView tvSignature = (TextView) header
				.findViewById(R.id.tv_signature);// 签名
		TextView tvNoInfoTip = (TextView) header
				.findViewById(R.id.tv_no_info_tip);// 无用户信息提示
		View vllTags = header.findViewById(R.id.ll_tags);
		View vNoTagTip = header.findViewById(R.id.tv_no_tag);
		View vEmpty = header.findViewById(R.id.v_empty);
		// The tag row is hidden first and shown again below only when the user has a name or an
		// avatar.
		vllTags.setVisibility(View.GONE);
		HorizontalListView llTags = (HorizontalListView) header
				.findViewById(R.id.hl_tags);
		ArrayList<Tag> tags = userInfo.getTags();
		TagAdapter tagAdapter = new TagAdapter(context);
		tagAdapter.refresh(tags);
		llTags.setAdapter(tagAdapter);
		// With no tags, a tip replaces the tag list.
		if(tagAdapter.getCount()==0){
			llTags.setVisibility(View.GONE);
			vNoTagTip.setVisibility(View.VISIBLE);
		}else{
			llTags.setVisibility(View.VISIBLE);
			vNoTagTip.setVisibility(View.GONE);
		}
		
		// The tag list, each tag and the tag row all open TagListActivity with request code 300;
		// onActivityResult reloads the profile only when that screen returns need_refresh.
		llTags.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, TagListActivity.class);
				i.putExtra("userInfo", userInfo);
				startActivityForResult(i, 300);
			}
		});
		llTags.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent(context, TagListActivity.class);
				i.putExtra("userInfo", userInfo);
				startActivityForResult(i, 300);
			}
		});
		vllTags.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, TagListActivity.class);
				i.putExtra("userInfo", userInfo);
				startActivityForResult(i, 300);
			}
		});

		btnSendMsg = (TextView) header.findViewById(R.id.btn_send_msg);
		btnFollow = (TextView) header.findViewById(R.id.btn_follow);
		btnSendMsg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSendMsg();
			}
		});
		btnFollow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doFollow();
			}
		});

		View llUserInfo = header.findViewById(R.id.ll_info);

		// A user with neither avatar nor name counts as having no profile: the info block, tags
		// and spacer are hidden and the share menu item is removed. The else branch does not make
		// the share item visible again.
		if (TextUtils.isEmpty(userInfo.getUserAvatar()) && TextUtils.isEmpty(userInfo.getUserName())) {
			tvNoInfoTip.setVisibility(View.VISIBLE);
			llUserInfo.setVisibility(View.GONE);
			vllTags.setVisibility(View.GONE);
			vEmpty.setVisibility(View.GONE);
			menuShare.setVisible(false);
		} else {
			tvNoInfoTip.setVisibility(View.GONE);
			llUserInfo.setVisibility(View.VISIBLE);
			vEmpty.setVisibility(View.VISIBLE);
			vllTags.setVisibility(View.VISIBLE);
		}
		// With no avatar URL, the default avatar drawable is shown.
		if (!TextUtils.isEmpty(userInfo.getUserAvatar())) {
			ImageLoader.getInstance().displayImage(userInfo.getUserAvatar(),
					ivAvatar);
		} else {
			ivAvatar.setImageResource(R.drawable.ic_avatar_def2);
		}
		tvUserName.setText(userInfo.getUserName());
		// An empty intro is replaced by a fixed placeholder line.
		if (TextUtils.isEmpty(userInfo.getUserIntro())) {
			tvSignature.setText("TA很懒，什么都没有留下！");
		} else {
			tvSignature.setText(userInfo.getUserIntro());
		}

		mIndicator = (UnderlinePageIndicator) header
				.findViewById(R.id.indicator);
		rgTitle = (RadioGroup) header.findViewById(R.id.rg_title);
		rgTitle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Every child of the group is cast to RadioButton; the checked one gets the
				// pressed color and the rest turn black.
				for (int i = 0; i < group.getChildCount(); i++) {
					RadioButton rb = (RadioButton) group.getChildAt(i);
					if (rb.getId() == checkedId) {
						rb.setTextColor(getResources().getColor(
								R.color.home_tab_text_color_press));
					} else {
						rb.setTextColor(getResources().getColor(R.color.black));
					}
				}
				if (checkedId == R.id.rb_timeline) {
					adapter.showIsMe(false);
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) listView
							.getLayoutParams();
					// Margins in LayoutParams are in pixels: 0 on the threads tab and 15 on the
					// message board.
					layoutParams.bottomMargin = 0;
					listView.setLayoutParams(layoutParams);
					// index and page change together, so the next getList asks for this tab and
					// any pending reply for the other tab leaves the adapter alone.
					index = 0;
					page = pageOfTimeline;
					// Each tab keeps its own cached rows and paging, so switching back shows them
					// without a request and goes on from its own last page. The fetch runs only
					// when the cache is empty.
					if (listOfTimeline.size() > 0) {
						adapter.refresh(listOfTimeline);
					} else {
						// The tab is loaded from its first page.
						page.initPage();
						// If a request is still running, this call is dropped; that request's
						// reply then starts this tab's load once it finds the shown tab's cache
						// empty.
						getList();
					}
					btnGoMsg.setVisibility(View.GONE);
				}
				if (checkedId == R.id.rb_msg_bord) {
					adapter.showIsMe(true);
					FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) listView
							.getLayoutParams();
					layoutParams.bottomMargin = 15;
					listView.setLayoutParams(layoutParams);
					index = 1;
					page = pageOfMsgBord;
					if (listOfMsgBord.size() > 0) {
						adapter.refresh(listOfMsgBord);
					} else {
						page.initPage();
						getList();
					}
					btnGoMsg.setVisibility(View.VISIBLE);
				}
			}
		});
		// Opening on the message board checks the group's second child, which runs the listener
		// above and applies that tab's colors, margin and post button. This relies on that child
		// being the message board button.
		if(index==1){
			RadioButton rb = (RadioButton) rgTitle.getChildAt(index);
			rb.setChecked(true);
		}
		final LinearLayout llBg = (LinearLayout) header
				.findViewById(R.id.ll_bg);
		// The background image loads asynchronously; only a completed load sets it, and a failed
		// load leaves the layout's own background.
		ImageLoader.getInstance().loadImage(
				userInfo.getImageUrl(),
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						BitmapDrawable drawable = new BitmapDrawable(loadedImage);
						llBg.setBackground(drawable);
					}
				});
		// Counts are turned into text by concatenation with an empty string.
		tvThreadCnt.setText(userInfo.getThreadCnt() + "");
		tvViewCnt.setText(userInfo.getViewCnt() + "");
		tvFavCnt.setText(userInfo.getFavCnt() + "");
		tvLikeCnt.setText(userInfo.getLikeCnt() + "");
		
		header.setVisibility(View.VISIBLE);
	}

	/**
	 * 获取thread列表
	 */
	private void getList() {
		// Only one list request runs at a time; calls made while one is loading are dropped, not
		// queued.
		if (!isLoading) {
			// Paging at position 0 means the first page; later pages pass true to loadStart.
			if (page.getCurrentPage() == 0) {
				loadStart(false);
			} else {
				loadStart(true);
			}
			// The reply belongs to the tab and paging that sent the request, even if the user has
			// switched tabs meanwhile.
			final int tab = index;
			// For example, a timeline request is in flight and the user opens the message board:
			// tab stays 0 and tabPage stays pageOfTimeline, so the reply fills listOfTimeline
			// while the adapter keeps showing the board.
			final Page<Thread> tabPage = page;
			HttpRequestHelper.getInstance(context)
					.getUserTimelimeOrMessageBoardList(index, userId, page,
							new AsyncHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, byte[] responseBody) {
									// Loading state and the pull indicator end before parsing, so
									// a parse failure below does not leave the list stuck
									// refreshing.
									loadEnd();
									listView.onRefreshComplete();
									try {
										Message msg = new Message(
												getJsonObject(responseBody));
										if (msg.isResult()) {
											JSONObject obj = msg.getData();
											// Page data is replaced only when the server reports
											// success. Otherwise the reply brings no rows, and
											// nothing is shown or cached again below.
											tabPage.initPage(Thread.getPage(obj));
										} else {
											tabPage.initPage(null);
										}
										// On a refresh, the tab's cache is cleared before the new
										// first page is appended below, so the cache always
										// mirrors what the tab shows. The adapter changes only
										// while the tab is shown.
										if (tabPage.isRefresh()) {
											// Tab 0 is the timeline cache; any other value is the
											// message board cache.
											if (tab == 0) {
												listOfTimeline.clear();
											} else {
												listOfMsgBord.clear();
											}
											if (tab == index)
												adapter.refresh(tabPage.getList());
										} else if (tab == index) {
											adapter.loadMore(tabPage.getList());
										}
										// The cache is that of the tab that sent the request.
										if (tab == 0) {
											listOfTimeline.addAll(tabPage.getList());
										} else {
											listOfMsgBord.addAll(tabPage.getList());
										}
										// A shown tab with no rows at all gets the server's
										// message as a centered toast.
										if (tab == index && adapter.getCount() == 0) {
											showToastCenter(msg.getMsg());
										}
									} catch (Exception e) {
										// Parse errors are printed and swallowed; the chained load
										// below still runs.
										e.printStackTrace();
									}
									// The shown tab's own first load, held back while this one
									// ran for the tab the user left, starts now.
									if (tab != index && (index == 0 ? listOfTimeline : listOfMsgBord).isEmpty())
										getList();
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, byte[] responseBody,
										Throwable error) {
									error.printStackTrace();
									// A failed request leaves paging and caches unchanged, so the
									// same page can be retried by pulling or scrolling.
									showToast(getString(R.string.network_error));
									listView.onRefreshComplete();
									loadEnd();
									// Same chaining as on success: if the timeline request fails
									// after the user has switched to an empty message board, tab
									// is 0, index is 1 and listOfMsgBord is empty, so the board's
									// first page is requested now.
									if (tab != index && (index == 0 ? listOfTimeline : listOfMsgBord).isEmpty())
										getList();
								}
							});

		}
	}

	/**
	 * Loads the profile plus relationship flags and privileges; on success it rebuilds the header,
	 * then updates flags, title and menu labels. A failed request or a false result changes
	 * nothing.
	 */
	private void getUserFavorite() {
		HttpRequestHelper.getInstance(this).getUserFavoriteInfo(userId,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							Message msg = new Message(
									getJsonObject(responseBody));
							if (msg.isResult()) {
								JSONObject obj = msg.getData();
								// userInfo is replaced and the header rebuilt before the flags
								// below are read.
								userInfo = new UserInfo(obj);
								initHeader(userInfo, header);
								// A missing or null key keeps the flag's previous value.
								if (!obj.isNull("can_add_favorite_user")) {
									canAddFavorite = obj
											.getBoolean("can_add_favorite_user");
								}
								if (!obj.isNull("is_black_user_for_me")) {
									isBlackUser = obj
											.getBoolean("is_black_user_for_me");
								}
								if (!obj.isNull("user_is_me")) {
									userIsMe = obj
											.getBoolean("user_is_me");
									if(userIsMe){
										setTitle("我的主页");
									}else{
										setTitle("TA的主页");
									}
								}
								// A present favorite_user object means the current user already
								// follows this user; a missing or null one clears the follow
								// state.
								if (!obj.isNull("favorite_user")) {
									JSONObject userObj = obj
											.getJSONObject("favorite_user");
									if(!userObj.isNull("user_avatar")){
										userAvatar = userObj.getString("user_avatar");
									}
									isFavorited = true;
								}else{
									isFavorited = false;
								}
								
								// Privileges are copied onto the new userInfo; keys that are
								// absent leave those values as UserInfo set them.
								if (!obj.isNull("my_user_privilege")) {
									JSONObject userObj = obj.getJSONObject("my_user_privilege");
									if (!userObj.isNull("can_add_favorite_user")) {
										userInfo.setCanAddUserFavorite(userObj.getBoolean("can_add_favorite_user"));
									}
									if (!userObj.isNull("can_set_user_blacklist")) {
										userInfo.setCanSetUserBlackList(userObj.getBoolean("can_set_user_blacklist"));
									}
									if (!userObj.isNull("can_delete_user_thread")) {
										userInfo.setCanDeleteUserThread(userObj.getBoolean("can_delete_user_thread"));
									}
									if (!userObj.isNull("can_use_private_message")) {
										userInfo.setCanUsePrivateMessage(userObj.getBoolean("can_use_private_message"));
									}
									if (!userObj.isNull("is_block_thread")) {
										userInfo.setBlockThread(userObj.getBoolean("is_block_thread"));
									}
								} 

								// A followed user has the blacklist item hidden and both follow
								// controls labeled for unfollowing.
								if (isFavorited) {
									menuBlackUser.setVisible(false);
									btnFollow
											.setText("取消关注");
									menuFollow.setTitle("取消关注");
								} else {
									btnFollow.setText("特别关注");
									menuFollow.setTitle("特别关注");
									// isBlackUser true means this user is already blacklisted.
									// The menu then offers removal, and the follow and message
									// actions are hidden.
									if (isBlackUser) {
										menuBlackUser.setTitle("解除拉黑");
										btnFollow.setVisibility(View.GONE);
										btnSendMsg.setVisibility(View.GONE);
										menuFollow.setVisible(false);
										menuSendMsg.setVisible(false);
									}else{
										menuBlackUser.setTitle("拉黑此人");
									}
								}

							}
						} catch (Exception e) {
							// Any parse or JSON error is printed and the rest of the update is
							// skipped.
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
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.profile, menu);
		 // The items must be assigned before getUserFavorite starts, since its reply writes to
		 // them; the profile is fetched each time the menu is created.
		 menuBlackUser = menu.findItem(R.id.action_add_blackuser);
		 menuFollow = menu.findItem(R.id.action_user_favorite);
		 menuSendMsg = menu.findItem(R.id.action_send_message);
		 menuShare = menu.findItem(R.id.action_share);
		getUserFavorite();
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Three cases: followable and not followed opens an explanation dialog; followed sends an
	 * unfollow request; otherwise a toast says the follow must first be cancelled from the user's
	 * own follow list.
	 */
	private void doFollow(){
		// 特别关注 / 取消关注
		if (canAddFavorite && !isFavorited) {

			new AlertDialog.Builder(context)
					.setTitle("如何特别关注TA")
					.setMessage(getString(R.string.tip_user_favorite))
					.setPositiveButton("去分享",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(context,
											UserFavoriteAvatarActivity.class);
									intent.putExtra("id", userId);
									// Request code 1000 makes onActivityResult reload the profile,
									// so the follow state updates after the avatar screen.
									startActivityForResult(intent, 1000);
								}
							})
					.setNegativeButton("再想想",
							new DialogInterface.OnClickListener() {
								// The negative button does nothing beyond the dialog closing.
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
		} else if (isFavorited) {
			HttpRequestHelper.getInstance(this).removeUserFavorite(
					userId, new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode,
								Header[] headers, byte[] responseBody) {
							try {
								Message msg = new Message(
										getJsonObject(responseBody));
								if (msg.isResult()) {
									showToast(msg.getMsg());
									btnFollow.setText("特别关注");
									menuFollow.setTitle("特别关注");
									// After an unfollow, canAddFavorite is set true so the next
									// tap goes to the follow dialog.
									canAddFavorite= true;
									isFavorited = false;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// A failed unfollow is ignored and the labels stay as they were.
						@Override
						public void onFailure(int statusCode,
								Header[] headers, byte[] responseBody,
								Throwable error) {
						}
					});
		} else {
			Utility.showToast(
							context,
							"您需要在我的--特别关注，取消关注后，才可以再次关注TA");
		}
	
	}
	/**
	 * 发送私信，按全局开关检查是否需要登录
	 */
	private void doSendMsg(){
		boolean  privateMsgRequestLogin = GlobalSwitch.getGlobalSwitch(context).isPrivateMessageRequireLogin();
		if(privateMsgRequestLogin){
			if(Preferences.isLogin()){
				Intent intent = new Intent(context, PrivateMessageActivity.class);
				intent.putExtra("id", userId);
				startActivity(intent);
			}else{
				// Only the login screen opens; nothing here resumes the message after login.
				startActivity(new Intent(context, LoginActivity.class));
			}
		}else{
			Intent intent = new Intent(context, PrivateMessageActivity.class);
			intent.putExtra("id", userId);
			startActivity(intent);
		}

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// 响应点击selector menu item
		if (id == android.R.id.home) {
			// The up arrow simply closes this screen.
			finish();
			// 关注消息
		} else if (id == R.id.action_user_favorite) {
			doFollow();
			// 分享
		} else if (id == R.id.action_share) {
			// The popup is built once, and only after the profile has loaded; at the same moment
			// the recommended share info is replaced by this user's home-page share info.
			if (popupWindow == null&&userInfo!=null) {
				shareItems = ShareUtil.getShowShareItem(context);
				popupWindow = ShareUtil.doShare(context,
						shareItemClickListener,shareItems);
				shares = ShareUtil.getUserHomePageShareInfo(context,userInfo);
			}
			// Before the profile arrives, a share tap does nothing.
			if(shares!=null&&popupWindow!=null) popupWindow.showAtLocation(getWindow().getDecorView(),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			// 拉黑此人
		} else if (id == R.id.action_add_blackuser) {
			// Blacklisting asks for login only when the global switch requires it.
			boolean blackUserRequestLogin =  GlobalSwitch.getGlobalSwitch(context).isUserBlacklistRequireLogin();
			if(blackUserRequestLogin){
				if(Preferences.isLogin()){
					setBlackUser();	
				}else{
					startActivity(new Intent(context,LoginActivity.class));
				}
			}else{
				setBlackUser();		
			}

		} else if (R.id.action_send_message == item.getItemId()) {
			doSendMsg();
		}

		// Every item, handled or not, is also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adding to the blacklist asks for confirmation first, while removal is sent at once. On
	 * success only the menu title and isBlackUser flip, and a failure shows a retry toast.
	 */
	private void setBlackUser() {
		if (!isBlackUser) {
			new AlertDialog.Builder(context)
					.setTitle("提示")
					.setMessage("你确定要把此人拉黑？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									HttpRequestHelper.getInstance(context)
											.addBlackUser(
													userId,
													new AsyncHttpResponseHandler() {

														@Override
														public void onSuccess(
																int statusCode,
																Header[] headers,
																byte[] responseBody) {
															try {
																Message msg = new Message(
																		getJsonObject(responseBody));
																if (msg.isResult()) {
																	showToast(msg.getMsg());
																	menuBlackUser.setTitle("解除拉黑");
																	isBlackUser = true;
																}
															} catch (Exception e) {
																e.printStackTrace();
															}
														}

														@Override
														public void onFailure(
																int statusCode,
																Header[] headers,
																byte[] responseBody,
																Throwable error) {
															showToast("拉黑失败，请重试。");
														}
													});
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
		} else if (isBlackUser) {
			HttpRequestHelper.getInstance(this).removeBlackUser(
					userId, new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode,
								Header[] headers, byte[] responseBody) {
							try {
								Message msg = new Message(
										getJsonObject(responseBody));
								if (msg.isResult()) {
									showToast(msg.getMsg());
 									menuBlackUser.setTitle("拉黑此人");
									isBlackUser = false;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, byte[] responseBody,
								Throwable error) {
							showToast("解除黑名单失败，请重试。");
						}
					});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 200) {
			// The post screen's result puts the list into its refreshing state whatever the result
			// code.
			listView.setRefreshing();
		}
		if (requestCode == 300) {
			// A tag screen result with no data, or without need_refresh, leaves the profile as it
			// is.
			boolean needRefresh = data != null && data.getBooleanExtra("need_refresh", false);
			if (needRefresh) {
				getUserFavorite();
			}
		}
		if (requestCode == 1000) {
			// The follow avatar screen's result always reloads the profile, whatever the result
			// code.
			getUserFavorite();
		}
		// Any result that carries data is checked for a like, whatever its request code.
		if (data != null) {
			boolean isLike = data.getBooleanExtra("is_like", false);
			if (isLike) {

				// Marks the row at clickPosition, the thread last opened from the list.
				adapter.setLike(clickPosition);
			}
			// The superclass sees the result only when data is non-null.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	protected void onResume() {
		// Reports the resume to Umeng analytics, paired with the pause report in onPause.
		MobclickAgent.onResume(this);
		// The profile is fetched again on resume only while tapUserFavorite is true.
		if(tapUserFavorite){
			getUserFavorite();
		}
		super.onResume();
	}
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
