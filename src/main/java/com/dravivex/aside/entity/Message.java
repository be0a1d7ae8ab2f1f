/*
 * Wraps the common response envelope: a success flag, a result code, a message text and a payload
 * kept either as a JSONObject or as a JSONArray depending on its JSON type. Every key is optional,
 * and absent or JSON-null keys leave the field at its default.
 */
package com.dravivex.aside.entity;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable {
    private static final long serialVersionUID = 1846600575319545961L;
    boolean result;
    String code;
    String msg;
    JSONObject data;
    JSONArray dataArray;

    public Message() {
    }

    public Message(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("result")) {
                result = jsonObject.getBoolean("result");
            }
            if (!jsonObject.isNull("resultcode")) {
                code = jsonObject.getString("resultcode");
            }
            if (!jsonObject.isNull("msg")) {
                msg = jsonObject.getString("msg");
            }
            // The payload is also skipped when its string form is empty according to
            // TextUtils.isEmpty.
            if (!jsonObject.isNull("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                final Object object = jsonObject.get("data");

                // At most one of data and dataArray is set; a scalar payload such as a number or a
                // string leaves both null.
                if (object instanceof JSONObject) {
                    data = jsonObject.getJSONObject("data");
                } else if (object instanceof JSONArray) {
                    dataArray = jsonObject.getJSONArray("data");
                }
            }
        } catch (JSONException e) {
            // Parsing stops at the first JSONException, e.g. a non-boolean result, and every later
            // key stays unset.
            e.printStackTrace();
        }
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public JSONArray getDataArray() {
        return dataArray;
    }

    public void setDataArray(JSONArray dataArray) {
        this.dataArray = dataArray;
    }
}
