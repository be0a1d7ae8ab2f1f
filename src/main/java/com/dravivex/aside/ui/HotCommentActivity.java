/*
 * Shows a paged list of hot comments in a pull-to-refresh list. Pages are fetched from the server
 * into one shared Page object and passed to a DynamicAdapter that is set to hot-comment mode.
 * Pulling down resets the page and reloads, and reaching the last item loads the next page while
 * page.hasMore() is true. After each reply, page.isRefresh() decides whether the adapter's rows
 * are replaced or extended. When the screen was opened by a push action and ExitApplication
 * reports the app is not running, leaving it starts SplashActivity first.
 */
package com.dravivex.aside.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.DynamicAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Dynamic;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.Page;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class HotCommentActivity extends BaseActivity {

    /**
     * Shared by the refresh, load-more and reply code. The listeners reset it before a fresh load,
     * and the success handler writes each reply's page into it.
     */
    private Page<Dynamic> page;
    private PullToRefreshListView listView;
    private DynamicAdapter adapter;
    /**
     * Set to this activity in onCreate and used for the adapter and the request helper.
     */
    private Activity context;
    /**
     * True only when the starting intent's action is ACTION.ASIDE.PUSH; both the Up button and the
     * back key read it.
     */
    private boolean isPush = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hot_comment_list);
        context = this;
        // Registers this activity with ExitApplication, whose isRunning result later decides
        // whether leaving starts SplashActivity.
        ExitApplication.getInstance().addActivity(this);
        setTitle("麻辣点评");
        getActionBar().setDisplayHomeAsUpEnabled(true);

        if ("ACTION.ASIDE.PUSH".equals(getIntent().getAction())) {
            isPush = true;
        } else {
            isPush = false;
        }

        page = new Page<Dynamic>();
        listView = (PullToRefreshListView) findViewById(R.id.lv_timeline);
        // With all three labels blank, only the ptr_down drawable shows while pulling.
        listView.getLoadingLayoutProxy().setPullLabel("");
        listView.getLoadingLayoutProxy().setRefreshingLabel("");
        listView.getLoadingLayoutProxy().setReleaseLabel("");
        listView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ptr_down));
        listView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.line));
        listView.getRefreshableView().addFooterView(footer);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is reset before fetching, so getList sees the reset state when it picks
                // its loading mode and the reply is stored from that state.
                page.initPage();
                getList();
            }
        });
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if (page.hasMore()) {
                    getList();
                } else {
                    showToastCenter("没有更多新内容啦，请稍后再来看!");
                }
            }
        });
        adapter = new DynamicAdapter(context);
        adapter.setHotComment(true);
        listView.setAdapter(adapter);

        // The first load shows the dialog, and the success handler dismisses it after parsing.
        loadingDialog.show();
        getList();
    }

    /**
     * Sends one request for the current page, but only while the inherited isLoading flag is
     * false. A current page of 0 calls loadStart(false) and any later page calls loadStart(true);
     * loadEnd runs in both the success and the failure handler.
     */
    private void getList() {
        if (!isLoading) {
            if (page.getCurrentPage() == 0) {
                loadStart(false);
            } else {
                loadStart(true);
            }
            HttpRequestHelper.getInstance(context).getHotCommentList(page, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // loadEnd and onRefreshComplete run before parsing, so the loading state and
                    // the pull indicator are released even if parsing throws.
                    loadEnd();
                    listView.onRefreshComplete();
                    try {
                        Message msg = new Message(new JSONObject(new String(
                                responseBody)));
                        if (msg.isResult()) {
                            page.initPage(Dynamic.getPage(msg.getData()));
                        } else {
                            // No items, so the last page is not appended again.
                            page.initPage(null);
                        }

                        // When isRefresh is true the adapter's rows are replaced with
                        // page.getList(); otherwise that list is appended.
                        if (page.isRefresh()) {
                            adapter.refresh(page.getList());
                        } else {
                            adapter.loadMore(page.getList());
                        }
                        // The notice depends on the adapter's total count, so a load-more that
                        // brings nothing after earlier rows shows no notice.
                        if (adapter.getCount() == 0) {
                            showToastCenter("暂无数据");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Placed after the try block, so the dialog closes even when parsing throws.
                    loadingDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Prints the error and passes it to Utility.sendErrorToSentry, then shows the
                    // network error text and ends the pull and loading state.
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
        boolean retValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                // SplashActivity is started before finishing only when the screen came from a push
                // and ExitApplication reports not running; otherwise this just finishes.
                if (isPush && !ExitApplication.getInstance().isRunning()) {
                    Intent intent = new Intent(this, SplashActivity.class);
                    startActivity(intent);
                }
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key does the same as the Up button, and the key event is then still passed to
        // the superclass.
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
