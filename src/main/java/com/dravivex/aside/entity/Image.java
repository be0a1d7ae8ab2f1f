/*
 * Holds the original-size address of one thread picture, read from JSON and kept in a serializable
 * entity.
 */
package com.dravivex.aside.entity;

import org.json.JSONObject;

/**
 * One picture of a thread ("imgs" items), handed to the gallery as part of the "image_list" extra.
 * The gallery shows the original-size picture.
 */
public class Image extends BaseEntity {

    /**
     * Kept fixed so already serialized images still read back after the class changes.
     */
    private static final long serialVersionUID = 4478120839640817326L;

    private String imgOriginalUrl;

    /**
     * A missing "img_originalurl" leaves null.
     */
    public Image(JSONObject json) throws Exception {
        if (!json.isNull("img_originalurl"))
            this.imgOriginalUrl = json.getString("img_originalurl");
    }

    public String getImgOriginalUrl() {
        return imgOriginalUrl;
    }
}
