/*
 * Reads an ad's optional text, picture address and link from its JSON body into three fields.
 */
package com.dravivex.aside.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "body" of an ad, in the shape of a feed item's body: text, picture and link. Part of the
 * serialized Ad, so its serialVersionUID stays fixed.
 */
public class AdBody extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String content;
    private String imageUrl;
    private String link;

    /**
     * Every key is optional; an empty body leaves all null.
     */
    public AdBody(JSONObject json) throws JSONException {
        // isNull is true for a missing key and for an explicit JSON null. In both cases nothing
        // throws and the field stays null.
        if (!json.isNull("content"))
            this.content = json.getString("content");
        if (!json.isNull("image_url"))
            this.imageUrl = json.getString("image_url");
        if (!json.isNull("link"))
            this.link = json.getString("link");
    }
}
