/*
 * Shows a list of topics fetched in one request and opens a topic's timeline when a row is tapped.
 * onCreate builds the list and adapter, shows the loading dialog and calls getList. getList's
 * success handler fills the adapter and starts mHandler, which passes a growing index to
 * adapter.changeText every 5 seconds until onDestroy clears its queue. Whether the screen was
 * opened by the push action decides, on both the home and back paths, whether the splash screen is
 * started before finishing.
 */
package com.dravivex.aside.topic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import com.dravivex.util.Utility;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class TopicListActivity extends BaseActivity {

    /**
     * Set once in onCreate from the starting intent's action and read only by the home and back
     * handlers.
     */
    private boolean isPush = false;
    private TopicAdapter adapter;
    private Page<Topic> page;
    private ListView listView;
    /**
     * Tick counter handed to adapter.changeText; the first tick passes 1, the next 2, and so on,
     * with no upper bound.
     */
    int index=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_list);
        ExitApplication.getInstance().addActivity(this);
        setTitle("热议话题");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        if ("ACTION.ASIDE.PUSH".equals(getIntent().getAction())) {
            isPush = true;
        } else {
            isPush = false;
        }
        page = new Page<Topic>();
        listView = (ListView) findViewById(R.id.lv_timeline);
        // A transparent selector stops rows from showing a pressed highlight.
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(context, TopicTimelineActivity.class);
                intent.putExtra("topic", adapter.getItem(position));
                startActivityForResult(intent, 0);
            }
        });
        adapter = new TopicAdapter(context);
        listView.setAdapter(adapter);
        loadingDialog.show();
        getList();
    }

	
    private void getList() {
        // While the inherited isLoading flag is set, a call returns without sending a request.
        if (!isLoading) {
            // Page 0 calls loadStart(false); any later page calls loadStart(true).
            if (page.getCurrentPage() == 0) {
                loadStart(false);
            } else {
                loadStart(true);
            }
            HttpRequestHelper.getInstance(context).getTopicList(page,
                    new AsyncHttpResponseHandler() {

                        public void onSuccess(int statusCode,
                                org.apache.http.Header[] headers,
                                byte[] responseBody) {
                            loadEnd();
                            try {
                                // The body is decoded with the platform default charset. A JSON
                                // error lands in the catch, which only prints it, so the adapter
                                // is not refreshed and the rotation timer is not started.
                                com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(new JSONObject(
                                        new String(responseBody)));
                                if (msg.isResult()) {
                                    adapter.refresh(Topic.getTopics(msg.getDataArray()));
                                }
                                // The timer starts after any reply that parses, even one whose
                                // result flag is false.
                                mHandler.sendEmptyMessageDelayed(0, 5000);
                                // The count is taken after the refresh, so an empty list also gets
                                // the toast when the result flag was false.
                                if (adapter.getCount() == 0) {
                                    showToastCenter("暂无数据");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        public void onFailure(int statusCode,
                                org.apache.http.Header[] headers,
                                byte[] responseBody, Throwable error) {
                            // A failure is reported to Sentry and shown as a network-error toast;
                            // no retry is made.
                            error.printStackTrace();
                            Utility.sendErrorToSentry(context, error);
                            showToast(getString(R.string.network_error));
                            loadEnd();
                        }

                    });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Only a screen opened by push, with ExitApplication reporting not running, starts the
            // splash screen, so leaving does not close the app outright.
            if (isPush && !ExitApplication.getInstance().isRunning()) {
                Intent intent = new Intent(this, SplashActivity.class);
                startActivity(intent);
            }
            finish();
            break;
        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
        // Clearing every callback and message ends the 5-second loop, so no tick reaches the
        // adapter after the activity is destroyed.
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
    }

    // Advances the adapter's rotating text every 5 seconds
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Pending what=0 messages are dropped before one is requeued, so at most one tick is
            // waiting at a time, even after another success has queued its own.
            mHandler.removeMessages(0);
            index++;
            adapter.changeText(index);
            mHandler.sendEmptyMessageDelayed(0, 5000);
        }

    };

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }


    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }
}
