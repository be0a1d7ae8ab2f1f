/*
 * Holds a reference's id, title, name and numeric type, each copied from its snake_case JSON key
 * when that key is present and not null.
 */
package com.dravivex.aside.entity;

import org.json.JSONObject;

public class Refer extends BaseEntity {
    private static final long serialVersionUID = -625008096985665346L;
    private String referId;
    private String referTitle;
    private String referName;
    /**
     * Defaults to 0 when refer_type is missing or null.
     */
    private int referType;

    public Refer(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("refer_id")) {
                referId = jsonObject.getString("refer_id");
            }
            if (!jsonObject.isNull("refer_title")) {
                referTitle = jsonObject.getString("refer_title");
            }
            if (!jsonObject.isNull("refer_name")) {
                referName = jsonObject.getString("refer_name");
            }
            if (!jsonObject.isNull("refer_type")) {
                referType = jsonObject.getInt("refer_type");
            }
        } catch (Exception e) {
            // Any failure, such as a non-numeric refer_type, is printed and the fields read before
            // it stay set; the constructor never throws.
            e.printStackTrace();
        }
    }

    public String getReferId() {
        return referId;
    }

    public void setReferId(String referId) {
        this.referId = referId;
    }

    public String getReferTitle() {
        return referTitle;
    }

    public void setReferTitle(String referTitle) {
        this.referTitle = referTitle;
    }

    public String getReferName() {
        return referName;
    }

    public void setReferName(String referName) {
        this.referName = referName;
    }

    public int getReferType() {
        return referType;
    }

    public void setReferType(int referType) {
        this.referType = referType;
    }
}
