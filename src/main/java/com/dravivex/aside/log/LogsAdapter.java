/*
 * Backs the log list with an in-memory ArrayList of Log entries. refresh replaces the contents and
 * loadMore appends to them, and both notify the ListView so that getView redraws. Each row shows
 * the log time followed by its info text. A known server base URL is stripped from that text and
 * replaced by an environment tag.
 */
package com.dravivex.aside.log;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;

import java.util.ArrayList;

public class LogsAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Log> list;

    public LogsAdapter(Context context) {
        this.context = context;
        list = new ArrayList<Log>();
    }

    /**
     * logs must be non-null, since ArrayList.addAll throws NullPointerException on null; an empty
     * list clears all rows.
     */
    public void refresh(ArrayList<Log> logs) {
        list.clear();
        list.addAll(logs);
        notifyDataSetChanged();
    }

    public void loadMore(ArrayList<Log> logs) {
        list.addAll(logs);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the Holder tagged on a recycled row, so findViewById runs only when a row is
        // first inflated.
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(context).inflate(R.layout.logs_item, null);
            holder.tvTime = (TextView) convertView.findViewById(R.id.time);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.info);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Log log = list.get(position);
        String info = log.getInfo();
        String prefix = "";
        // 如果是开发环境
        if(info.contains("http://api-dev.aside.example:8030/")){
            info = info.replace("http://api-dev.aside.example:8030/", "");
            prefix = " [dev] ";
        }
        // 正式环境
        if(info.contains(HttpRequestHelper.BASE_URL)){
            info = info.replace(HttpRequestHelper.BASE_URL,"");
            prefix = " [formal] ";
        }

        // For example, time 10:00 and info of BASE_URL followed by user/list give "10:00 [formal]
        // user/list"; text with neither URL gets no tag.
        holder.tvInfo.setText(log.getTime() + prefix + info);
        return convertView;
    }

    class Holder {
        public TextView tvTime;
        public TextView tvInfo;
    }
}
