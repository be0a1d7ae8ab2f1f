/*
 * Parses the header object of a place timeline: three optional display strings, plus a nested
 * "place" object handed to the Place constructor, all exposed through getters only.
 */
package com.dravivex.aside.entity;

import com.dravivex.aside.poi.Place;

import org.json.JSONObject;

/**
 * Header of a place's timeline (the data of place/{uid}/info): the place itself plus its title,
 * distance and count texts. Serializable, since it travels as the "placeInfo" extra.
 */
public class PlaceInfo extends BaseEntity {

    private static final long serialVersionUID = -7030979462511604930L;

    private String title;
    private String distance;
    private String cntInfo;
    private Place place;

    /**
     * Every key is optional; a missing one leaves null.
     */
    public PlaceInfo(JSONObject json) throws Exception {
        if (!json.isNull("title"))
            this.title = json.getString("title");
        // The field is fed from "dist_desc", the same key Thread reads for its distance text.
        if (!json.isNull("dist_desc"))
            this.distance = json.getString("dist_desc");
        if (!json.isNull("cnt_info"))
            this.cntInfo = json.getString("cnt_info");
        // A missing "place" leaves getPlace() null, and any exception from the Place constructor
        // propagates out of this one.
        if (!json.isNull("place"))
            this.place = new Place(json.getJSONObject("place"));
    }

    public String getTitle() {
        return title;
    }

    public String getDistance() {
        return distance;
    }

    public String getCntInfo() {
        return cntInfo;
    }

    public Place getPlace() {
        return place;
    }
}
