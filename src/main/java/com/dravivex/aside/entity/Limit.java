/*
 * Wraps one filter option read from config JSON: the constructor copies the optional "title" and
 * "type" strings into fields that only getters expose, so an instance never changes after parsing.
 */
package com.dravivex.aside.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One choice of a time or distance filter from the app config ("whens", "distances",
 * "user_distances"). getType() is the code sent to the server: "all", "24h", ... for times, metres
 * as text for distances, where "0" means no limit.
 */
public class Limit extends BaseEntity {

    private static final long serialVersionUID = -1735540281806392418L;

    private String title;
    private String type;

    /**
     * A missing or null key leaves that field null, so callers must expect a null getType() as
     * well as the codes above.
     */
    public Limit(JSONObject json) throws JSONException {
        if (!json.isNull("title"))
            this.title = json.getString("title");
        if (!json.isNull("type"))
            this.type = json.getString("type");
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }
}
