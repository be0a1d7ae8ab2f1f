/*
 * Parses one post from JSON and carries it between screens. The constructor reads each optional
 * key into a field, building nested UserInfo, Image, Place, Refer and Comment objects from
 * sub-objects and arrays. The static getPage turns a list reply into a Page, which a screen merges
 * through Page.initPage. After parsing, only the like and dislike state, the comment count and the
 * small image URL can change, through their setters; everything else is read-only.
 */
package com.dravivex.aside.entity;

import android.text.TextUtils;

import com.dravivex.aside.poi.Place;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One post of a timeline or of the detail screen. Serializable, since it travels as the "thread"
 * extra. Its name hides java.lang.Thread wherever it is imported.
 */
public class Thread extends BaseEntity implements Serializable {

    private static final long serialVersionUID = -2215496391384624337L;

    /**
     * The server id of the post; 0 when "id" is missing.
     */
    private int id;
    private UserInfo user;
    private String content;
    private Date date;
    private String distance;
    /**
     * Read from "cnt_like", "cnt_dislike", "cnt_comment" and "cnt_read"; all but the read count
     * have setters.
     */
    private int likeCount, dislikeCount, commentCount, readCount;
    private boolean isLike, isDisLike;
    /**
     * isRemove comes from the key "isremoved", without the underscore that the other flags use.
     */
    private boolean isAnonymous, isMe, isRemove, isRecommend;
    /**
     * The permission flags come straight from the reply ("user_can_delete",
     * "topic_owner_can_remove_thread"); nothing here derives them from isMe or topicId.
     */
    private boolean userCandelete;
    private boolean topicOwnerCanRemoveThread;
    private int topicId;
    private boolean blackUserForMe;
    private boolean allowViewUserInfo;
    private String imgUrl, imgMidUrl, imgOriginalUrl;
    /**
     * Stored as sent, or 0 when absent; the getters substitute 1 for 0.
     */
    private int imageWidth, imageHeight;
    /**
     * The lists below are null when their key is missing and empty when the key holds an empty
     * array, so callers must handle both cases.
     */
    private ArrayList<Image> imgs;
    private Place place;
    private Refer refer;
    private ArrayList<Comment> hotComments;
    private ArrayList<Comment> comments;
    private ArrayList<String> userTags;
    private String favUserAvatar;
    private String shareLink;
    private String detailUrl, detailUrlTitle;

