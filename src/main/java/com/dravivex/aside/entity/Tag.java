/*
 * Models a tag with an id, title, description, icon, a flag for whether the current user is
 * attached and an attach count, built from the JSON keys word, word_desc, icon, is_me_attach and
 * cnt_attach. Three static helpers turn a response into tags: getPage for a paged list, getAllTags
 * for the all_list array, and getTags for a plain list without paging data. Each helper catches
 * parsing errors and returns an empty or partly filled result rather than throwing.
 */
package com.dravivex.aside.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tag implements Serializable {
    private static final long serialVersionUID = 2596240352227398852L;
    private int id;
    private String title;
    private String titleDesc;
    private String icon;
    private boolean isAttachMe;
    private int attachCnt;

    public Tag() {
    }

    /**
     * id is required: a missing or non-numeric id throws JSONException to the caller, while the
     * other keys are optional and default to null, false or 0.
     */
    public Tag(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getInt("id");
        if (!jsonObject.isNull("word")) {
            title = jsonObject.getString("word");
        }

        if (!jsonObject.isNull("word_desc")) {
            titleDesc = jsonObject.getString("word_desc");
        }

        if (!jsonObject.isNull("icon")) {
            icon = jsonObject.getString("icon");
        }

        if (!jsonObject.isNull("is_me_attach")) {
            isAttachMe = jsonObject.getBoolean("is_me_attach");
        }

        if (!jsonObject.isNull("cnt_attach")) {
            attachCnt = jsonObject.getInt("cnt_attach");
        }
    }

    /**
     * Never returns null: a null object or a missing list yields an empty Page. p and totalpage
     * are required, and sincetime defaults to empty. The setters run only after every tag has
     * parsed, so any failure returns a Page with nothing set.
     */
    public static Page<Tag> getPage(JSONObject jsonObject) {
        Page<Tag> p = new Page<Tag>();
        if (jsonObject != null && !jsonObject.isNull("list")) {
            try {
                JSONArray arr = jsonObject.getJSONArray("list");
                ArrayList<Tag> list = new ArrayList<Tag>();
                for (int i = 0; i < arr.length(); i++) {
                    final JSONObject obj = arr.getJSONObject(i);
                    list.add(new Tag(obj));
                }

                int page = jsonObject.getInt("p");
                int totalpage = jsonObject.getInt("totalpage");
                String sincetime = "";
                if (!jsonObject.isNull("sincetime")) {
                    sincetime = jsonObject.getString("sincetime");
                }

                p.setCurrentPage(page);
                p.setTotalPage(totalpage);
                p.setSinceTime(sincetime);
                p.setList(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return p;
    }

    /**
     * 此方法不支持分页, 获取所有tag
     */
    public static ArrayList<Tag> getAllTags(JSONObject jsonObject) {
        // A null jsonObject or a missing all_list gives an empty list; when an element fails, the
        // tags parsed before it are kept.
        ArrayList<Tag> list = new ArrayList<Tag>();
        if (jsonObject != null && !jsonObject.isNull("all_list")) {
            try {
                final JSONArray arr = jsonObject.getJSONArray("all_list");
                for (int i = 0; i < arr.length(); i++) {
                    final JSONObject obj = arr.getJSONObject(i);
                    list.add(new Tag(obj));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Reads the same list key as getPage but ignores the paging fields; jsonObject must be
     * non-null, since it is dereferenced without a check.
     */
    public static ArrayList<Tag> getTags(JSONObject jsonObject) {
        ArrayList<Tag> tags = new ArrayList<Tag>();
        try {
            if (!jsonObject.isNull("list")) {
                JSONArray arr = jsonObject.getJSONArray("list");
                for (int i = 0; i < arr.length(); i++) {
                    tags.add(new Tag(arr.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            // On a failed element the tags parsed before it are kept and returned.
            e.printStackTrace();
        }
        return tags;
    }

    public int getAttachCnt() {
        return attachCnt;
    }

    public void setAttachCnt(int attachCnt) {
        this.attachCnt = attachCnt;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTitleDesc() {
        return titleDesc;
    }

    public void setTitleDesc(String titleDesc) {
        this.titleDesc = titleDesc;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isAttachMe() {
        return isAttachMe;
    }

    public void setAttachMe(boolean isAttachMe) {
        this.isAttachMe = isAttachMe;
    }

}
