/*
 * One entry in a user listing: a user object, content text, a distance description and a date,
 * parsed from JSON. getPage wraps a "list" array together with paging fields into a Page. Both the
 * constructor and getPage print and swallow exceptions instead of throwing them.
 */
package com.dravivex.aside.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsideUser extends BaseEntity implements Serializable {
    private static final long serialVersionUID = -1549576464038442084L;

    private String content; //动态内容

    private String distance; // 距离

    private Date date;

    private EEBOUser user;


    /**
     * Any exception ends parsing, and later fields keep their defaults. For example, a bad "user"
     * object leaves content, distance and date null, even though date normally falls back to now.
     */
    public AsideUser(JSONObject json) {
        try {

            if (!json.isNull("user"))
                user = new EEBOUser(json.getJSONObject("user"));

            if (!json.isNull("content"))
                content = json.getString("content");

            if (!json.isNull("dist_desc"))
                distance = json.getString("dist_desc");

            if (!json.isNull("date")) {
                String addDtStr = json.getString("date");

                // The text must match the yyyy-MM-dd'T'HH:mm:ss pattern in BaseEntity. If parsing
                // throws, date stays null rather than becoming now.
                if (!TextUtils.isEmpty(addDtStr))
                    date = parseCommentDate(addDtStr);
                else
                    date = new Date();

            } else date = new Date();


        } catch (Exception ex) {

            ex.printStackTrace();

        }
    }

    /**
     * Returns null only when "list" is missing or null. If "p", "totalpage" or "searchid" is
     * missing, the exception is caught before any setter runs, so the Page from the first line
     * comes back with nothing set.
     */
    public static Page<AsideUser> getPage(JSONObject json) {
        Page<AsideUser> p = new Page<AsideUser>();
        try {
            if (json.isNull("list")) {
                p = null;
            } else {
                JSONArray jsonList = json.getJSONArray("list");
                int len = jsonList.length();
                List<AsideUser> user = new ArrayList<AsideUser>();
                JSONObject obj = null;
                for (int i = 0; i < len; i++) {
                    obj = jsonList.getJSONObject(i);
                    user.add(new AsideUser(obj));
                }

                int page = json.getInt("p");
                int totalpage = json.getInt("totalpage");
                int searchid = json.getInt("searchid");
                // Absent "sincetime" is stored as an empty string, not null.
                String sincetime = "";
                if (!json.isNull("sincetime"))
                    sincetime = json.getString("sincetime");
                p.setCurrentPage(page);
                p.setList(user);
                p.setTotalPage(totalpage);
                p.setSid(searchid);
                p.setSinceTime(sincetime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    public EEBOUser getUser() {
        return user;
    }

    public void setUser(EEBOUser user) {
        this.user = user;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }


}