    /**
     * Every key is optional: a missing or null one keeps the default (null, 0 or false), except
     * "date", which falls back to the time of parsing. A present key of the wrong type throws.
     */
    public Thread(JSONObject json) throws Exception {
        if (!json.isNull("id"))
            this.id = json.getInt("id");
        // The nested user object goes to UserInfo's constructor, and a failure there aborts the
        // whole post.
        if (!json.isNull("user"))
            this.user = new UserInfo(json.getJSONObject("user"));
        if (!json.isNull("content"))
            this.content = json.getString("content");
        // An empty "date" string is treated like a missing key and gets the time of parsing; any
        // other text goes through parseCommentDate.
        if (!json.isNull("date")) {
            String addDtStr = json.getString("date");
            if (!TextUtils.isEmpty(addDtStr)) {
                date = parseCommentDate(addDtStr);
            } else {
                date = new Date();
            }
        } else
            date = new Date();
        if (!json.isNull("dist_desc"))
            this.distance = json.getString("dist_desc");
        if (!json.isNull("cnt_like"))
            this.likeCount = json.getInt("cnt_like");
        if (!json.isNull("cnt_dislike"))
            this.dislikeCount = json.getInt("cnt_dislike");
        if (!json.isNull("cnt_comment"))
            this.commentCount = json.getInt("cnt_comment");
        if (!json.isNull("cnt_read"))
            this.readCount = json.getInt("cnt_read");
        if (!json.isNull("is_like"))
            this.isLike = json.getBoolean("is_like");
        if (!json.isNull("is_dislike"))
            this.isDisLike = json.getBoolean("is_dislike");
        if (!json.isNull("is_anonymous"))
            this.isAnonymous = json.getBoolean("is_anonymous");
        if (!json.isNull("is_me"))
            this.isMe = json.getBoolean("is_me");
        if (!json.isNull("isremoved"))
            this.isRemove = json.getBoolean("isremoved");
        if (!json.isNull("is_recommend"))
            this.isRecommend = json.getBoolean("is_recommend");
        if (!json.isNull("user_can_delete"))
            this.userCandelete = json.getBoolean("user_can_delete");
        if (!json.isNull("topic_owner_can_remove_thread"))
            this.topicOwnerCanRemoveThread = json.getBoolean("topic_owner_can_remove_thread");
        if (!json.isNull("topic_id"))
            this.topicId = json.getInt("topic_id");
        if (!json.isNull("is_black_user_for_me"))
            this.blackUserForMe = json.getBoolean("is_black_user_for_me");
        if (!json.isNull("allow_view_user_info"))
            this.allowViewUserInfo = json.getBoolean("allow_view_user_info");
        if (!json.isNull("img"))
            this.imgUrl = json.getString("img");
        if (!json.isNull("img_middleurl"))
            this.imgMidUrl = json.getString("img_middleurl");
        if (!json.isNull("img_originalurl"))
            this.imgOriginalUrl = json.getString("img_originalurl");
        if (!json.isNull("image_width"))
            this.imageWidth = json.getInt("image_width");
        if (!json.isNull("image_height"))
            this.imageHeight = json.getInt("image_height");
        // The lists stay null when their key is missing.
        if (!json.isNull("imgs")) {
            JSONArray arr = json.getJSONArray("imgs");
            imgs = new ArrayList<Image>();
            // Each array element must be a JSON object: a string or number there makes
            // getJSONObject throw, and the whole post fails.
            for (int i = 0; i < arr.length(); i++)
                imgs.add(new Image(arr.getJSONObject(i)));
        }
        // isExistPOI() is true exactly when "poi" is present.
        if (!json.isNull("poi"))
            this.place = new Place(json.getJSONObject("poi"));
        // As with "poi", a missing "refer" leaves getRefer() null, so callers check before use.
        if (!json.isNull("refer"))
            this.refer = new Refer(json.getJSONObject("refer"));
        if (!json.isNull("hot_comments")) {
            JSONArray arr = json.getJSONArray("hot_comments");
            hotComments = new ArrayList<Comment>();
            for (int i = 0; i < arr.length(); i++)
                hotComments.add(new Comment(arr.getJSONObject(i)));
        }
        if (!json.isNull("comments")) {
            JSONArray arr = json.getJSONArray("comments");
            comments = new ArrayList<Comment>();
            for (int i = 0; i < arr.length(); i++)
                comments.add(new Comment(arr.getJSONObject(i)));
        }
        if (!json.isNull("user_tags")) {
            JSONArray arr = json.getJSONArray("user_tags");
            userTags = new ArrayList<String>();
            // Tags are read as plain strings, one per array element.
            for (int i = 0; i < arr.length(); i++)
                userTags.add(arr.getString(i));
        }
        // The remaining keys are optional display and link texts, and each stays null when absent.
        if (!json.isNull("fav_user_avatar"))
            this.favUserAvatar = json.getString("fav_user_avatar");
        if (!json.isNull("sharelink"))
            this.shareLink = json.getString("sharelink");
        if (!json.isNull("detail_url"))
            this.detailUrl = json.getString("detail_url");
        if (!json.isNull("detail_url_title"))
            this.detailUrlTitle = json.getString("detail_url_title");
    }

