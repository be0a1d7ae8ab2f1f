/*
 * Represents a single city, or, when built by CityWrapper, a container holding an "all" list and a
 * "nearest" list of cities with their titles. The JSON constructor requires both id and title.
 * CityWrapper fills each part only when its key is present and non-null, and it swallows any
 * exception.
 */
package com.dravivex.aside.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class City {
    private int id;
    private String title;
    // 用于切换城市
    private List<City> allList;
    private List<City> nearestList;
    private String allTitle;
    private String nearestTitle;

    public City() {
    }

    /**
     * Throws JSONException if "id" or "title" is missing or of the wrong type.
     */
    public City(JSONObject json) throws JSONException {
        this.id = json.getInt("id");
        this.title = json.getString("title");
    }

    /**
     * Never returns null. Keys are read in order, so one bad item stops everything after it. For
     * example, an all_list entry without "title" leaves allList, nearestList and nearestTitle
     * unset, while allTitle stays set.
     */
    public static City CityWrapper(JSONObject json) {
        JSONArray jsonList;

            JSONObject obj = null;
            City city = new City();
            try {
                if (!json.isNull("all_title"))
                    city.setAllTitle(json.getString("all_title"));

                if (!json.isNull("all_list")) {
                    jsonList = json.getJSONArray("all_list");
                    int len = jsonList.length();
                    // The list is sized to the array length, so filling it never needs to grow the
                    // list.
                    List<City> list = new ArrayList<City>(len);
                    for (int i = 0; i < len; i++) {
                        obj = jsonList.getJSONObject(i);
                        list.add(new City(obj));
                    }
                    city.setAllList(list);
                }

                if (!json.isNull("nearest_list")) {
                    jsonList = json.getJSONArray("nearest_list");
                    int len = jsonList.length();
                    List<City> list = new ArrayList<City>(len);

                    for (int i = 0; i < len; i++) {
                        obj = jsonList.getJSONObject(i);
                        list.add(new City(obj));
                    }
                    city.setNearestList(list);
                }

                // Read last, so any earlier failure leaves nearestTitle null.
                if (!json.isNull("nearest_title"))
                    city.setNearestTitle(json.getString("nearest_title"));

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return city;

    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<City> getAllList() {
        return allList;
    }

    public List<City> getNearestList() {
        return nearestList;
    }

    public void setAllList(List<City> mAllList) {
        allList = mAllList;
    }

    public void setNearestList(List<City> mNearestList) {
        nearestList = mNearestList;
    }

    public String getAllTitle() {
        return allTitle;
    }

    public String getNearestTitle() {
        return nearestTitle;
    }

    public void setAllTitle(String allTitle) {
        this.allTitle = allTitle;
    }

    public void setNearestTitle(String nearestTitle) {
        this.nearestTitle = nearestTitle;
    }

}
