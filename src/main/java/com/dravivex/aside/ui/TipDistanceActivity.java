/*
 * Lists the distance choices for notifications and saves the one the user taps. The adapter takes
 * its rows from the stored "user_distances" object, or from Utility.getDistance when nothing is
 * stored. It highlights the row whose type equals the type saved in Preferences. A tap sends the
 * chosen type to the server as an int, and only when that succeeds are its title and type written
 * to Preferences. The adapter refresh and finish run right away without waiting for the reply.
 */
package com.dravivex.aside.ui;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Limit;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;

/**
 * 离我距离最近的通知类型选择
 */
public class TipDistanceActivity extends ListActivity implements AdapterView.OnItemClickListener{
    DistanceAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        ExitApplication.getInstance().addActivity(this);
        setTitle(getString(R.string.settings_push_receive));
        setContentView(R.layout.activity_tip_distance);
        mAdapter = new DistanceAdapter(this);
        getListView().setAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();// 监听导航按钮
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private class DistanceAdapter extends BaseAdapter {
        private ArrayList<Limit> list;

        private Context context;

        private String type;

        public DistanceAdapter(Context context) {
            super();
            this.context = context;
            // The stored object is cast to a list of Limit; a null result falls back to the list
            // built by Utility.getDistance.
            list = (ArrayList<Limit>) Utility.loadObj("user_distances", context);
            if (list == null) {
            	list=Utility.getDistance(context);
			}
            // The selected type is read once here and again only through refresh.
            type = Preferences.getTipDistanceType();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Limit getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(context).inflate(R.layout.sub_item, null);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_child);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            Limit bean = list.get(position);
            holder.tvTitle.setText(bean.getTitle());
            // A row is highlighted when its type equals the saved type exactly as strings, so type
            // must not be null here.
            if (type.equals(bean.getType())) {
                holder.tvTitle.setTextColor(context.getResources().getColor(R.color.home_tab_text_color_press));
            } else {
                holder.tvTitle.setTextColor(context.getResources().getColor(R.color.black));
            }
            return convertView;
        }

        class Holder {
            public TextView tvTitle;
        }

        /**
         * 重新读取选中的类型并刷新
         */
        public void refresh(){
            // Re-reads the saved type so the highlight follows Preferences, then redraws the rows.
            type = Preferences.getTipDistanceType();
            notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Limit limit = (Limit) parent.getAdapter().getItem(position);
        // The type string is parsed as a decimal int, so a type "3" is sent as 3; a non-numeric
        // type throws NumberFormatException on this click.
        HttpRequestHelper.getInstance(this).saveUserConfigForNotifyArea(Integer.parseInt(limit.getType()),
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] content) {
                        // Title and type are saved only after the server accepts the choice.
                        Preferences.setTipDistance(limit.getTitle());
                        Preferences.setTipDistanceType(limit.getType());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] content, Throwable error) {

                    }
                });
        // This runs before any response, so it re-reads the type saved so far, and the screen then
        // closes at once.
        mAdapter.refresh();
        finish();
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
