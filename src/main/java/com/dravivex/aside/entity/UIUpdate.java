/*
 * Parses UI update flags from JSON and copies each one into the shared check-update preferences,
 * keyed by its target. A JSON array becomes a container whose uiUpdates list holds one parsed
 * entry per element, and a single object fills target, value and updated. Because the object
 * constructor writes to MApplication.mCheckUpdatePref, that preference store must exist before any
 * parsing.
 */
package com.dravivex.aside.entity;

import android.content.SharedPreferences;

import com.dravivex.aside.MApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UIUpdate implements Serializable {

    private static final long serialVersionUID = -7787192026316463718L;

    private String target;
    private int value;
    private boolean updated;
    private List<UIUpdate> uiUpdates;

    /**
     * 解析json数组
     */
    public UIUpdate(JSONArray jsonArray) throws JSONException {
        // The container keeps target null, value 0 and updated false; only uiUpdates carries data.
        // If any element fails to parse, the JSONException leaves this constructor.
        int len = jsonArray.length();
        uiUpdates = new ArrayList<UIUpdate>(len);
        for (int index = 0; index < len; index++) {
            UIUpdate item = new UIUpdate(jsonArray.getJSONObject(index));
            uiUpdates.add(item);
        }
    }

    /**
     * 解析json
     */
    public UIUpdate(JSONObject json) throws JSONException {
        // All three keys are required; a missing one throws JSONException here, before any
        // preference is written.
        this.target = json.getString("target");
        this.value = json.getInt("value");
        this.updated = json.getBoolean("updated");
        //update checkUpdate preference
        SharedPreferences.Editor mEditor = MApplication.mCheckUpdatePref.edit();
        mEditor.putBoolean(target,updated);
        // commit writes synchronously, and a later entry with the same target overwrites the
        // stored flag.
        mEditor.commit();

    }

    public String getTarget() {
        return target;
    }

    public int getValue() {
        return value;
    }

    public boolean isUpdated() {
        return updated;
    }

    public List<UIUpdate> getUiUpdates() {
        return uiUpdates;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public void setUiUpdates(List<UIUpdate> uiUpdates) {
        this.uiUpdates = uiUpdates;
    }
}
