/*
 * Parses server prompts. The JSONArray constructor wraps a whole "actions" array and builds one
 * Action per element through the JSONObject constructor. The JSONObject constructor reads a single
 * code.
 */
package com.dravivex.aside.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A prompt the server asks the app to show. getAction() is its code: 12 asks to share the app,
 * 4 asks for a rating in the market.
 */
public class Action extends BaseEntity {

    private static final long serialVersionUID = -5518734467294836630L;

    private int action;
    /**
     * Filled only by the array constructor. An Action built from one object leaves it null.
     */
    private List<Action> actions;

    /**
     * The account's "actions" array. Only the list is filled, as in UIUpdate(JSONArray).
     */
    public Action(JSONArray jsonArray) throws JSONException {
        int len = jsonArray.length();
        // Sized to the array length, so adding the elements never resizes it.
        actions = new ArrayList<Action>(len);
        for (int i = 0; i < len; i++) {
            // An element that is not an object makes getJSONObject throw, and the whole array
            // fails.
            actions.add(new Action(jsonArray.getJSONObject(i)));
        }
    }

    /**
     * A missing "action" leaves 0, which no caller acts on.
     */
    public Action(JSONObject json) throws JSONException {
        if (!json.isNull("action"))
            this.action = json.getInt("action");
    }

    public int getAction() {
        return action;
    }
}
