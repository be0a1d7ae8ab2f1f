/*
 * Shows the logs for one day, passed in the "day" intent extra, as a pull-to-refresh list that
 * Utility.getLogs fills a page at a time. Both list listeners share the page field: reaching the
 * last item advances it and appends that page, while pulling to refresh resets it to 0 and
 * replaces the list. After a refresh, a delayed message to the handler ends the refresh animation.
 */
package com.dravivex.aside.log;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.widget.ListView;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

public class LogsActivity extends BaseActivity{

    private LogsAdapter adapter;
    private PullToRefreshListView listView;
    /**
     * As an int field it starts at 0, so onCreate loads the first page.
     */
    int page;
    private String day;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list);
        setTitle("请求列表");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        day = getIntent().getStringExtra("day");
        listView = (PullToRefreshListView) findViewById(R.id.lv_timeline);
        // Empty labels leave only the loading drawable visible while pulling.
        listView.getLoadingLayoutProxy().setPullLabel("");
        listView.getLoadingLayoutProxy().setRefreshingLabel("");
        listView.getLoadingLayoutProxy().setReleaseLabel("");
        listView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ptr_down));
        listView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.line));
        adapter = new LogsAdapter(this);
        adapter.refresh(Utility.getLogs(context,day,page));
        listView.setAdapter(adapter);

        // listView的最后一个item可见，即滚动到底部时候的监听
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                page++;
                ArrayList<Log> list = Utility.getLogs(context, day, page);
                // Only a non-null page is appended; page has already been advanced either way.
                if(list != null){
                    adapter.loadMore(list);
                }
            }
        });
        // 刷新监听
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 0;
                adapter.refresh(Utility.getLogs(context, day, page));
                // The refresh indicator is closed one second later through handler, not right
                // after the synchronous reload above.
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, not only home, closes the activity.
        finish();
        return super.onOptionsItemSelected(item);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            listView.onRefreshComplete();
        }
    };
}
