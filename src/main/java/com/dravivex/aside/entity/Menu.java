/*
 * Holds one menu entry parsed from a config JSON object: the constructor reads four optional keys,
 * and the getters return them unchanged, with nothing able to modify them later.
 */
package com.dravivex.aside.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An extra entry of the square screen, from the app config's "plaza_menus". getType() 4 opens
 * getUrl() in the browser, 5 treats it as an aside:// link.
 */
public class Menu extends BaseEntity {

    private static final long serialVersionUID = 8151254707702512346L;

    private String title;
    private String icon;
    private int type;
    private String url;

    public Menu(JSONObject json) throws JSONException {
        if (!json.isNull("title"))
            this.title = json.getString("title");
        if (!json.isNull("icon"))
            this.icon = json.getString("icon");
        // A missing "type" leaves the int at 0, which is neither 4 nor 5, so such an entry falls
        // under neither action described above.
        if (!json.isNull("type"))
            this.type = json.getInt("type");
        if (!json.isNull("url"))
            this.url = json.getString("url");
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
