/*
 * Builds a profile page whose list carries a user header and two tabs, timeline and message board,
 * loaded page by page through getMyTimelineOrMsgBord. onCreate starts the first timeline load and
 * the profile request together. When the profile arrives, initHeader fills both the list header
 * and the layout header and wires the tab radio group. Switching tabs points page at that tab's
 * Page and shows its cache or loads its first page. Each reply always updates the cache of the tab
 * it was asked for, and updates the adapter only if that tab is still shown.
 */
package com.dravivex.aside.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.TimelineAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.Page;
import com.dravivex.aside.entity.Thread;
import com.dravivex.aside.entity.UserInfo;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.dravivex.widget.UnderlinePageIndicator;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The user's home page: a profile header above one list with two tabs. Tab 0 is the timeline and
 * tab 1 the message board. Both tabs share one adapter; each tab keeps its own Page and caches
 * its loaded items in its own list so it can switch back without a request.
 */
public class MyTimelineActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Caches for tab 0 and tab 1. A refresh reply clears one of them, every reply appends its page
     * to it, and switching tabs refills the adapter from it.
     */
    private ArrayList<Thread> listOfTimeline;
    private ArrayList<Thread> listOfMsgBord;
    private PullToRefreshListView listView;
    private TimelineAdapter adapter;
    // The shown tab's Page: pageOfTimeline or pageOfMsgBord.
    private Page<Thread> page;
    /**
     * One Page per tab, so each tab keeps its own position while the other is shown.
     */
    private Page<Thread> pageOfTimeline, pageOfMsgBord;
    private int clickPosition = 0;

    /**
     * List header inflated here and filled by initHeader; hidden until the profile has loaded.
     */
    private View headerNor;
    /**
     * Header placed in the layout itself; initHeader fills it too, but nothing here makes it
     * visible.
     */
    private View headerNoData;
    /**
     * Opens the message-board editor; visible only on the message-board tab once mUserInfo is set.
     */
    private View btnGoMsg;
    private ImageView vNoData;

    private UnderlinePageIndicator mIndicator;
    private RadioGroup rgTitle;
    /**
     * Shown tab: 0 timeline, 1 message board. getList sends it with the request and compares it
     * with the reply's tab.
     */
    private int index = 0;

    /**
     * Profile from the last successful getMeInfo; null until then.
     */
    private UserInfo mUserInfo;
    private ImageView avatar;
    private TextView userName;
    private TextView userStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_timeline_list);
        ExitApplication.getInstance().addActivity(this);
        setTitle("我的主页");
        getActionBar().setDisplayHomeAsUpEnabled(true);

        btnGoMsg = findViewById(R.id.btn_go_msg);
        btnGoMsg.setVisibility(View.GONE);
        pageOfTimeline = new Page<Thread>();
        pageOfMsgBord = new Page<Thread>();
        // The timeline tab is shown first, matching index 0.
        page = pageOfTimeline;
        listOfTimeline = new ArrayList<Thread>();
        listOfMsgBord = new ArrayList<Thread>();
        // Inflated with no parent, then added to the list as a header row below.
        headerNor = LayoutInflater.from(MyTimelineActivity.this).inflate(R.layout.my_info_header, null);
        headerNor.setVisibility(View.GONE);

        headerNoData = findViewById(R.id.header);
        headerNoData.setVisibility(View.GONE);

        vNoData = (ImageView) findViewById(R.id.v_no_data);
        vNoData.setImageResource(R.drawable.ic_no_post);
        // Here the placeholder's click handler is empty, so tapping it does nothing.
        vNoData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        listView = (PullToRefreshListView) findViewById(R.id.lv_timeline);
        listView.getLoadingLayoutProxy().setPullLabel("");
        listView.getLoadingLayoutProxy().setRefreshingLabel("");
        listView.getLoadingLayoutProxy().setReleaseLabel("");
        listView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ptr_down));
        listView.getRefreshableView().addFooterView(footer);
        // Header and footer are added before setAdapter, as older ListView versions require.
        listView.getRefreshableView().addHeaderView(headerNor);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                // Because of those two rows, adapter items start at position 2. Position 5 opens
                // adapter item 3. The footer row after the last item opens nothing.
                if (position >= 2 && position - 2 < adapter.getCount()) {
                    clickPosition = position - 2;
                    Intent intent = new Intent(context, DetailActivity.class);
                    intent.putExtra("thread", adapter.getItem(position - 2));
                    startActivityForResult(intent, 0);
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
                // Unlike a pull, load-more shows no message when Page reports nothing more.
                if (page.hasMore()) {
                    getList();
                }
            }
        });
        adapter = new TimelineAdapter(context);
        listView.setAdapter(adapter);
        loadingDialog.show();
        // The first timeline page and the profile are requested together; the header appears only
        // when the profile reply arrives.
        getList();
        getMeInfo();

        // Opens the editor in message-board mode for "me" with request code 200. onActivityResult
        // checks resultCode 200, not the request code, before refreshing the list.
        btnGoMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, EditActivity.class);
                intent.putExtra("is_msg_bord", true);
                intent.putExtra("id", "me");
                startActivityForResult(intent, 200);
            }
        });
    }

    /**
     * Fills one header from userInfo and wires its controls. getMeInfo calls it for headerNor and
     * then for headerNoData. As a result, avatar, userName, userStatus, mIndicator and rgTitle end
     * up pointing at headerNoData's views, and both radio groups get the same tab listener.
     */
    private void initHeader(final UserInfo userInfo, View header) {
        View loginView = header.findViewById(R.id.ll_login_view);
        View infoView = header.findViewById(R.id.ll_login_info);
        // Signed in, the header shows the profile row, which opens settings with request code 100;
        // signed out, it shows the login row, which this activity's onClick handles.
        if (Preferences.isLogin()) {
            loginView.setVisibility(View.GONE);
            infoView.setVisibility(View.VISIBLE);
            infoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, UserInfoSettingActivity.class);
                    intent.putExtra("user_info", userInfo);
                    startActivityForResult(intent, 100);
                }
            });
            avatar = (ImageView) infoView.findViewById(R.id.iv_avatar);
            userName = (TextView) infoView.findViewById(R.id.tv_username);
            userStatus = (TextView) infoView.findViewById(R.id.tv_status);
            // An empty avatar, name or intro leaves the inflated view unchanged.
            if (!TextUtils.isEmpty(userInfo.getUserAvatar())) {
                ImageLoader.getInstance().displayImage(userInfo.getUserAvatar(), avatar);
            }
            if (!TextUtils.isEmpty(userInfo.getUserName())) {
                userName.setText(userInfo.getUserName());
            }
            if (!TextUtils.isEmpty(userInfo.getUserIntro())) {
                userStatus.setText(userInfo.getUserIntro());
            }
        } else {
            loginView.setVisibility(View.VISIBLE);
            infoView.setVisibility(View.GONE);
            loginView.setOnClickListener(this);
        }

        TextView tvThreadCnt = (TextView) header.findViewById(R.id.tv_thread_cnt);
        TextView tvViewCnt = (TextView) header.findViewById(R.id.tv_view_cnt);
        TextView tvFavCnt = (TextView) header.findViewById(R.id.tv_fav_cnt);
        TextView tvLikeCnt = (TextView) header.findViewById(R.id.tv_like_cnt);
        TextView tvDaysCnt = (TextView) header.findViewById(R.id.tv_days_cnt);

        mIndicator = (UnderlinePageIndicator) header.findViewById(R.id.indicator);
        rgTitle = (RadioGroup) header.findViewById(R.id.rg_title);
        rgTitle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Recolours every radio button: the checked one gets the pressed colour and the
                // rest get black.
                for (int i = 0; i < group.getChildCount(); i++) {
                    RadioButton rb = (RadioButton) group.getChildAt(i);
                    if (rb.getId() == checkedId) {
                        rb.setTextColor(getResources().getColor(R.color.home_tab_text_color_press));
                    } else {
                        rb.setTextColor(getResources().getColor(R.color.black));
                    }
                }
                if (checkedId == R.id.rb_timeline) {
                    // Timeline tab: no bottom margin and no message button. The message-board
                    // branch below sets a 15-pixel bottom margin instead.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)listView.getLayoutParams();
                    layoutParams.bottomMargin = 0;
                    listView.setLayoutParams(layoutParams);
                    btnGoMsg.setVisibility(View.GONE);
                    index = 0;
                    page = pageOfTimeline;
                    // A tab whose cache already holds items is shown from the cache. Only an empty
                    // cache triggers a fresh first-page load. It need not wait for a request of the
                    // other tab still running, whose reply goes to that tab.
                    if (listOfTimeline.size() > 0) {
                        adapter.refresh(listOfTimeline);
                    } else {
                        page.initPage();
                        isLoading = false;
                        getList();
                    }
                } if (checkedId == R.id.rb_msg_bord) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)listView.getLayoutParams();
                    layoutParams.bottomMargin = 15;
                    listView.setLayoutParams(layoutParams);
                    // The message button appears only once the profile has loaded.
                    if (mUserInfo != null) {
                        btnGoMsg.setVisibility(View.VISIBLE);
                    }
                    index = 1;
                    page = pageOfMsgBord;
                    if (listOfMsgBord.size() > 0) {
                        adapter.refresh(listOfMsgBord);
                    } else {
                        page.initPage();
                        isLoading = false;
                        getList();
                    }
                }
            }
        });

        RelativeLayout relativeLayout = (RelativeLayout) header.findViewById(R.id.v_rl_content);
        // Content area height comes from Utility.getPoiMapHeight.
        relativeLayout.getLayoutParams().height = Utility.getPoiMapHeight(this);
        // Counts become strings first, because TextView.setText(int) would treat a number as a
        // resource id.
        tvThreadCnt.setText(userInfo.getThreadCnt() + "");
        tvViewCnt.setText(userInfo.getViewCnt() + "");
        tvFavCnt.setText(userInfo.getFavCnt() + "");
        tvLikeCnt.setText(userInfo.getLikeCnt() + "");
        tvDaysCnt.setText(userInfo.getDaysCnt() + "");
        // The field headerNor is made visible on every call, whichever header was passed.
        headerNor.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the profile and, on success, stores it and fills both headers. A failure is ignored,
     * so until the first success mUserInfo stays null and headerNor stays hidden.
     */
    private void getMeInfo() {
        HttpRequestHelper.getInstance(context).getMeInfo(new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] bytes) {
                try {
                    Message msg = new Message(getJsonObject(bytes));
                    if (msg.isResult()) {
                        mUserInfo = new UserInfo(msg.getData());
                        initHeader(mUserInfo, headerNor);
                        initHeader(mUserInfo, headerNoData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {

            }
        });
    }

    /**
     * Loads the shown tab's next page unless a request is running. Example: the timeline is
     * loading when the user taps the message-board tab. That switch resets isLoading and loads tab
     * 1. When the timeline reply arrives, tab is 0 and index is 1, so the reply fills
     * listOfTimeline and leaves the adapter showing tab 1.
     */
    private void getList() {
        if (!isLoading) {
            // loadStart gets false for the first page and true for later pages.
            if (page.getCurrentPage() == 0) {
                loadStart(false);
            } else {
                loadStart(true);
            }
            // The reply belongs to the tab it was asked for, even when the user has switched tabs
            // before it arrives.
            final int tab = index;
            final Page<Thread> tabPage = page;
            HttpRequestHelper.getInstance(context).getMyTimelineOrMsgBord(tab, tabPage, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Loading state and the pull indicator end before parsing, so a bad body still
                    // ends them.
                    loadEnd();
                    listView.onRefreshComplete();
                    try {
                        Message msg = new Message(new JSONObject(new String(responseBody)));
                        if (msg.isResult()) {
                            tabPage.initPage(Thread.getPage(msg.getData()));
                        } else {
                            // No items, so the last page is not appended again.
                            tabPage.initPage(null);
                        }
                        // On refresh the tab's cache is cleared first, and then the page items are
                        // appended in every case. This keeps the cache in step with what the
                        // adapter shows for that tab, while that tab is shown.
                        if (tabPage.isRefresh()) {
                            if (tab == 0) {
                                listOfTimeline.clear();
                            } else {
                                listOfMsgBord.clear();
                            }
                            if (tab == index) {
                                adapter.refresh(tabPage.getList());
                            }
                        } else if (tab == index) {
                            adapter.loadMore(tabPage.getList());
                        }
                        if (tab == 0) {
                            listOfTimeline.addAll(tabPage.getList());
                        } else {
                            listOfMsgBord.addAll(tabPage.getList());
                        }
                        // If the adapter is empty after the reply, the server's message is shown
                        // as a centred toast; the list itself stays visible.
                        if(adapter.getCount() == 0) {
                            showToastCenter(msg.getMsg());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The error goes to Utility.sendErrorToSentry with a network-error toast; the
                // tab's cache and Page keep their state.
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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode 200 puts the list into its refreshing state, which reloads the shown tab.
        if (resultCode == 200) {
            listView.setRefreshing();
        }
        // Any returned Intent refetches the profile, which re-runs initHeader on both headers;
        // is_like true also marks the item at clickPosition liked.
        if (data != null) {
            boolean isLike = data.getBooleanExtra("is_like", false);
            if (isLike) {
                adapter.setLike(clickPosition);
            }
            getMeInfo();
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        // Umeng analytics session tracking, paired with the call in onPause.
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    /**
     * Handles only the signed-out login row that initHeader binds to this activity, opening
     * LoginActivity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_login_view:
                startActivity(new Intent(this, LoginActivity.class));
                break;
        }
    }
}
