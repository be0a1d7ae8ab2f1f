/*
 * Shows a paged, pull-to-refresh list of threads the user joined, replacing it with an empty-state
 * image when no rows remain. onCreate wires the image, the list listeners and the adapter, then
 * shows the loading dialog and loads the first page through getList. Each response is stored in
 * page and either replaces or extends the adapter's rows. Tapping a row opens DetailActivity,
 * whose is_like result marks the row remembered in clickPosition. Tapping the image brings the
 * list back and calls setRefreshing on it.
 */
package com.dravivex.aside.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MyJoinTimelineActivity extends BaseActivity {

    private TimelineAdapter adapter;
    private PullToRefreshListView listView;
    private Page<Thread> page;

    /**
     * Empty-state image; shown only by getList when the adapter ends up with no rows, and hidden
     * only by its own click.
     */
    ImageView vNoData;

    /**
     * Adapter index of the last tapped row; onActivityResult marks it liked.
     */
    private int clickPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list);
        ExitApplication.getInstance().addActivity(this);
        setTitle("我参与的");
        getActionBar().setDisplayHomeAsUpEnabled(true);

        page = new Page<Thread>();

        vNoData = (ImageView) findViewById(R.id.v_no_data);
        vNoData.setImageResource(R.drawable.ic_no_join);
        // This listener reads listView only when clicked, after onCreate has assigned it below.
        vNoData.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The list must be made visible again here, since getList hid it when the adapter
                // was empty.
                listView.setVisibility(View.VISIBLE);
                vNoData.setVisibility(View.GONE);
                listView.setRefreshing();
            }
        });

        listView = (PullToRefreshListView) findViewById(R.id.lv_timeline);
        listView.getLoadingLayoutProxy().setPullLabel("");
        listView.getLoadingLayoutProxy().setRefreshingLabel("");
        listView.getLoadingLayoutProxy().setReleaseLabel("");
        listView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ptr_down));
        listView.getRefreshableView().addFooterView(footer);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Position 0 is not an adapter row. For example, position 1 is adapter item 0. The
                // footer row after the last item opens nothing.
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
                // The next page is requested only while page.hasMore() is true; otherwise a
                // centered toast tells the user there is nothing more.
                if (page.hasMore()) {
                    getList();
                } else {
                    showToastCenter("没有更多新内容啦，请稍后再来看!");
                }
            }
        });

        // The adapter is created after the list listeners, but those only read it once a tap or
        // response arrives.
        adapter = new TimelineAdapter(context);
        listView.setAdapter(adapter);

        loadingDialog.show();
        getList();
    }

    // 获取列表
    private void getList() {
        // Nothing is sent while isLoading is set; loadStart gets false only on page 0.
        if (isLoading) return;
        if (page.getCurrentPage() == 0) {
            loadStart(false);
        } else {
            loadStart(true);
        }
        HttpRequestHelper.getInstance(context).getMyJoinThreadList(page, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Loading indicators are ended before parsing, so this runs even when parsing
                // throws.
                loadEnd();
                listView.onRefreshComplete();
                try {
                    Message msg = new Message(new JSONObject(new String(responseBody)));
                    if (msg.isResult()) {
                        page.initPage(Thread.getPage(msg.getData()));
                    } else {
                        // No items, so the last page is not appended again.
                        page.initPage(null);
                    }
                    if (page.isRefresh()) {
                        adapter.refresh(page.getList());
                    } else {
                        adapter.loadMore(page.getList());
                    }
                    // Runs after the adapter update and inside the try, so a parse exception skips
                    // it and leaves the list showing.
                    if (adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        vNoData.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The page is not changed; the error is reported, a network-error toast shown and
                // both indicators ended.
                error.printStackTrace();
                Utility.sendErrorToSentry(context, error);
                showToast(getString(R.string.network_error));
                listView.onRefreshComplete();
                loadEnd();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home finishes the screen; every id, home included, still goes to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no Intent is ignored. For example, tapped position 1 gives clickPosition
        // 0, so is_like true marks adapter item 0.
        if (data != null) {
            boolean isLike = data.getBooleanExtra("is_like", false);
            if (isLike) adapter.setLike(clickPosition);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        // Analytics calls stay paired across onResume and onPause.
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

}
