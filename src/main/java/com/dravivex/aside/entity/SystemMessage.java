/*
 * Represents one system message with id, sender, recipient, content and send time, built from JSON
 * by the constructor. getPage turns a paged list response into a Page of these messages. The
 * constructor throws on bad input, while getPage catches every exception and returns whatever Page
 * state it reached.
 */
package com.dravivex.aside.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemMessage extends BaseEntity implements Serializable {

    private static final long serialVersionUID = 562992473997727357L;

    private int id;
    private EEBOUser fromUser;
    private EEBOUser toUser;
    private String content;

    /**
     * Never null after JSON construction: it falls back to the time of parsing when send_at is
     * missing, null or empty.
     */
    private Date date;

    /**
     * Errors propagate here: a wrong-typed field, or a failure in EEBOUser parsing or
     * parseCommentDate, throws out of the constructor.
     */
    public SystemMessage(JSONObject json) throws Exception {

        if (!json.isNull("id")) {
            this.id = json.getInt("id");
        }

        if (!json.isNull("from_user")) {
            this.fromUser = new EEBOUser(json.getJSONObject("from_user"));
        }

        if (!json.isNull("to_user")) {
            this.toUser = new EEBOUser(json.getJSONObject("to_user"));
        }

        if (!json.isNull("content")) {
            this.content = json.getString("content");
        }

        if (!json.isNull("send_at")) {
            String addDtStr = json.getString("send_at");
            if (!TextUtils.isEmpty(addDtStr)) {
                // The non-empty send_at text is converted by parseCommentDate.
                this.date = parseCommentDate(addDtStr);
            } else {
                this.date = new Date();
            }
        } else {
            this.date = new Date();
        }

    }

    /**
     * Returns null when list is missing or null. Otherwise p, totalpage and searchid are required,
     * and sincetime defaults to an empty string. Example: a list of 3 messages with p 2, totalpage
     * 5 and searchid 7 gives a Page with 3 items, current page 2 of 5 and sid 7.
     */
    public static Page<SystemMessage> getPage(JSONObject jsonObject) {

        Page<SystemMessage> p = new Page<SystemMessage>();

        try {
            if (jsonObject.isNull("list")) {
                p = null;
            } else {

                JSONArray messagetArr = jsonObject.getJSONArray("list");
                int size = messagetArr.length();
                List<SystemMessage> systemMessages = new ArrayList<SystemMessage>();
                for (int i = 0; i < size; i++) {
                    // One bad message throws out of the loop, so none of the page fields below get
                    // set.
                    SystemMessage systemMessage = new SystemMessage(messagetArr.getJSONObject(i));
                    systemMessages.add(systemMessage);
                }

                int page = jsonObject.getInt("p");
                int totalpage = jsonObject.getInt("totalpage");
                int searchid = jsonObject.getInt("searchid");
                String sincetime = "";
                if (!jsonObject.isNull("sincetime")) {
                    sincetime = jsonObject.getString("sincetime");
                }

                // The setters run only after every message and number has parsed, so on any
                // exception the returned Page is the fresh one with nothing set, not null.
                p.setCurrentPage(page);
                p.setList(systemMessages);
                p.setTotalPage(totalpage);
                p.setSid(searchid);
                p.setSinceTime(sincetime);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return p;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public EEBOUser getFromUser() {
        return fromUser;
    }

    public void setFromUser(EEBOUser fromUser) {
        this.fromUser = fromUser;
    }

    public EEBOUser getToUser() {
        return toUser;
    }

    public void setToUser(EEBOUser toUser) {
        this.toUser = toUser;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

}