    /**
     * Never returns null. A reply without "list" gives an empty page; "p", "totalpage" and
     * "sincetime" are optional. An item that fails to parse throws, so no partly built page comes
     * back.
     */
    public static Page<Thread> getPage(JSONObject json) throws Exception {
        Page<Thread> page = new Page<Thread>();
        // Either way, the caller receives page 0 of 0, which Page.initPage treats as a refresh
        // with hasMore() false.
        if (json == null || json.isNull("list"))
            return page;
        JSONArray arr = json.getJSONArray("list");
        ArrayList<Thread> list = new ArrayList<Thread>();
        for (int i = 0; i < arr.length(); i++)
            list.add(new Thread(arr.getJSONObject(i)));
        // Example: {"p":2,"totalpage":5,"list":[...]} gives currentPage 2 and totalPage 5, so
        // after initPage the next request asks for page 3; without "p" the page stays at 0, and
        // the next request repeats page 1.
        if (!json.isNull("p"))
            page.setCurrentPage(json.getInt("p"));
        if (!json.isNull("totalpage"))
            page.setTotalPage(json.getInt("totalpage"));
        if (!json.isNull("sincetime"))
            page.setSinceTime(json.getString("sincetime"));
        // No nextPage or sid is set here, so Page.initPage resets both to 0, and getParams counts
        // on from "p".
        page.setList(list);
        return page;
    }

    public int getId() {
        return id;
    }

    public UserInfo getUser() {
        return user;
    }

    public String getContent() {
        return content;
    }

    public Date getDate() {
        return date;
    }

    public String getDistance() {
        return distance;
    }

    public int getLikeCount() {
        return likeCount;
    }

    /**
     * The count setters and setLike/setDisLike are independent, so a caller toggling a like must
     * adjust both the flag and the count itself.
     */
    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getDislikeCount() {
        return dislikeCount;
    }

    public void setDislikeCount(int dislikeCount) {
        this.dislikeCount = dislikeCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getReadCount() {
        return readCount;
    }

    public boolean isLike() {
        return isLike;
    }

    public void setLike(boolean isLike) {
        this.isLike = isLike;
    }

    public boolean isDisLike() {
        return isDisLike;
    }

    public void setDisLike(boolean isDisLike) {
        this.isDisLike = isDisLike;
    }

    public boolean isAnonymous() {
        return isAnonymous;
    }

    public boolean isMe() {
        return isMe;
    }

    public boolean isRemove() {
        return isRemove;
    }

    public boolean isRecommend() {
        return isRecommend;
    }

    public boolean isUserCandelete() {
        return userCandelete;
    }

    public boolean isTopicOwnerCanRemoveThread() {
        return topicOwnerCanRemoveThread;
    }

    public int getTopicId() {
        return topicId;
    }

    public boolean isBlackUserForMe() {
        return blackUserForMe;
    }

    public boolean isAllowViewUserInfo() {
        return allowViewUserInfo;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    /**
     * The only setter among the image fields; the middle and original URLs stay as parsed.
     */
    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getImgMidUrl() {
        return imgMidUrl;
    }

    public String getImgOriginalUrl() {
        return imgOriginalUrl;
    }

    /**
     * Callers divide by the width, so an unset size reads as 1, as in HotUser.
     */
    public int getImageWidth() {
        return imageWidth == 0 ? 1 : imageWidth;
    }

    /**
     * Uses the same fallback as the width, so an unsized image gives a height-to-width ratio of
     * 1/1 rather than a division by zero.
     */
    public int getImageHeight() {
        return imageHeight == 0 ? 1 : imageHeight;
    }

    public ArrayList<Image> getImgs() {
        return imgs;
    }

    public Place getPlace() {
        return place;
    }

    public boolean isExistPOI() {
        return place != null;
    }

    public Refer getRefer() {
        return refer;
    }

    public ArrayList<Comment> getHotComments() {
        return hotComments;
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }

    public ArrayList<String> getUserTags() {
        return userTags;
    }

    public String getFavUserAvatar() {
        return favUserAvatar;
    }

    public String getShareLink() {
        return shareLink;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getDetailUrlTitle() {
        return detailUrlTitle;
    }
}
