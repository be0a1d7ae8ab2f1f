/*
 * Runs the app's main screen, a paged view switched by a row of radio-button tabs and an underline
 * indicator, and also reports the device location and answers a few app broadcasts. onCreate links
 * tab taps to pager pages and page changes back to checked tabs. It also registers a receiver for
 * five actions, starts the location client and schedules a login-info request through mHandler.
 * The location callback pings the server at most once per three minutes and saves every usable
 * fix. Login-info and privilege responses feed the adapter's menus, update checks, prompts and
 * stored posting permissions.
 */
package com.dravivex.aside.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.MainFragmentAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Action;
import com.dravivex.aside.entity.GlobalSwitch;
import com.dravivex.aside.entity.LoginInfo;
import com.dravivex.aside.entity.Message;
import com.dravivex.emoji.EmojiFragment;
import com.dravivex.emoji.EmojiGridFragment;
import com.dravivex.emoji.entity.Emoji;
import com.dravivex.util.AsideLocationListener;
import com.dravivex.util.Connectivity;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.dravivex.widget.MainViewPager;
import com.dravivex.widget.UnderlinePageIndicator;
import com.dravivex.widget.crouton.Crouton;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainActivity extends FragmentActivity implements
		View.OnClickListener, EmojiFragment.OnEmojiBackspaceClickedListener,
		EmojiGridFragment.OnEmojiClickedListener {

	/**
	 * Actions the receiver registered in onCreate listens for. A sender must use these exact
	 * strings, and each one maps to one branch in mBroadcastReceiver.
	 */
	public static final String REFRESH_LIST_ACTION = "REFRESH_ASIDE_LIST";
	public static final String NEW_ASITE_ACTION = "NEW_ASIDE_MESSAGE";
	public static final String REFRESH_NEW_MSG = "REFRESH_NEW_MSG";
	public static final String REFRESH_PRIVILEGE = "REFRESH_PRIVILEGE";
	public static final String GO_TO_ME = "GO_TO_ME";

	/**
	 * Time in ms of the last location ping. It is static, so the three-minute throttle spans
	 * activity instances. At zero, the next usable fix pings at once.
	 */
	private static long lastPing = 0;
	private View ivNewMsg;
	private boolean hasNewMsg;

	private LoginInfo loginInfo;

	private MainFragmentAdapter adapter;

	private ActionBar actionBar;
	private UnderlinePageIndicator mIndicator;
	private MainViewPager pager;

	private RadioGroup rgTitle;
	private Crouton mCrouton;

	public LocationClient mLocationClient;
	private AsideLocationListener mAsideLocationListener;
	/**
	 * Set in onCreate from Preferences. hasShowHot turns true the first time a first-run user
	 * selects page 1, so that branch runs once.
	 */
	private boolean isFirst = false;
	private boolean hasShowHot = false;
	private boolean hasShowAside = false;

	private Activity context;


	/**
	 * Runs delayed work on the main thread. what 0 fetches login info, posted two seconds after
	 * onCreate. what 1000 starts an update with the login response's update string, and is posted
	 * only after that response sets loginInfo.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				loginInfo();
			} else if (msg.what == 1) {
			} else if (msg.what == 1000) {
				Utility.doUpdate(context, loginInfo.getUpdateStr());
			}
		}
	};

	/**
	 * Set true by initLocation and cleared by the first ping after it.
	 */
	public static boolean showNowAddress = false;

	/**
	 * Receives each fix from the listener. A latitude or longitude below 0.001 counts as no fix,
	 * and that fix is dropped entirely: nothing is pinged or saved.
	 */
	AsideLocationListener.LocationResult result = new AsideLocationListener.LocationResult() {

		@Override
		public synchronized void result(AsideLocationListener locationListener) {

			if (Preferences.DEBUG) {
			}

			if (locationListener.getLat() < 0.001
					|| locationListener.getLon() < 0.001) {

			} else {
				long currPing = System.currentTimeMillis();

				// Pings at most once per 180000 ms. With lastPing at 0, the first fix pings. A fix
				// 100 s later does not, since 100000 < 180000.
				if (currPing - lastPing > 3 * 60 * 1000) {
					if (locationListener.getLat() != 0
							&& locationListener.getLon() != 0) {
						lastPing = currPing;
					} else {
						lastPing = 0;
					}
					// Sends the position as "lon,lat", longitude first.
					HttpRequestHelper.getInstance(context).ping(locationListener.getLon() + ","
							+ locationListener.getLat());

					if (showNowAddress) {

						showNowAddress = false;
					}

				}

				if (Preferences.DEBUG) {
					System.out.println("--save location--("
							+ locationListener.getLat() + " - "
							+ locationListener.getLon() + ")");
				}

				// Saved on every usable fix, even when the ping was skipped, stamped with
				// currPing.
				Preferences.saveLocationInfo(locationListener.getLat() + "",
						locationListener.getLon() + "", currPing);
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = this;

		// Registered so that ExitApplication.exit(), reached by a second back press, closes this
		// activity along with the others.
		ExitApplication.getInstance().addActivity(this);
		MobclickAgent.openActivityDurationTrack(false);

		actionBar = getActionBar();
		actionBar.newTab();
		actionBar.setIcon(R.drawable.logo);
		setTitle(R.string.app_name);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NEW_ASITE_ACTION);
		intentFilter.addAction(REFRESH_LIST_ACTION);
		intentFilter.addAction(REFRESH_NEW_MSG);
		intentFilter.addAction(REFRESH_PRIVILEGE);
		intentFilter.addAction(GO_TO_ME);
		// Paired with unregisterReceiver in onDestroy. Unregistering a receiver that was never
		// registered throws, so the two must stay together.
		registerReceiver(mBroadcastReceiver, intentFilter);

		boolean isGoMe = getIntent().getBooleanExtra("goMe", false);// 为true时直接显示“我的”页面

		mIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
		pager = (MainViewPager) findViewById(R.id.pager);

		rgTitle = (RadioGroup) findViewById(R.id.rg_title);
		adapter = new MainFragmentAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);

		ivNewMsg = findViewById(R.id.iv_has_new_msg);
		// A checked tab moves the pager to that tab's child index, so the tab order in rg_title
		// must match the page order. The listener also recolors every tab, and checking Me hides
		// the new-message dot.
		rgTitle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rb_me) {
					ivNewMsg.setVisibility(View.GONE);
				}
				for (int i = 0; i < group.getChildCount(); i++) {
					RadioButton rb = (RadioButton) group.getChildAt(i);
					if (rb.getId() == checkedId) {
						rb.setTextColor(getResources().getColor(
								R.color.home_tab_text_color_press));
						pager.setCurrentItem(i);
					} else {
						rb.setTextColor(getResources().getColor(
								R.color.home_tab_text_color_default));
					}
				}
			}
		});

		mIndicator.setViewPager(pager);
		mIndicator.setFades(false);
		mIndicator.setSelectedColor(getResources().getColor(
				R.color.home_tab_text_color_press));
		// Swipes flow back to the tab row. Checking the tab at the same index fires the listener
		// above, which sets that same page again.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Page 4 is the one opened by the goMe extra. Its avatar is refreshed each time it
				// is selected.
				if (position == 4) {
					adapter.refreshAvatar();
				}
				RadioButton rb = (RadioButton) rgTitle.getChildAt(position);
				rb.setChecked(true);
				// type is 1-based: page 0 gives type 1, which matches the starting preType and
				// type of 1.
				type = position + 1;
				if (isFirst && position == 1 && !hasShowHot) {
					hasShowHot = true;
				}

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		initLocation();

		if (!Preferences.isReceiveNewMessagePush()) {

			mCrouton = Utility.showToast(context,
					"关闭推送收不到新消息哦，点击切换", R.drawable.ic_click, 6,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mCrouton.hide();

							HttpRequestHelper.getInstance(context)
									.saveUserConfigForPushType(3);
							Preferences.setSilenceModeCheckId(3);
							Utility.showToast(context,
									"已切换到夜间关闭推送");

						}
					});

		}

		// Drops any queued fetch first so only one is pending, then requests login info after 2000
		// ms.
		mHandler.removeMessages(0);
		mHandler.sendEmptyMessageDelayed(0, 2000);

		isFirst = Preferences.isFirstUse();
		if (isFirst) {
			mHandler.sendEmptyMessageDelayed(1, 1000);
			Preferences.setIsFirstUse();
		}

		// A tap on the aside tab while the page type matches preType passes type to
		// adapter.setPostion. The first tap after a change only records the new type. For example,
		// with preType and type both 1, a tap calls setPostion(1).
		findViewById(R.id.rb_aside).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (preType == type) {
					adapter.setPostion(type);
				} else {
					preType = type;
				}
			}
		});


		if (isGoMe) {
			pager.setCurrentItem(4);
		}
	}

	// 用于判断是否重复点击了同一个标签
	int preType = 1, type = 1;

	/**
	 * Fetches login info asynchronously. A response whose result flag is false is ignored. A body
	 * that fails to parse is printed and dropped, and loginInfo stays as it was.
	 */
	private void loginInfo() {
		try {
			HttpRequestHelper.getInstance(context).loginInfo(
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
											  byte[] responseBody) {
							try {
								Message message = new Message(new JSONObject(
										new String(responseBody)));
								if (!message.isResult()) {
									return;
								}
								loginInfo = new LoginInfo(message.getData(),
										context);

								adapter.setMenus(loginInfo.getMenus());

								// The update check is skipped on 2G and otherwise runs two seconds
								// later through mHandler.
								if (!"2G".equals(Connectivity
										.getConnectionMode(context))) {
									mHandler.sendEmptyMessageDelayed(1000, 2000);
								}

								// Action code 12 opens the share dialog. Code 4 opens a feedback
								// dialog that a touch outside does not close. Any other code or a
								// null action shows nothing.
								Action action = loginInfo.getAction();
								if (action != null) {
									if (action.getAction() == 12) {
										// 提醒分享
										Utility.createShareAppDialog(context)
												.show();
									} else if (action.getAction() == 4) {
										Dialog dialog = Utility
												.createMarketConfrmDialog(
														context,
														"我们这么用心，你给点反馈呗？");
										dialog.setCanceledOnTouchOutside(false);
										dialog.show();

									}
								}
								// The dot follows the server flag on every successful response, so
								// it can also be hidden here.
								if (loginInfo.isHasNewMsg())// 如果有新消息提醒
									ivNewMsg.setVisibility(View.VISIBLE);
								else
									ivNewMsg.setVisibility(View.GONE);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
											  byte[] responseBody, Throwable error) {

						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores posting permissions and their refusal messages in Preferences. All four keys are read
	 * before any is saved, so a missing key throws JSONException and none is stored.
	 */
	private void refreshPrivilege() {
		try {
			HttpRequestHelper.getInstance(context).getUserPrivilege(
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
											  byte[] responseBody) {
							try {

								Message message = new Message(new JSONObject(
										new String(responseBody)));

								if (!message.isResult()) {
									return;
								}
								JSONObject obj = message.getData();

								boolean allowThread = obj
										.getBoolean("allow_thread_post");
								String threadMsg = obj
										.getString("thread_message");
								boolean allowComment = obj
										.getBoolean("allow_thread_comment_post");
								String threadCommentMsg = obj
										.getString("thread_comment_message");

								Preferences.setAlowThread(allowThread);
								Preferences.setAlowComment(allowComment);

								Preferences
										.setNoAlowCommentMsg(threadCommentMsg);
								Preferences.setNotAllThreadMsg(threadMsg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
											  byte[] responseBody, Throwable error) {
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The listener wraps result, so every fix passes through the throttle above. start is skipped
	 * if the client is already running.
	 */
	private void initLocation() {

		mLocationClient = new LocationClient(getApplicationContext());
		mAsideLocationListener = new AsideLocationListener(result);
		mLocationClient.registerLocationListener(mAsideLocationListener);
		setupLocation();
		showNowAddress = true;

		if (!mLocationClient.isStarted()) {
			mLocationClient.start();
		}

	}

	/**
	 * Battery-saving mode with a 30000 ms scan span, so fixes arrive about every 30 s while pings
	 * go out at most every three minutes.
	 */
	private void setupLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		option.setCoorType("gcj02");// 返回gcj02坐标系的定位结果
		option.setScanSpan(30000);// 设置发起定位请求的间隔时间为30000ms
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		mLocationClient.setLocOption(option);

	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	/**
	 * Restarts location if it was stopped, for example by the back-press exit path.
	 * mLocationClient is set in onCreate, which runs before this.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		if (!mLocationClient.isStarted()) {
			mLocationClient.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
		// The client outlives the screen (it was built on the application context), so the
		// listener, which holds this activity, is released and the fixes stop with it.
		mLocationClient.unRegisterLocationListener(mAsideLocationListener);
		mLocationClient.stop();
	}

	/**
	 * The new-message and refresh actions are each debounced to one per 30000 ms, with separate
	 * timestamps that start at 0. For example, refreshes at 40 s and 55 s run only the first.
	 */
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Preferences.DEBUG)
				System.out.println("RECEIVER ACTION:" + intent.getAction());
			if (NEW_ASITE_ACTION.equals(intent.getAction())) {
				long currTime = System.currentTimeMillis();
				if (currTime - newLastTime > 30 * 1000) {
					adapter.newMessage();
					newLastTime = currTime;
				}
			} else if (REFRESH_LIST_ACTION.equals(intent.getAction())) {
				long currTime = System.currentTimeMillis();
				if (currTime - refreshLastTime > 30 * 1000) {
					adapter.refresh(0);
					refreshLastTime = currTime;
				}
			} else if (REFRESH_NEW_MSG.equals(intent.getAction())) {
				if (rgTitle.getCheckedRadioButtonId() != R.id.rb_me) {
				}
				adapter.refreshNewMsg(ivNewMsg);
			} else if (REFRESH_PRIVILEGE.equals(intent.getAction())) {
				refreshPrivilege();
			} else if (GO_TO_ME.equals(intent.getAction())) {
				// As a tap on the Me tab: its page is shown and the new-message dot cleared.
				rgTitle.check(R.id.rb_me);
			}

		}
	};
	/**
	 * Time of the last back press that showed the exit toast.
	 */
	long exitTime = 0;
	long newLastTime = 0, refreshLastTime = 0;

	/**
	 * Back first closes a visible comment view. Otherwise, a press within 2000 ms of the last
	 * toast stops location and closes the registered activities. For example, presses at 0 and 1.5
	 * s exit, while presses at 0 and 2.5 s only toast again. Back is consumed on every path.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (adapter.getCommentView() != null
					&& adapter.getCommentView().getVisibility() == View.VISIBLE) {
				adapter.getCommentView().setVisibility(View.GONE);
			} else {
				if (System.currentTimeMillis() - exitTime > 2000) {
					Toast.makeText(this, "再点一次退出应用", Toast.LENGTH_LONG).show();
					exitTime = System.currentTimeMillis();
				} else {
					mLocationClient.stop();

					ExitApplication.getInstance().exit();
				}
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * When the global switch requires login to post, a logged-out user goes to LoginActivity.
	 * Every other case opens EditActivity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if (item.getItemId() == R.id.action_edit) {
			boolean checkLogin = GlobalSwitch.getGlobalSwitch(context).isPostThreadRequireLogin();

			if (checkLogin) {
				if (!Preferences.isLogin()) {
					Intent intent = new Intent(context, LoginActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(context, EditActivity.class);
					startActivity(intent);
				}
			} else {
				Intent intent = new Intent(context, EditActivity.class);
				startActivity(intent);

			}

			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * The analytics pause is paired with the onResume call.
	 */
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	/**
	 * Emoji picks and backspace act on whichever edit text the adapter currently returns.
	 */
	@Override
	public void onEmojiClicked(Emoji emoji) {
		EmojiFragment
				.input(adapter.getEmojiEditText(), emoji);

	}

	@Override
	public void onEmojiBackspaceClicked(View v) {
		EmojiFragment.backspace(adapter.getEmojiEditText());
	}
}
