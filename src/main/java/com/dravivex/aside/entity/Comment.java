/*
 * Holds one comment on a thread, filled from a server JSON object, plus display flags that only
 * callers set. The constructor copies each present, non-null key and reads author fields from a
 * nested "user" object. When "date" is absent or empty, it uses the current time instead. getPage
 * turns a response holding a "list" array into a Page of these comments, with paging numbers and a
 * since-time marker. Fields left out of the JSON keep Java defaults: 0, false or null.
 */
package com.dravivex.aside.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Comment extends BaseEntity implements Serializable {

    private static final long serialVersionUID = 6386294293141901862L;
    /**
     * id and threadId stay 0 when the JSON omits them, so a stored 0 does not show whether the key
     * was present.
     */
    int id, threadId;
    String userId, userName, userAvtar;
    String floorDesc, distance, content;
    boolean isHot;
    private boolean isLike;
    private int likeCount;
    private boolean isRemoved;
    /**
     * showHotTag, showAllTag, showBottomLine and isHotComment are never read from JSON. They start
     * false, except showBottomLine, which starts true, and they change only through their setters.
     */
    private boolean showHotTag;
    private boolean showAllTag;
    private boolean showBottomLine = true;
    private boolean isHotComment;
    private boolean userCandelete;
    Date date;

    public String getFloorDesc() {
        return floorDesc;
    }

    public void setFloorDesc(String floorDesc) {
        this.floorDesc = floorDesc;
    }

    /**
     * Each key is guarded with isNull, so a missing or JSON-null key leaves its field at the
     * default. A present key of the wrong type makes the getter throw, and that exception escapes
     * to the caller, so no object is built.
     */
    public Comment(JSONObject json) throws Exception {
        if (!json.isNull("id"))
            this.id = json.getInt("id");
        if (!json.isNull("thread_id"))
            this.threadId = json.getInt("thread_id");
        // Author fields live in a nested "user" object; if it is missing, userId, userName and
        // userAvtar all stay null.
        if (!json.isNull("user")) {
            JSONObject user = json.getJSONObject("user");
            if (!user.isNull("user_id"))
                this.userId = user.getString("user_id");
            if (!user.isNull("user_avatar"))
                this.userAvtar = user.getString("user_avatar");
            if (!user.isNull("user_name"))
                this.userName = user.getString("user_name");
        }
        if (!json.isNull("dist_desc"))
            this.distance = json.getString("dist_desc");
        if (!json.isNull("floor_desc"))
            this.floorDesc = json.getString("floor_desc");
        if (!json.isNull("is_like"))
            this.isLike = json.getBoolean("is_like");
        if (!json.isNull("cnt_like"))
            this.likeCount = json.getInt("cnt_like");
        if (!json.isNull("content"))
            this.content = json.getString("content");
        if (!json.isNull("is_hot"))
            this.isHot = json.getBoolean("is_hot");
        if (!json.isNull("isremoved"))
            this.isRemoved = json.getBoolean("isremoved");
        if (!json.isNull("user_can_delete"))
            this.userCandelete = json.getBoolean("user_can_delete");

        // date is always set: an absent, null or empty "date" becomes the construction time, and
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
    }

    /**
     * Never returns null. A response without "list" yields a page with only currentPage set to 1.
     * Otherwise every item is parsed and "p" and "totalpage" are read before any setter runs.
     */
    public static Page<Comment> getPage(JSONObject json) {

        Page<Comment> p = new Page<Comment>();
        try {

            if (json.isNull("list")) {
                p.setCurrentPage(1);
                return p;
            }
            JSONArray arr = json.getJSONArray("list");
            ArrayList<Comment> list = new ArrayList<Comment>();
            for (int i = 0; i < arr.length(); i++)
                list.add(new Comment(arr.getJSONObject(i)));
            // If any item, "p" or "totalpage" fails to parse, the catch below returns the page
            // with none of the setters below called, so there is no partial list.
            int page = json.getInt("p");
            int totalpage = json.getInt("totalpage");
            // sincetime defaults to an empty string, so the page gets "" rather than null when the
            // key is missing.
            String sincetime = "";
            if (!json.isNull("sincetime"))
                sincetime = json.getString("sincetime");
            p.setCurrentPage(page);
            // nextPage is page plus one with no check against totalpage; for "p" 3 and "totalpage"
            // 3 it is still set to 4.
            p.setNextPage(page + 1);
            p.setTotalPage(totalpage);
            p.setSinceTime(sincetime);
            p.setList(list);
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

    public int getThreadId() {
        return threadId;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public boolean isHot() {
        return isHot;
    }

    public void setHot(boolean isHot) {
        this.isHot = isHot;
    }

    public boolean isLike() {
        return isLike;
    }

    public void setLike(boolean isLike) {
        this.isLike = isLike;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public boolean isRemoved() {
        return isRemoved;
    }

    public void setRemoved(boolean isRemoved) {
        this.isRemoved = isRemoved;
    }

    public boolean isUserCandelete() {
        return userCandelete;
    }

    public void setUserCandelete(boolean userCandelete) {
        this.userCandelete = userCandelete;
    }

    public boolean isShowHotTag() {
        return showHotTag;
    }

    public void setShowHotTag(boolean showHotTag) {
        this.showHotTag = showHotTag;
    }

    public boolean isShowAllTag() {
        return showAllTag;
    }

    public void setShowAllTag(boolean showAllTag) {
        this.showAllTag = showAllTag;
    }

    public boolean isShowBottomLine() {
        return showBottomLine;
    }

    public void setShowBottomLine(boolean showBottomLine) {
        this.showBottomLine = showBottomLine;
    }

    public boolean isHotComment() {
        return isHotComment;
    }

    public void setHotComment(boolean isHotComment) {
        this.isHotComment = isHotComment;
    }
}
