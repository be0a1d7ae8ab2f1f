/*
 * Shows one topic's header and a paged, pull-to-refresh list of its threads, and fetches the topic
 * by id when the launching intent carries only a number. onCreate wires the list listeners and
 * starts getTopicInfo and, when a topic was passed in, getList; each getTopicInfo success rebuilds
 * the topic and both header copies, and initTopicHeader starts a list load while needGetList is
 * set. getList either replaces or appends adapter rows and switches between the list and the
 * no-data view. A floating view slides out on downward scrolls and back in on upward scrolls, or
 * 1.2 seconds after the scroll state changes. An editor result of 200 reloads topic and list, and
 * any other result that carries data can mark the last opened row as liked.
 */
package com.dravivex.aside.topic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.TimelineAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.GlobalSwitch;
import com.dravivex.aside.entity.Page;
import com.dravivex.aside.entity.Share;
import com.dravivex.aside.entity.ShowShare;
import com.dravivex.aside.entity.Thread;
import com.dravivex.aside.entity.Topic;
import com.dravivex.aside.share.ShareUtil;
import com.dravivex.aside.ui.DetailActivity;
import com.dravivex.aside.ui.EditActivity;
import com.dravivex.aside.ui.FirstTipTopicActivity;
import com.dravivex.aside.ui.LoginActivity;
import com.dravivex.aside.ui.SplashActivity;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.dravivex.widget.CircleImageView;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.Header;

/**
 * 话题详情页面
 */
@SuppressLint("NewApi")
public class TopicTimelineActivity extends BaseActivity {
	private PullToRefreshListView listView;
	private TimelineAdapter adapter;
	/**
	 * Paging state shared by getList and the refresh and last-item listeners; initPage() is called
	 * before a reload so the next request starts over.
	 */
	private Page<Thread> page;
	/**
	 * Adapter index, not list position, of the thread last opened in DetailActivity;
	 * onActivityResult uses it to mark that row as liked.
	 */
	private int clickPosition = 0;
	/**
	 * Sort flag passed to getTopicThreadList; the sort menu item flips it and then triggers a
	 * refresh.
	 */
	private boolean isHot = false;
	private MenuItem sortMenu;
	private MenuItem postMenu;
	/**
	 * Header inflated into the list itself, so it scrolls with the rows.
	 */
	private View header;
	/**
	 * Second copy of the header that is part of the layout; getList shows it only when the adapter
	 * is empty and the list is hidden.
	 */
	private View localHeader;
	private View vNoData; // 没有数据时候的提示View
	private Topic topic;
	private boolean isPush = false; // 是否是从推送点进来
	private boolean needGetList = false; // 是否需要获取列表
	/**
	 * Read only in onCreateOptionsMenu to decide whether the sort item is visible.
	 */
	private boolean isShowHotMenu = true; // 是否需要显示热门菜单 默认显示
	private PopupWindow popupWindow;// 分享窗口
	private ArrayList<ShowShare> shareItems; // 分享应用
	// 分享信息，跟ShareItems一样new一次就可以
	private Map<String, Share> shares;
	/**
	 * Both follow buttons stay null until initTopicHeader has run for their header view.
	 */
	TextView btnTopicLocal;
	TextView btnTopic;
	private String key;
	/**
	 * Sent as the request code when the editor opens, but onActivityResult compares it with the
	 * result code.
	 */
	private static final int REQUEST_CODE = 200;
	/**
	 * False while a slide animation of vMenu runs; hideView and intoView do nothing then, so a
	 * second slide can't start halfway through the first.
	 */
	private boolean canScroll = true;
	/**
	 * First visible position from the previous onScroll call, used to tell the scroll direction.
	 */
	private int mLastFirstVisibleItem = 0;

