/*
 * Holds a user's id, name, avatar and account type as read from a JSON user object; it does not
 * extend BaseEntity but is Serializable on its own.
 */
package com.dravivex.aside.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class EEBOUser implements Serializable{

    private static final long serialVersionUID = 7593679106136757944L;
    /**
     * accountId is filled from the "user_id" key and avater from "user_avatar"; absent keys leave
     * them null.
     */
    private String accountId, username, avater;
    private int accountType;

    /**
     * Only present, non-null keys are read. A value of the wrong type, such as an "account_type"
     * that is not a number, throws JSONException to the caller.
     */
    public EEBOUser(JSONObject json) throws JSONException {
        if (!json.isNull("user_id"))
            this.accountId = json.getString("user_id");
        if (!json.isNull("user_name"))
            this.username = json.getString("user_name");
        if (!json.isNull("user_avatar"))
            this.avater = json.getString("user_avatar");
        if (!json.isNull("account_type"))
            this.accountType = json.getInt("account_type");
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUsername() {
        return username;
    }

    public String getAvater() {
        return avater;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAvater(String avater) {
        this.avater = avater;
    }

}
