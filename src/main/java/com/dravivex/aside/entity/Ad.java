/*
 * Serializable advert model parsed from JSON, with two helpers that turn an "adlist" array into a
 * list of Ad objects. The JSON constructor fills only the fields whose keys are present and
 * non-null, and it swallows JSONException. constructWapperAd stores the list in the instance's ads
 * field as well as returning it. The static getAds returns a fresh list without touching any
 * instance.
 */
package com.dravivex.aside.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ad implements Serializable {

    private static final long serialVersionUID = 1L;
    private boolean canClose;
    private int id;
    private String url;
    private int type;
    private String img;
    private List<Ad> ads;
    private String title;
    private AdBody body;

    public Ad() {
    }


    /**
     * A null json yields an Ad with default values. Fields are read in order, and the first
     * failure stops the rest. For example, a non-numeric "type" leaves img, body and title null.
     */
    public Ad(JSONObject json) {


        if (json != null) {
            try {
                if (!json.isNull("canclose"))
                    canClose = json.getBoolean("canclose");
                if (!json.isNull("id"))
                    id = json.getInt("id");
                // The JSON key "link" supplies the url field.
                if (!json.isNull("link"))
                    url = json.getString("link");
                if (!json.isNull("type"))
                    type = json.getInt("type");
                if (!json.isNull("img"))
                    img = json.getString("img");
                if (!json.isNull("body"))
                    body = new AdBody(json.getJSONObject("body"));
                if (!json.isNull("title"))
                    title = json.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Replaces any earlier ads list. A missing "adlist" throws, while an empty array gives an
     * empty list.
     */
    public List<Ad> constructWapperAd(JSONObject data) throws JSONException {
        JSONArray array = data.getJSONArray("adlist");
        int len = array.length();
        ads = new ArrayList<Ad>();
        JSONObject obj;
        for (int i = 0; i < len; i++) {
            obj = array.getJSONObject(i);
            ads.add(new Ad(obj));
        }

        return ads;
    }
    /**
     * Same parsing as constructWapperAd, but the result is not stored anywhere.
     */
    public static ArrayList<Ad> getAds(JSONObject data) throws JSONException {
        JSONArray array = data.getJSONArray("adlist");
        int len = array.length();
        ArrayList<Ad> ads = new ArrayList<Ad>();
        JSONObject obj;
        for (int i = 0; i < len; i++) {
            obj = array.getJSONObject(i);
            ads.add(new Ad(obj));
        }

        return ads;
    }


    public boolean isCanClose() {
        return canClose;
    }


    public void setCanClose(boolean canClose) {
        this.canClose = canClose;
    }


    public int getId() {
        return id;
    }


    public void setId(int id) {
        this.id = id;
    }


    public String getUrl() {
        return url;
    }


    public void setUrl(String url) {
        this.url = url;
    }


    public int getType() {
        return type;
    }


    public void setType(int type) {
        this.type = type;
    }


    public String getImg() {
        return img;
    }


    public void setImg(String img) {
        this.img = img;
    }


    public List<Ad> getAds() {
        return ads;
    }


    public String getTitle() {
        return title;
    }


    public AdBody getBody() {
        return body;
    }


    public void setAds(List<Ad> listAds) {
        ads = listAds;
    }


    public void setTitle(String title) {
        this.title = title;
    }


    public void setBody(AdBody body) {
        this.body = body;
    }

    /**
     * Only id and img appear in the text, enough to tell ads apart in logs.
     */
    public String toString() {
        return "adid:" + this.getId() + " adimg:" + this.getImg();
    }

}
