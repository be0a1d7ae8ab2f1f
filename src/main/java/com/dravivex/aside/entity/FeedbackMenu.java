/*
 * Turns a report-reason reply into a list. getMenus unwraps the envelope through Message and
 * builds one FeedbackMenu per element of its data array. Unlike the entity classes, this class
 * does not extend BaseEntity.
 */
package com.dravivex.aside.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One reason a thread or comment can be reported for: getValue() is sent as the report type,
 * getDescription() is the row label.
 */
public class FeedbackMenu {

    /**
     * 0 when the reply has no value.
     */
    private int value;
    private String description;

    public FeedbackMenu(JSONObject json) throws Exception {
        if (!json.isNull("value"))
            this.value = json.getInt("value");
        if (!json.isNull("description"))
            this.description = json.getString("description");
    }

    /**
     * Takes the whole reply body (envelope with a "data" array). Never throws and never returns
     * null: on a failed result or bad JSON the items read so far are returned.
     */
    public static ArrayList<FeedbackMenu> getMenus(String response) {
        ArrayList<FeedbackMenu> menus = new ArrayList<FeedbackMenu>();
        try {
            Message msg = new Message(new JSONObject(response));
            JSONArray arr = msg.getDataArray();
            // A failed result or a missing array gives an empty list. For example, a reply whose
            // result is false returns no items even if its data array is filled.
            if (msg.isResult() && arr != null) {
                for (int i = 0; i < arr.length(); i++)
                    menus.add(new FeedbackMenu(arr.getJSONObject(i)));
            }
        } catch (Exception e) {
            // Errors are printed, not passed on, so callers see a short or empty list.
            e.printStackTrace();
        }
        return menus;
    }

    public int getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }
}
