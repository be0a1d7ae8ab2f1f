/*
 * Holds one discussion thread parsed from a server JSON object, and turns JSON collections into a
 * Page of topics or a plain list of topics. Each field is filled only when its key is present and
 * not JSON null, so a missing key leaves the field's default, such as sort 1 and content empty.
 * Parsing exceptions are printed and swallowed instead of being passed to the caller, so results
 * can be partly filled. Dates go through parseCommentDate inherited from BaseEntity.
 */
package com.dravivex.aside.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Topic extends BaseEntity{

    private static final long serialVersionUID = 7414537304869641969L;

    private int id;
    /**
     * Defaults to 1 when thread_sort is absent or JSON null.
     */
    private int sort = 1;
    private String title;
    private String tip;
    private String imageUrl;
    /**
     * Starts as an empty string rather than null, so getContent never returns null for a topic
     * built from JSON without last_thread_contents.
     */
    private String content = "";
    private String desc;
    private Date date;
    /**
     * Text from cnt_unread_thread_desc, stored as a string rather than a number.
     */
    private String cntUnRead;
    private EEBOUser owner;
    private String marker;
    /**
     * Filled from count_info as text.
     */
    private String cnt;
    /**
     * Comes from marker_color and stays 0 when that key is absent.
     */
    private int markerType;
    /**
     * Raw entries of last_thread_contents; stays null when the key is absent, while content holds
     * the same entries joined.
     */
    private ArrayList<String> lastContent;
    /**
     * All three stay false unless allow_post, is_draft or is_follow are present.
     */
    private boolean isDraft,isFollow,allowPost;
    private String distance;
    private String shareLink;

    /**
     * Builds a topic carrying only a title; every other field keeps its default: sort 1, content
     * empty, references null.
     */
    public Topic(String title) {
        super();
        this.title = title;
    }


    /**
     * Reads each key only when it is present and not JSON null. Any exception inside the try
     * block, such as a JSONException from a wrongly typed value or a failure while building the
     * owner, is printed and swallowed. The object then keeps the fields set before the failure,
     * and no later key is read.
     */
    public Topic(JSONObject json) throws Exception {
        super();
            try {
                if (!json.isNull("id")) {
                    id = json.getInt("id");
                }
                if (!json.isNull("thread_sort")) {
                    sort = json.getInt("thread_sort");
                }
                if (!json.isNull("title_tips")) {
                    tip = json.getString("title_tips");
                }
                if (!json.isNull("title")) {
                    title = json.getString("title");
                }
                if (!json.isNull("cnt_unread_thread_desc")) {
                    cntUnRead = json.getString("cnt_unread_thread_desc");
                }
                if (!json.isNull("img")) {
                    imageUrl = json.getString("img");
                }
                if (!json.isNull("title")) {
                    title = json.getString("title");
                }
                if (!json.isNull("count_info")) {
                    cnt = json.getString("count_info");
                }
                if (!json.isNull("owner")) {
                    owner = new EEBOUser(json.getJSONObject("owner"));
                }
                if (!json.isNull("marker")) {
                    marker = json.getString("marker");
                }
                if (!json.isNull("marker_color")) {
                    markerType = json.getInt("marker_color");
                }
                if (!json.isNull("note")) {
                    desc = json.getString("note");
                }
                if (!json.isNull("dist_desc")) {
                    distance = json.getString("dist_desc");
                }
                if (!json.isNull("share_link")) {
                    shareLink = json.getString("share_link");
                }
                if (!json.isNull("allow_post")) {
                    allowPost = json.getBoolean("allow_post");
                }
                if (!json.isNull("is_draft")) {
                    isDraft = json.getBoolean("is_draft");
                }
                if (!json.isNull("is_follow")) {
                    isFollow = json.getBoolean("is_follow");
                }
                // Date stays null when last_post_dt is absent, null or empty; only a non-empty
                // string is handed to parseCommentDate.
                if (!json.isNull("last_post_dt")) {
                    String addDtStr = json.getString("last_post_dt");
                    if (!TextUtils.isEmpty(addDtStr)) {
                        date = parseCommentDate(addDtStr);
                    }
                }
                // Builds two views of the same array: lastContent keeps each string as it is, and
                // content joins them with a newline before every entry. For ["a","b"], content
                // becomes "\na\nb" with a leading newline, and lastContent is [a, b]. An empty
                // array gives an empty list and an empty content.
                if (!json.isNull("last_thread_contents")) {
                    lastContent = new ArrayList<String>();
                    JSONArray jsonArray = json.getJSONArray("last_thread_contents");
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0;i<jsonArray.length();i++) {
                        sb.append("\n"+jsonArray.getString(i));
                        lastContent.add(jsonArray.getString(i));
                    }
                    // Assigned only after the whole loop, so a failure partway through the array
                    // leaves content unchanged while lastContent holds the entries read so far.
                    content = sb.toString();

                }
            } catch (Exception e) {
                e.printStackTrace();
        }
    }



    /**
     * Returns an empty Page when json is null or has no list. Otherwise every topic is built
     * first, then p and totalpage are read; both are required, and getInt throws if either is
     * missing. The exception is printed, and the page is returned with none of its setters run.
     * sincetime is optional and defaults to an empty string.
     */
    public static Page<Topic> getPage(JSONObject json) {
        Page<Topic> p = new Page<Topic>();
        if (json == null || json.isNull("list"))
            return p;
        try {
            JSONArray arr = json.getJSONArray("list");
            ArrayList<Topic> list = new ArrayList<Topic>();
            for (int i = 0; i < arr.length(); i++) {
                list.add(new Topic(arr.getJSONObject(i)));
            }

            int page = json.getInt("p");
            int totalpage = json.getInt("totalpage");
            String sincetime = "";
            if (!json.isNull("sincetime")) {
                sincetime = json.getString("sincetime");
            }
            // The setters run only after every read has succeeded, so the page is either fully
            // filled or left as constructed.
            p.setCurrentPage(page);
            p.setTotalPage(totalpage);
            p.setSinceTime(sincetime);
            p.setList(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    /**
     * Converts each element of arr to a Topic, in order. On a failure at index i the exception is
     * printed and the list keeps the topics before i. A null arr ends in the same catch and yields
     * an empty list.
     */
    public static ArrayList<Topic> getTopics(JSONArray arr) {
        ArrayList<Topic> list = new ArrayList<Topic>();

        try {
            for (int i = 0; i < arr.length(); i++) {
                list.add(new Topic(arr.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public String getCnt() {
        return cnt;
    }

    public void setCnt(String cnt) {
        this.cnt = cnt;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Null when the source JSON had no last_thread_contents, so check it before iterating.
     */
    public ArrayList<String> getLastContent() {
        return lastContent;
    }

    public void setLastContent(ArrayList<String> lastContent) {
        this.lastContent = lastContent;
    }

    public boolean isAllowPost() {
        return allowPost;
    }

    public void setAllowPost(boolean allowPost) {
        this.allowPost = allowPost;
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

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Null unless last_post_dt was a non-empty string.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isDraft() {
        return isDraft;
    }

    public void setDraft(boolean isDraft) {
        this.isDraft = isDraft;
    }

    public boolean isFollow() {
        return isFollow;
    }

    public void setFollow(boolean isFollow) {
        this.isFollow = isFollow;
    }

    public String getCntUnRead() {
        return cntUnRead;
    }

    public void setCntUnRead(String cntUnRead) {
        this.cntUnRead = cntUnRead;
    }



    public EEBOUser getOwner() {
        return owner;
    }

    public void setOwner(EEBOUser owner) {
        this.owner = owner;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public int getMarkerType() {
        return markerType;
    }

    public void setMarkerType(int markerType) {
        this.markerType = markerType;
    }


}
