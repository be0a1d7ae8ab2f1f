/*
 * Keeps only the "url" of one action entry, which is null when the key is absent or JSON null.
 */
package com.dravivex.aside.entity;

import org.json.JSONObject;

/**
 * One entry of a feed item's "action_list". getUrl() is the full address a reply is posted to.
 */
public class DynamicAction extends BaseEntity {

    private static final long serialVersionUID = 2920441366810305375L;

    private String url;

    public DynamicAction(JSONObject json) throws Exception {
        // Any other keys in the entry are ignored.
        if (!json.isNull("url"))
            this.url = json.getString("url");
    }

    public String getUrl() {
        return url;
    }
}
