/*
 * Shows a paged, pull-to-refresh list of threads from the favorite-user timeline, with an
 * action-bar item that removes the favorite user. onCreate sets up the list and its listeners,
 * shows the loading dialog and loads the first page. onCreateOptionsMenu then inflates the menu
 * and calls getFavorite. getFavorite shows the item only when exactly one favorite user exists and
 * otherwise hides it, or opens the guide screen and closes this one a second later through
 * mHandler. Tapping a row opens DetailActivity for a result, and a returned like is applied to the
 * row remembered in clickPosition.
 */
package com.dravivex.aside.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.TimelineAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.Page;
import com.dravivex.aside.entity.Thread;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONArray;

@SuppressLint("NewApi")
public class MyFavoriteTimelineActivity extends BaseActivity {

    private TimelineAdapter adapter;
    private PullToRefreshListView listView;
    /**
     * Shared by the refresh, scroll and response callbacks: initPage() is called on it before a
     * pull refresh, and each response is loaded into it to decide between replacing and appending
     * rows.
     */
    private Page<Thread> page;

    /**
     * Set in onCreateOptionsMenu before getFavorite runs; every success path of that request
     * changes its visibility.
     */
    private MenuItem userFavoriteMenu;
    /**
     * Filled only when the favorite list has exactly one entry; removeUserFavorite sends this id.
     */
    private String userId;
    private String userAvatar;

    /**
     * Adapter index of the last tapped row, read by onActivityResult to mark that row liked.
     */
    private int clickPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list);
        setTitle("特别关注");
        ExitApplication.getInstance().addActivity(this);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        page = new Page<Thread>();

        listView = (PullToRefreshListView) findViewById(R.id.lv_timeline);
        listView.getLoadingLayoutProxy().setPullLabel("");
        listView.getLoadingLayoutProxy().setRefreshingLabel("");
        listView.getLoadingLayoutProxy().setReleaseLabel("");
        listView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ptr_down));
        listView.getRefreshableView().addFooterView(footer);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Position 0 is not an adapter row, so rows are offset by one. For example, tapped
                // position 3 is adapter item 2. The footer row after the last item opens nothing.
                if (position == 0 || position > adapter.getCount()) return;
                clickPosition = position - 1;
                Intent intent = new Intent(context, DetailActivity.class);
                intent.putExtra("thread", adapter.getItem(position - 1));
                startActivityForResult(intent, 0);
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
                // Scrolling to the end loads the next page only while page.hasMore() is true;
                // otherwise a centered toast is shown.
                if (page.hasMore()) {
                    getList();
                } else {
                    showToastCenter("没有更多新内容啦，请稍后再来看!");
                }
            }
        });

        adapter = new TimelineAdapter(context);
        listView.setAdapter(adapter);

        loadingDialog.show();
        getList();
    }

    // 获取特别关注
    private void getFavorite() {
        HttpRequestHelper.getInstance(this).getUserFavoriteList(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    Message msg = new Message(getJsonObject(responseBody));
                    JSONArray arr = msg.getDataArray();
                    // For example, two favorites hide the item. One favorite stores its user_id
                    // and user_avatar and shows the item. None opens UserFavoriteGuideActivity and
                    // queues a finish one second later.
                    if (arr.length() > 1) {
                        userFavoriteMenu.setVisible(false);
                    } else if (arr.length() == 1) {
                        userId = arr.getJSONObject(0).getString("user_id");
                        userAvatar = arr.getJSONObject(0).getString("user_avatar");
                        userFavoriteMenu.setVisible(true);
                    } else {
                        startActivity(new Intent(MyFavoriteTimelineActivity.this,UserFavoriteGuideActivity.class));
                        userFavoriteMenu.setVisible(false);
                        mHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    userFavoriteMenu.setVisible(false);
                    startActivity(new Intent(MyFavoriteTimelineActivity.this,UserFavoriteGuideActivity.class));
                    mHandler.sendEmptyMessageDelayed(1, 1000);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Message what 1 is only sent by getFavorite, with a 1000 ms delay; other values are ignored.
     */
    Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                finish();
            }
        }
    };

    // 获取列表
    private void getList() {
        // Returns at once while isLoading is set. loadStart gets false only when the current page
        // is 0.
        if (isLoading) return;
        if (page.getCurrentPage() == 0) {
            loadStart(false);
        } else {
            loadStart(true);
        }
        HttpRequestHelper.getInstance(context).getMyUserFavoriteTimeline(page, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // loadEnd and onRefreshComplete run before parsing, so they are reached even when
                // the body cannot be parsed.
                loadEnd();
                listView.onRefreshComplete();
                try {
                    Message msg = new Message(getJsonObject(responseBody));
                    if (msg.isResult()) {
                        page.initPage(Thread.getPage(msg.getData()));
                    } else {
                        // No items, so the last page is not appended again.
                        page.initPage(null);
                    }
                    // page.isRefresh() picks between replacing the adapter's rows and appending
                    // the page's list to them.
                    if (page.isRefresh()) {
                        adapter.refresh(page.getList());
                    } else {
                        adapter.loadMore(page.getList());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (adapter.getCount() == 0) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The page is not touched here; the error is reported, a toast shown and both
                // loading indicators ended.
                error.printStackTrace();
                Utility.sendErrorToSentry(context, error);
                showToast(getString(R.string.network_error));
                listView.onRefreshComplete();
                loadEnd();
                error.printStackTrace();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_favorite, menu);
        userFavoriteMenu = menu.findItem(R.id.action_user_favorite);
        userFavoriteMenu.setTitle("取消关注");
        // Must come after findItem above, because the response handler calls setVisible on
        // userFavoriteMenu.
        getFavorite();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_user_favorite) {
            // On a true result the server's message is toasted and the screen finished; a false
            // result or a failure leaves the screen as it is.
            HttpRequestHelper.getInstance(this).removeUserFavorite(userId, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        Message msg = new Message(getJsonObject(responseBody));
                        if (msg.isResult()) {
                            showToast(msg.getMsg());
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }
            });
        }
        // Every id, home included, also goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no Intent is ignored. For example, tapping list position 3 set
        // clickPosition to 2, and is_like true then marks adapter item 2 liked.
        if (data != null) {
            boolean isLike = data.getBooleanExtra("is_like", false);
            if (isLike) adapter.setLike(clickPosition);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        // Analytics start and stop calls stay paired across onResume and onPause.
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

}
