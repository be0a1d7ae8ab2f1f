/*
 * Holds one profile visit parsed from JSON: the visiting user, the visit time, and the text of the
 * from key, which is stored as distance.
 */
package com.dravivex.aside.entity;

import android.text.TextUtils;

import java.util.Date;

import org.json.JSONObject;

public class Visitor extends  BaseEntity{

    private static final long serialVersionUID = 8316321948558871188L;

    private EEBOUser user;
    private Date time;
    private String distance;

    /**
     * The visit time is null when date is absent, the current time when it is empty, and parsed
     * otherwise. Any exception, including one from EEBOUser or parseCommentDate, is ignored
     * without logging, and the fields after it stay unset.
     */
    public Visitor(JSONObject jsonObject){
             try {
            if (!jsonObject.isNull("user")){
                 user = new EEBOUser( jsonObject.getJSONObject("user"));
             }
            if (!jsonObject.isNull("date")){
                String addDtStr = jsonObject.getString("date");
                if (!TextUtils.isEmpty(addDtStr)) {
                    time = parseCommentDate(addDtStr);
                } else
                    time = new Date();
             }
             if (!jsonObject.isNull("from")){
                 distance = jsonObject.getString("from");
             }
        }catch (Exception e) {

        }
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public EEBOUser getUser() {
        return user;
    }

    public void setUser(EEBOUser user) {
        this.user = user;
    }
}
