/*
 * Models one activity-feed entry: an actor, an action with its message, a time, a template number,
 * a body of text, image and link, and nested DynamicAction entries. The constructor reads JSON
 * keys into fields. Three static helpers parse response arrays into lists of entries: getPage
 * reads "list" and adds optional paging values, getMyMsgList reads "list", and getMyOtherMsgList
 * reads "relative_thread_list". Each helper returns null when its array key is missing and
 * rethrows any failure wrapped in a new Exception.
 */
package com.dravivex.aside.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dynamic extends BaseEntity implements Serializable {


    private static final long serialVersionUID = 6235225616421386711L;
    /**
     * userId is an int read with getInt, so a "user_id" value that cannot be read as a number
     * throws from the constructor.
     */
    private int id,userId;
    private String accountId,userName,userAvtar;
    private String action;
    private String actionMessage;
    private Date date;
    private int template;
    private String content;
    private String imageUrl;
    private String link;
    private int imageWidth,imageHeight;
    private ArrayList<DynamicAction> dynamicActions;
    private String distanceDesc;

    /**
     * Nothing here is caught, so one malformed entry makes whichever list helper is parsing it
     * fail as a whole.
     */
    public Dynamic(JSONObject json) throws Exception {
        if (!json.isNull("user")) {
            JSONObject user = json.getJSONObject("user");
            if (!user.isNull("user_id"))
                this.userId = user.getInt("user_id");
            if (!user.isNull("account_id"))
                this.accountId = user.getString("account_id");
            if (!user.isNull("user_name"))
                this.userName = user.getString("user_name");
            if (!user.isNull("user_avatar"))
                this.userAvtar = user.getString("user_avatar");
        }
        if (!json.isNull("id"))
            this.id = json.getInt("id");
        if (!json.isNull("action"))
            this.action = json.getString("action");
        if (!json.isNull("dist_desc"))
            this.distanceDesc = json.getString("dist_desc");
        if (!json.isNull("action_message"))
            this.actionMessage = json.getString("action_message");
        // date is always set: a missing, null or empty "date" becomes the construction time, and
        // only a non-empty string goes through parseCommentDate.
        if (!json.isNull("date")) {
            String addDtStr = json.getString("date");
            if (!TextUtils.isEmpty(addDtStr)) {
                date = parseCommentDate(addDtStr);
            } else {
                date = new Date();
            }
        } else
            date = new Date();
        if (!json.isNull("template"))
            this.template = json.getInt("template");
        // This top-level "avatar" is read after the nested user object, so when both are present
        // it overwrites the value from "user_avatar". Moving it above that block would reverse
        // which value wins.
        if (!json.isNull("avatar"))
            this.userAvtar = json.getString("avatar");
        // Body fields stay null or 0 when "body" is absent. Image width and height are not
        // defaulted, so a missing size reads as 0.
        if (!json.isNull("body")) {
            JSONObject body = json.getJSONObject("body");
            if (!body.isNull("content"))
                this.content = body.getString("content");
            if (!body.isNull("image_url"))
                this.imageUrl = body.getString("image_url");
            if (!body.isNull("link"))
                this.link = body.getString("link");
            if (!body.isNull("image_width"))
                this.imageWidth=body.getInt("image_width");
            if (!body.isNull("image_height"))
                imageHeight=body.getInt("image_height");

        }
        // dynamicActions is created only when "action_list" is present; otherwise callers get
        // null, not an empty list.
        if (!json.isNull("action_list")) {
            JSONArray arr = json.getJSONArray("action_list");
            dynamicActions=new ArrayList<DynamicAction>();
            for (int i = 0; i < arr.length(); i++)
                dynamicActions.add(new DynamicAction(arr.getJSONObject(i)));
        }
    }

    /**
     * Here the paging keys are optional. A response with items but no "p", "totalpage" or
     * "sincetime" leaves those Page values as Page starts them, and nextPage is never set.
     */
    public static Page<Dynamic> getPage(JSONObject json) throws Exception {

        Page<Dynamic> page = null;
        try {
            // A missing "list" yields null rather than an empty page.
            if (json.isNull("list")) {
                return null;
            }
            page = new Page<Dynamic>();
            JSONArray messagetArr = json.getJSONArray("list");
            int size = messagetArr.length();
            List<Dynamic> dynamics = new ArrayList<Dynamic>();
            for (int i = 0; i < size; i++) {
                dynamics.add(new Dynamic(messagetArr.getJSONObject(i)));
            }
            page.setList(dynamics);

            if (!json.isNull("p")) {
                int currentPage = json.getInt("p");
                page.setCurrentPage(currentPage);
            }
            if (!json.isNull("totalpage")) {
                int totalPage = json.getInt("totalpage");
                page.setTotalPage(totalPage);
            }

            if (!json.isNull("sincetime")) {
                String sinceTime = json.getString("sincetime");
                page.setSinceTime(sinceTime);
            }
        } catch (Exception e) {
            // Any failure, including one from a single item, is rethrown wrapped in a new
            // Exception, with the original as its cause.
            throw new Exception(e);

        }

        return page;
    }

    /**
     * Parses the same "list" array as getPage but returns a bare list with no paging data, or null
     * when the key is missing.
     */
    public static ArrayList<Dynamic> getMyMsgList(JSONObject json) throws Exception {
        ArrayList<Dynamic> dynamics = null;
        try {
            if (json.isNull("list")) {
                return null;
            }
            JSONArray messagetArr = json.getJSONArray("list");
            int size = messagetArr.length();
            dynamics = new ArrayList<Dynamic>();
            for (int i = 0; i < size; i++) {
                dynamics.add(new Dynamic(messagetArr.getJSONObject(i)));
            }
        } catch (Exception e) {
            throw new Exception(e);
        }

        return dynamics;
    }

    /**
     * Works like getMyMsgList but reads the "relative_thread_list" array, so a response carrying
     * only "list" gives null here.
     */
    public static ArrayList<Dynamic> getMyOtherMsgList(JSONObject json) throws Exception {
        ArrayList<Dynamic> dynamics = null;
        try {
            if (json.isNull("relative_thread_list")) {
                return null;
            }
            JSONArray messagetArr = json.getJSONArray("relative_thread_list");
            int size = messagetArr.length();
            dynamics = new ArrayList<Dynamic>();
            for (int i = 0; i < size; i++) {
                dynamics.add(new Dynamic(messagetArr.getJSONObject(i)));
            }
        } catch (Exception e) {
            throw new Exception(e);
        }

        return dynamics;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserAvtar() {
        return userAvtar;
    }

    public void setUserAvtar(String userAvtar) {
        this.userAvtar = userAvtar;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getActionMessage() {
        return actionMessage;
    }

    public void setActionMessage(String actionMessage) {
        this.actionMessage = actionMessage;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getTemplate() {
        return template;
    }

    public void setTemplate(int template) {
        this.template = template;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public ArrayList<DynamicAction> getDynamicActions() {
        return dynamicActions;
    }

    public void setDynamicActions(ArrayList<DynamicAction> dynamicActions) {
        this.dynamicActions = dynamicActions;
    }

    public String getDistanceDesc() {
        return distanceDesc;
    }

    public void setDistanceDesc(String distanceDesc) {
        this.distanceDesc = distanceDesc;
    }
}
