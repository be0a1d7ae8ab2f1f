/*
 * Shows the topics the current user created in a pull-to-refresh list that loads further pages as
 * the last row comes into view. Every load goes through getList, which asks HttpRequestHelper for
 * the page that the shared Page object describes. On success it either replaces or extends the
 * TopicAdapter rows and switches between the list and the empty-state view. After each successful
 * reply a Handler tick runs every five seconds to advance the adapter's description index, and
 * onDestroy drops pending ticks. When the screen was opened from a push intent, leaving it starts
 * the splash screen if the app is not otherwise running.
 */
package com.dravivex.aside.topic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Page;
import com.dravivex.aside.entity.Topic;
import com.dravivex.aside.ui.SplashActivity;
import com.dravivex.util.ExitApplication;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 我的创建的话题列表
 *
 */
@SuppressLint("NewApi")
public class MyCreateTopicListActivity extends BaseActivity {

    private PullToRefreshListView listView;
    private TopicAdapter adapter;
    private Page<Topic> page;
    /**
     * True when the screen was opened with the push action; it decides whether leaving starts
     * SplashActivity.
     */
    private boolean isPush = false;
    private View vNoData;

    /**
     * Tick counter handed to adapter.changeText, which reduces it modulo 3.
     */
    int index = 0;
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Clearing pending what-0 messages first keeps a single tick queued, even when
            // onSuccess has queued another.
            mHandler.removeMessages(0);
            index++;
            adapter.changeText(index);
            //利用Handler的sendEmptyMessageDelayed 方法循环执行定时器轮询任务
            mHandler.sendEmptyMessageDelayed(0, 5 * 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_topic_list);

        setTitle("我的话题");

        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Any other action, including none, counts as a normal launch.
        if ("ACTION.ASIDE.PUSH".equals(getIntent().getAction())) {
            isPush = true;
        } else {
            isPush = false;
        }
        page = new Page<Topic>();
        vNoData = findViewById(R.id.v_no_data);
        listView = (PullToRefreshListView) findViewById(R.id.lv_my_topics);
        // Empty labels leave only the pull drawable in the refresh header.
        listView.getLoadingLayoutProxy().setPullLabel("");
        listView.getLoadingLayoutProxy().setRefreshingLabel("");
        listView.getLoadingLayoutProxy().setReleaseLabel("");
        listView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ptr_down));
        listView.getRefreshableView().addFooterView(footer);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                // Row 0 is not a topic, so the topic index is position - 1. The footer row after
                // the last topic is not one either.
                if (position >= 1 && position <= adapter.getCount()) {
                    Topic topic = adapter.getItem(position - 1);
                    // Drafts do not open; the centered toast shows the topic's marker text
                    // instead.
                    if (topic.isDraft())
                        showToastCenter(topic.getMarker());
                    else {
                        Intent intent = new Intent(context,
                                TopicTimelineActivity.class);
                        intent.putExtra("topic", topic);
                        startActivityForResult(intent, 0);
                    }
                }
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling down resets paging so that the reply is handled as a refresh.
                page.initPage();
                getList();
            }
        });

        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Reaching the bottom only loads when the last reply left more pages; getList also
                // returns early while isLoading is set.
                if (page.hasMore()) {
                    getList();
                }
            }
        });


        adapter = new TopicAdapter(context);
        listView.setAdapter(adapter);

        loadingDialog.show();
        getList();
    }

    private void getList() {
        if (isLoading) return;

        // Passes whether this request is for a later page rather than the first.
        if (page.getCurrentPage() == 0) {
            loadStart(false);
        } else {
            loadStart(true);
        }
        HttpRequestHelper.getInstance(context).getMyCreateTopicList(page, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Load state and the pull indicator are closed before parsing, so they end even if
                // parsing throws.
                loadEnd();
                listView.onRefreshComplete();
                try {
                    com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(new JSONObject(new String(responseBody)));
                    if (msg.isResult()) {
                        // When the result is false, page keeps its previous state and the rows
                        // stay as they are.
                        page.initPage(Topic.getPage(msg.getData()));
                        if (page.isRefresh()) {
                            adapter.refresh(page.getList());
                        } else {
                            adapter.loadMore(page.getList());
                        }
                    }
                    // Restarts the description rotation, unless the screen was left before the
                    // reply came. handleMessage drops any duplicate ticks.
                    if (!isFinishing()) {
                        mHandler.sendEmptyMessageDelayed(0, 5 * 1000);
                    }

                    // This check also runs after a false result, and it is judged on the rows
                    // kept.
                    if (adapter.getCount() == 0) {
                        vNoData.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        vNoData.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }

                    // With at most one page there is nothing more to load, so the footer row is
                    // removed.
                    if(page.getTotalPage() <= 1){
                        listView.getRefreshableView().removeFooterView(footer);
                    }
                } catch (Exception e) {
                    // Malformed replies are only logged; the tick, empty-state and footer steps
                    // after the throw are then skipped.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // Failure leaves the rows and the page untouched and only ends the loading state,
                // so a later pull can retry.
                listView.onRefreshComplete();
                showToast(getString(R.string.network_error));
                loadEnd();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // For a push launch while the app is not running, the splash screen is started before
            // this screen closes.
            if (isPush && !ExitApplication.getInstance().isRunning()) {
                Intent intent = new Intent(this, SplashActivity.class);
                startActivity(intent);
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the up button above.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isPush && !ExitApplication.getInstance().isRunning()) {
                Intent intent = new Intent(this, SplashActivity.class);
                startActivity(intent);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Removes pending ticks so the Handler stops calling the adapter after the screen is
            // gone.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onResume() {
        // The analytics agent's resume and pause calls pair up to time this screen.
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

}