	/**
	 * Message 100 is posted with a delay by the scroll-state listener and slides vMenu back in
	 * once scrolling has been idle long enough.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 100) {
				intoView(vMenu);
			}
		}
	};
	View vMenu;

	/**
	 * Plays the slide-out animation and sets GONE only in onAnimationEnd, so the view stays on
	 * screen while it slides; an already hidden view is left alone.
	 */
	private void hideView(final View view) {
		if (canScroll) {
			if (view.getVisibility() == View.VISIBLE) {
				Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_down_out_menu);
				view.startAnimation(anim);

				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						canScroll = false;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						canScroll = true;
						view.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	/**
	 * Mirror of hideView: only a GONE view slides in, and it becomes VISIBLE when the animation
	 * ends.
	 */
	private void intoView(final View view) {
		if (canScroll) {
			if (view.getVisibility() == View.GONE) {
				Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_down_in_menu);
				view.startAnimation(anim);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						canScroll = false;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						canScroll = true;
						view.setVisibility(View.VISIBLE);
					}
				});
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_thread_list);
		setTitle("话题详情");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ExitApplication.getInstance().addActivity(this);
		vMenu = findViewById(R.id.v_menu);
		vMenu.setVisibility(View.VISIBLE);
		vMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This is the same login rule and editor launch as the edit menu item. When login
				// is required and the user is not logged in, only the login screen opens. Until the
				// topic is known, a tap does nothing.
				if (topic == null) {
					return;
				}
				boolean postRequireLogin = GlobalSwitch.getGlobalSwitch(context).isPostThreadRequireLogin();
				if (postRequireLogin) {
					if (!Preferences.isLogin()) {
						startActivity(new Intent(context, LoginActivity.class));
					} else {
						Intent intent = new Intent(context, EditActivity.class);
						intent.putExtra("is_topic", true);
						intent.putExtra("topic_id", topic.getId());
						intent.putExtra("topic_title", topic.getTitle());
						startActivityForResult(intent, REQUEST_CODE);
					}
				} else {
					Intent intent = new Intent(context, EditActivity.class);
					intent.putExtra("is_topic", true);
					intent.putExtra("topic_id", topic.getId());
					intent.putExtra("topic_title", topic.getTitle());
					startActivityForResult(intent, REQUEST_CODE);
				}
			}
		});
		// Inflated with no parent because the list adds it as a header view below.
		header = LayoutInflater.from(this).inflate(R.layout.topic_info_header, null);
		localHeader = findViewById(R.id.v_header);
		vNoData = findViewById(R.id.v_no_data);
		listView = (PullToRefreshListView) findViewById(R.id.lv_timeline);
		// Empty labels leave only the arrow drawable visible while pulling.
		listView.getLoadingLayoutProxy().setPullLabel("");
		listView.getLoadingLayoutProxy().setRefreshingLabel("");
		listView.getLoadingLayoutProxy().setReleaseLabel("");
		listView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ptr_down));
		listView.getRefreshableView().addFooterView(footer);
		listView.getRefreshableView().addHeaderView(header);
		// Created before the listeners below, which all read it.
		page = new Page<Thread>();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Position 1 is the topic header added in onCreate, so data rows start at 2 and
				// the adapter index is position - 2; the footer row follows the last one.
				// clickPosition keeps that index so onActivityResult can mark the same row as
				// liked.
				if (position >= 2 && position - 2 < adapter.getCount()) {
					clickPosition = position - 2;
					Intent intent = new Intent(context, DetailActivity.class);
					intent.putExtra("thread", adapter.getItem(position - 2));
					intent.putExtra("isTopic", true);
					startActivityForResult(intent, 0);
				}

			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull reloads from the start; nothing is fetched until the topic is known.
				page.initPage();
				if(topic != null) {
					getList(topic.getId());
				}
			}
		});
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Loads the next page only while the paging state reports more data; getList
				// itself ignores the call while a load is running.
				if (page.hasMore()) {
					if(topic != null) {
						getList(topic.getId());
					}
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Each change of scroll state restarts the timer, so for example a fling that
				// stops brings the floating view back 1200 ms after its last state change.
				if (handler.hasMessages(100)) {
					handler.removeMessages(100);
				}
				handler.sendEmptyMessageDelayed(100, 1200);

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Comparing with the last first-visible position gives the direction: moving from
				// 2 to 3 hides the view, moving from 3 to 2 shows it, and an equal value changes
				// nothing.
				if (firstVisibleItem > mLastFirstVisibleItem) {
					hideView(vMenu);
				} else if (firstVisibleItem < mLastFirstVisibleItem) {
					intoView(vMenu);
				}
				mLastFirstVisibleItem = firstVisibleItem;
			}
		});
		adapter = new TimelineAdapter(context);
		adapter.setShowRefer(false);
		listView.setAdapter(adapter);
		// Shown before any request; the topic-info error paths dismiss it when the list is still
		// waiting for the topic.
		loadingDialog.show();
		// A passed-in topic fills both headers at once and loads the list right away, while
		// getTopicInfo still fetches fresh data that redraws the headers.
		topic = (Topic) getIntent().getSerializableExtra("topic");
		if (topic != null) {
			initTopicHeader(header, false);
			initTopicHeader(localHeader, true);
			needGetList = false;
			getList(topic.getId());  // 获取列表
			getTopicInfo(topic.getId()); // 获取最新信息
		} else {
			// Without a topic object only the id is known (0 if absent), so the list load waits
			// for getTopicInfo to deliver the topic.
			int topicId = getIntent().getIntExtra("topicId", 0);
			getTopicInfo(topicId);
			needGetList = true;
		}
		// A push launch changes what Up and Back do when the rest of the app is not running.
		if ("ACTION.ASIDE.PUSH".equals(getIntent().getAction())) { // 推送过来的
			isPush = true;
		} else {
			isPush = false;
		}
		// The tip screen opens only on the first visit, and the flag is saved right after it
		// starts.
		if (Preferences.isFirstIntoTopicDetail()) {
			startActivity(new Intent(context, FirstTipTopicActivity.class));
			Preferences.setIsFirstIntoTopicDetail();
		}
	}

	/**
	 * 设置头部信息
	 * 
	 * @param header
	 *            头部视图
	 * @param isLocal
	 *            是否是本地头部视图
	 */
	private void initTopicHeader(View header, boolean isLocal) {
		TextView tvTitle = (TextView) header.findViewById(R.id.tv_topic_title);
		TextView tvDesc = (TextView) header.findViewById(R.id.tv_topic_desc);
		TextView tvDistance = (TextView) header.findViewById(R.id.tv_distance);
		TextView tvCnt = (TextView) header.findViewById(R.id.tv_cnt);
		TextView tvClose = (TextView) header.findViewById(R.id.tv_close);
		CircleImageView ivImage = (CircleImageView) header.findViewById(R.id.iv_topic_img);
		TextView tvCreateUser = (TextView) header.findViewById(R.id.tv_create_user);
		View llCreateUserInfo = header.findViewById(R.id.ll_create_user_info);
		// Each header keeps its own button in its own field, and both buttons share
		// followListener.
		if (isLocal) {
			btnTopicLocal = (TextView) header.findViewById(R.id.btn_topic);
			// 绑定事件
			btnTopicLocal.setOnClickListener(followListener);
		} else {
			btnTopic = (TextView) header.findViewById(R.id.btn_topic);
			// 绑定事件
			btnTopic.setOnClickListener(followListener);
		}

		// Marker type 0 and any unknown value get the default tag, 1 gets the blue tag, and 2 gets
		// a plain color instead of a drawable.
		if (topic.getMarkerType() == 0) {
			tvClose.setBackgroundResource(R.drawable.ic_topic_tag);
		} else if (topic.getMarkerType() == 1) {
			tvClose.setBackgroundResource(R.drawable.ic_topic_tag_blue);
		} else if (topic.getMarkerType() == 2) {
			tvClose.setBackgroundColor(getResources().getColor(R.color.count_text_color));
		} else {
			tvClose.setBackgroundResource(R.drawable.ic_topic_tag);
		}

		// The null checks matter because the first call, made for the list header, runs before
		// btnTopicLocal is assigned.
		if (topic.isFollow()) {
			if (btnTopic != null) {
				btnTopic.setText("取消关注");
			}
			if (btnTopicLocal != null) {
				btnTopicLocal.setText("取消关注");
			}
		} else {
			if (btnTopic != null) {
				btnTopic.setText("+ 关注");
			}
			if (btnTopicLocal != null) {
				btnTopicLocal.setText("+ 关注");
			}
		}
		if (!TextUtils.isEmpty(topic.getMarker())) {
			tvClose.setText(topic.getMarker());
			tvClose.setVisibility(View.VISIBLE);
		} else {
			tvClose.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(topic.getDesc())) {
			tvDesc.setText(topic.getDesc());
			tvDesc.setVisibility(View.VISIBLE);
		} else {
			tvDesc.setVisibility(View.GONE);
		}
		// A title such as Food shows as "# Food #".
		tvTitle.setText("# " + topic.getTitle() + " #");
		tvDistance.setText(topic.getDistance());
		tvCnt.setText(topic.getCnt());
		// The creator line and avatar show only when the owner has a username; without an avatar
		// URL only the image is hidden.
		if (topic.getOwner() != null && !TextUtils.isEmpty(topic.getOwner().getUsername())) {
			tvCreateUser.setText("创建人：" + topic.getOwner().getUsername());
			llCreateUserInfo.setVisibility(View.VISIBLE);
			String avatar = topic.getOwner().getAvater();
			if (!TextUtils.isEmpty(avatar)) {
				ImageLoader.getInstance().displayImage(avatar, ivImage);
				ivImage.setVisibility(View.VISIBLE);
			} else {
				ivImage.setVisibility(View.GONE);
			}
		} else {
			ivImage.setVisibility(View.GONE);
			llCreateUserInfo.setVisibility(View.GONE);
		}
		// 如果从前一页面传过来没有话题需要重新获取列表
		if (needGetList) {
			getList(topic.getId());
		}
	}

	// 点击事件
	View.OnClickListener followListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Branches on the stored follow flag, which the request callbacks change only when the
			// server reports success.
			if (topic.isFollow()) {
				// 取消关注
				unFollowTopic();
			} else {
				// 关注
				followTopic();
			}
		}
	};

	/**
	 * 关注话题
	 */
	private void followTopic() {
		HttpRequestHelper.getInstance(context).followTopic(topic.getId(), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(
							getJsonObject(responseBody));
					// Buttons and flag change only on a successful result, while the server's
					// message is shown as a toast in either case.
					if (msg.isResult()) {
						btnTopic.setText("取消关注");
						btnTopicLocal.setText("取消关注");
						topic.setFollow(true);
					}
					Toast.makeText(context, msg.getMsg(), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
			}
		});
	}

	/**
	 * 取消关注话题
	 */
	private void unFollowTopic() {
		HttpRequestHelper.getInstance(context).unFollowTopic(topic.getId(), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(
							getJsonObject(responseBody));
					// Same pattern as followTopic with the opposite text and flag.
					if (msg.isResult()) {
						btnTopic.setText("+ 关注");
						btnTopicLocal.setText("+ 关注");
						topic.setFollow(false);
					}
					Toast.makeText(context, msg.getMsg(), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
			}
		});
	}

	private void getTopicInfo(int topicId) {
		HttpRequestHelper.getInstance(context).getTopicInfo(topicId, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(
							getJsonObject(responseBody));
					if (msg.isResult()) {
						// Replaces the topic with the server's version, so later follow, post and
						// share actions use the fresh data.
						topic = new Topic(msg.getData());
						// postMenu is null until the options menu has been created;
						// onCreateOptionsMenu checks the topic itself for that case.
						if (!topic.isAllowPost() && postMenu != null) {
							postMenu.setVisible(false); // 不显示回帖按钮
						}
						initTopicHeader(header, false);
						initTopicHeader(localHeader, true);
						// Both follow buttons are made visible only once fresh topic data has
						// arrived.
						btnTopic.setVisibility(View.VISIBLE);
						btnTopicLocal.setVisibility(View.VISIBLE);
					} else if (needGetList) {
						// Without the topic the waiting list cannot load either.
						loadingDialog.dismiss();
						showToast(msg.getMsg());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// A list that waits for the topic cannot load: the loading dialog closes and the
				// error shows.
				if (needGetList) {
					loadingDialog.dismiss();
					showToast(getString(R.string.network_error));
				}
			}
		});
	}

	private void getList(int topicId) {
		// While a load is running, new calls are dropped rather than queued, so a refresh made
		// during a page load is lost.
		if (!isLoading) {
			// A current page of 0 means the first page, which starts loading with false; later
			// pages use true.
			if (page.getCurrentPage() == 0) {
				loadStart(false);
			} else {
				loadStart(true);
			}
			HttpRequestHelper.getInstance(context).getTopicThreadList(page, topicId, isHot,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							// Loading state and the pull spinner are cleared before parsing, so
							// they end even if parsing throws.
							loadEnd();
							listView.onRefreshComplete();
							try {
								com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(
										getJsonObject(responseBody));
								if (msg.isResult()) {
									// The page and the rows are only updated when the server
									// reports success. isRefresh decides whether the adapter's
									// rows are replaced or appended to.
									page.initPage(Thread.getPage(msg.getData()));
									if (page.isRefresh()) {
										adapter.refresh(page.getList());
									} else {
										adapter.loadMore(page.getList());
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Checked after every response, even a failed result: an empty adapter
							// hides the list and shows the fixed header with the no-data view
							// instead.
							if (adapter.getCount() == 0) {
								localHeader.setVisibility(View.VISIBLE);
								vNoData.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							} else {
								localHeader.setVisibility(View.GONE);
								vNoData.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							// The error is reported and shown, but the rows and page state are
							// left as they were.
							Utility.sendErrorToSentry(context, error);
							error.printStackTrace();
							showToast(getString(R.string.network_error));
							listView.onRefreshComplete();
							loadEnd();
							error.printStackTrace();
						}
					});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.topic, menu);
		postMenu = menu.findItem(R.id.action_edit);
		// The topic may still be null here when only an id was passed; getTopicInfo then hides the
		// item later.
		if (topic != null && !topic.isAllowPost()) {
			postMenu.setVisible(false); // 不显示回帖按钮
		}
		sortMenu = menu.findItem(R.id.action_sort);
		// The title names the order the user would switch to, not the order currently shown.
		if (isHot) {
			sortMenu.setTitle("查看最新发言");
		} else {
			sortMenu.setTitle("查看最热发言");
		}
		if (isShowHotMenu) {
			sortMenu.setVisible(true);
		} else {
			sortMenu.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		if (id == android.R.id.home) {
			// When the app was opened from a push and is not otherwise running, the splash screen
			// starts before this screen closes, so leaving does not exit the app.
			if (isPush && !ExitApplication.getInstance().isRunning()) {// 退出容错
				Intent intent = new Intent(this, SplashActivity.class);
				startActivity(intent);
			}
			finish();
		} else if (id == R.id.action_edit && topic != null) {
			boolean postRequireLogin = GlobalSwitch.getGlobalSwitch(context).isPostThreadRequireLogin();
			if (postRequireLogin) {
				if (!Preferences.isLogin()) {
					startActivity(new Intent(context, LoginActivity.class));
				} else {
					Intent intent = new Intent(context, EditActivity.class);
					intent.putExtra("is_topic", true);
					intent.putExtra("topic_id", topic.getId());
					intent.putExtra("topic_title", topic.getTitle());
					startActivityForResult(intent, REQUEST_CODE);
				}
			} else {
				Intent intent = new Intent(context, EditActivity.class);
				intent.putExtra("is_topic", true);
				intent.putExtra("topic_id", topic.getId());
				intent.putExtra("topic_title", topic.getTitle());
				startActivityForResult(intent, REQUEST_CODE);
			}
		} else if (id == R.id.action_sort) {
			// The title is switched to the other order before the refresh starts.
			if (isHot) {
				isHot = false;
				sortMenu.setTitle("查看最热发言");
			} else {
				sortMenu.setTitle("查看最新发言");
				isHot = true;
			}
			// Starting a refresh runs the refresh listener from onCreate, which resets the page
			// and reloads with the new sort order.
			listView.setRefreshing();
		} else if (id == R.id.action_share && topic != null) {
			// The share window and share texts are built once from the topic as it was at the
			// first tap and are reused after that.
			if (popupWindow == null) {
				shareItems = ShareUtil.getShowShareItem(context);
				popupWindow = ShareUtil.doShare(context, shareItemClickListener, shareItems);
				shares = ShareUtil.getTopicShareInfo(context, topic);
			}
			// 分享信息
			if (shares != null) {
				// The window opens only when share info could be built.
				popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	// 分享窗口事件处理
	AdapterView.OnItemClickListener shareItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes shareItems, the same list the window was built from.
			ShowShare ss = shareItems.get(position);
			// Each share type reads its own entry from shares and reports the same channel name to
			// shareCount.
			switch (ss.getType()) {
			case ShareUtil.SHARE_WEIXIN:
				Share share = shares.get("weixin");
				ShareUtil.shareToWechat(context, share.getSubject(), share.getBody(), share.getShareLink(), share.getImageUrl());
				HttpRequestHelper.getInstance(context).shareCount(topic.getId(), "topic", "weixin");
				break;
			case ShareUtil.SHARE_WEIXIN_CIRCLE:
				share = shares.get("weixintimeline");
				ShareUtil.shareWechatMoments(context, share.getSubject(), share.getSubject(), share.getShareLink(), share.getImageUrl());
				HttpRequestHelper.getInstance(context).shareCount(topic.getId(), "topic", "weixintimeline");
				break;
			case ShareUtil.SHARE_QQ:
				share = shares.get("qq");
				ShareUtil.shareToQQ(context, share.getSubject(), share.getBody(), share.getShareLink(), share.getImageUrl());
				HttpRequestHelper.getInstance(context).shareCount(topic.getId(), "topic", "qq");
				break;
			case ShareUtil.SHARE_RENREN:
				share = shares.get("qzone");
				ShareUtil.shareToQZone(context, share.getSubject(), share.getBody(), share.getShareLink(), share.getImageUrl());
				HttpRequestHelper.getInstance(context).shareCount(topic.getId(), "topic", "qzone");
				break;
			default:
				break;
			}
			// The window closes after any item, including types not handled above.
			popupWindow.dismiss();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back follows the same push rule as Up.
			if (isPush && !ExitApplication.getInstance().isRunning()) {// 退出容错
				Intent intent = new Intent(this, SplashActivity.class);
				startActivity(intent);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 当发言成功后刷新
		if (Preferences.DEBUG) {
			System.out.println(requestCode + "<-req-res->" + resultCode);
		}
		// A result code of 200 means a post was made; reloading the topic with needGetList set
		// also reloads the list through initTopicHeader.
		if (resultCode == REQUEST_CODE) {
			if (topic != null) {
				page.initPage();
				needGetList = true;
				getTopicInfo(topic.getId());
			}
		} else if (data == null) {
			// Returning here skips the super call.
			return;
		} else {
			// 是否点赞
			boolean isLike = data.getBooleanExtra("is_like", false);
			if (isLike) {
				// Uses the adapter index saved when the row was opened.
				adapter.setLike(clickPosition);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		// The analytics agent is told about each resume and pause of this screen.
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
