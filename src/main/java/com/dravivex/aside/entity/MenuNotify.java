/*
 * Holds one badge or grid cell parsed from JSON: five optional string keys are copied into fields
 * that have only getters, so one class serves both lists and each instance keeps whatever subset
 * of keys its reply carried.
 */
package com.dravivex.aside.entity;

import org.json.JSONObject;

/**
 * A badge of the "me" screen ("menu_notify_list") or a cell of the square grid ("square_list").
 * getType() names the badge (UserFavoriteUpdate, MessageBoardUpdate, ...); getCount() is text and
 * may be empty, which shows a dot only.
 */
public class MenuNotify extends BaseEntity {

    private static final long serialVersionUID = -4836209470735946112L;

    private String type;
    private String count;
    private String title;
    private String icon;
    private String url;

    /**
     * Every key is optional; a missing one leaves null.
     */
    public MenuNotify(JSONObject json) throws Exception {
        if (!json.isNull("type"))
            this.type = json.getString("type");
        // A missing "count" leaves null, which is not the same as an empty string, so code that
        // tests for empty text must also check for null.
        if (!json.isNull("count"))
            this.count = json.getString("count");
        if (!json.isNull("title"))
            this.title = json.getString("title");
        if (!json.isNull("icon"))
            this.icon = json.getString("icon");
        if (!json.isNull("url"))
            this.url = json.getString("url");
    }

    public String getType() {
        return type;
    }

    public String getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }
}
