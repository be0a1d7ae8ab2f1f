/*
 * Models a user profile and login account read from several server JSON shapes, plus a small login
 * record kept in preferences. The JSON constructor fills counters, image urls, account fields and
 * nested lists of MenuNotify, Visitor and Tag. getResultUser reads only the account subset, and
 * getPage wraps a list of users together with paging data. saveUserInfoInLocal writes keys,
 * account type, id, name and avatar to MApplication.mDefaultPref. Parsing exceptions are printed
 * and swallowed, so objects can come back partly filled.
 */
package com.dravivex.aside.entity;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dravivex.aside.MApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends BaseEntity implements Serializable {

    private static final long serialVersionUID = -4298169876270958410L;
    /**
     * Account-type codes for userType; nothing in this class checks that a stored userType matches
     * one of them.
     */
    public static final int TYPE_SINA_WEIBO = 0,TYPE_WECHAT =1,TYPE_QQ=2,TYPE_FACEBOOK =3,TYPE_QQ_WEIBO =4;

    /**
     * Read from the keys JSON field and saved under the keys preference by saveUserInfoInLocal.
     */
    private String keys;
    /**
     * Can be set from user_id, account_id or user.account_id; the JSON constructor reads them in
     * that order, so the last one present wins.
     */
    private String userId;
    private String userName;
    private String userAvatar;
    private int userType;
    private String token;
    /**
     * favCnt comes from count_user_friend, threadCnt from count_thread, likeCnt from
     * count_thread_like, viewCnt from count_homepage_viewed_byother and daysCnt from
     * count_days_used; each stays 0 when its key is absent.
     */
    private int favCnt;
    private int threadCnt;
    private int likeCnt;
    private int viewCnt;
    private int daysCnt;
    /**
     * These three come from img, img_middleurl and img_originalurl respectively.
     */
    private String imageUrl;
    private String imageUrlMid;
    private String imageUrlOrigin;
    private String content;  //动态
    private String actionUrl; //网页链接
    private String userIntro; //个人说明

    /**
     * Set to the current time by the JSON constructor when add_dt is absent or empty; stays null
     * for objects from getResultUser or the other constructors.
     */
    private Date date ;

    /**
     * No JSON key feeds these permission flags here, so they stay false until their setters are
     * called.
     */
    private boolean isBlockThread;
    private boolean canDeleteUserThread; // 帖子是否可删除
    private boolean canAddUserFavorite;  //是否可加关注
    private boolean canSetUserBlackList; //是否可拉入黑名单
    private boolean canUsePrivateMessage; // 是否可发送私信
    //授权过 用户的属性
    private String shareLink;
    private String city;
    private String country;
    private String province;
    private String privilege;
    private int expiresIn;
    private int sex;
    private String unionId;

    /**
     * Each list stays null when its JSON key is absent and is empty for an empty array.
     */
    private ArrayList<MenuNotify> menuNotifies;
    private ArrayList<Visitor> visitors;
    private ArrayList<Tag> tags;



    /**
     * Used by getResultUser, which then fills fields through setters.
     */
    public UserInfo(){
        super();
    }
    /**
     * Sets only the six account fields; date, counters, flags and lists keep their defaults.
     */
    public UserInfo(String userId,String userName,String userAvatar,int userType,String token,String keys){
        this.userId = userId;
        this.userName = userName;
        this.userAvatar = userAvatar;
        this.userType = userType;
        this.token = token;
        this.keys = keys;
    }
    /**
     * -save user information in local
     */
    public static void saveUserInfoInLocal(UserInfo userInfo){
        SharedPreferences.Editor editor = MApplication.mDefaultPref.edit();
        editor.putString("keys",userInfo.getKeys());
        editor.putInt("account_type", userInfo.getUserType());
        editor.putString("account_id", userInfo.getUserId());
        editor.putString("user_name", userInfo.getUserName());
        editor.putString("user_avatar", userInfo.getUserAvatar());
        editor.commit();
    }

    /**
     * Reads only keys, user_name, account_id, token, user_avatar and user_intro into a new
     * UserInfo; counters and lists stay at their defaults, and date stays null, unlike the JSON
     * constructor. A JSONException stops the reading, and the fields set so far are returned.
     */
    public static UserInfo getResultUser(  JSONObject json) {
        UserInfo userInfo = new UserInfo();
        try {
            if (!json.isNull("keys")) {
                userInfo.setKeys(json.getString("keys"));
            }
            if (!json.isNull("user_name")) {
                userInfo.setUserName(json.getString("user_name"));
            }
            if (!json.isNull("account_id")) {
                userInfo.setUserId(json.getString("account_id"));
            }
            if (!json.isNull("token")) {
                userInfo.setToken(json.getString("token"));
            }
            if (!json.isNull("user_avatar")) {
                userInfo.setUserAvatar(json.getString("user_avatar"));
            }
            if (!json.isNull("user_intro")) {
                userInfo.setUserIntro(json.getString("user_intro"));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userInfo;
    }


    /**
     * Parses a full profile. Keys are read in a fixed order and several map to the same field, so
     * the order decides the result. userId takes user_id, then account_id, then user.account_id,
     * and userName takes user_name, then user.user_name. For example, {user_id:"7",
     * account_id:"9"} leaves userId as "9". Any exception is printed and ends parsing, keeping the
     * fields set so far.
     */
    public UserInfo(JSONObject json) {
        super();
        try {

            if (!json.isNull("count_homepage_viewed_byother")) {
                viewCnt = json.getInt("count_homepage_viewed_byother");
            }
            if (!json.isNull("count_days_used")) {
                daysCnt = json.getInt("count_days_used");
            }
            if (!json.isNull("count_thread")) {
                threadCnt = json.getInt("count_thread");
            }
            if (!json.isNull("count_thread_like")) {
                likeCnt = json.getInt("count_thread_like");
            }
            if (!json.isNull("count_user_friend")) {
                favCnt = json.getInt("count_user_friend");
            }
            if (!json.isNull("img")) {
                imageUrl = json.getString("img");
            }
            if (!json.isNull("img_middleurl")) {
                imageUrlMid = json.getString("img_middleurl");
            }
            if (!json.isNull("img_originalurl")) {
                imageUrlOrigin = json.getString("img_originalurl");
            }
            if (!json.isNull("user_id")) {
                userId = json.getString("user_id");
            }
            // From here on most fields are set through setters, so logic added to those setters
            // also applies to parsed values.
            if (!json.isNull("keys")) {
                setKeys(json.getString("keys"));
            }
            if (!json.isNull("user_name")) {
                setUserName(json.getString("user_name"));
            }
            if (!json.isNull("account_id")) {
                setUserId(json.getString("account_id"));
            }
            if (!json.isNull("token")) {
                setToken(json.getString("token"));
            }
            if (!json.isNull("user_avatar")) {
                setUserAvatar(json.getString("user_avatar"));
            }
            if (!json.isNull("user_intro")) {
                setUserIntro(json.getString("user_intro"));
            }
            if (!json.isNull("sharelink")) {
                shareLink = json.getString("sharelink");
            }
            // Only a non-empty add_dt reaches parseCommentDate; a missing or empty one gives the
            // current time, so date is not null once this step has run.
            if (!json.isNull("add_dt")) {
                String addDtStr = json.getString("add_dt");
                if (!TextUtils.isEmpty(addDtStr)) {
                    date = parseCommentDate(addDtStr);
                } else
                    date = new Date();
            } else
                date = new Date();
            if (!json.isNull("content")) {
                setContent(json.getString("content"));
            }
            if (!json.isNull("action_url")) {
                setActionUrl(json.getString("action_url"));
            }
            // The nested user object overrides the name, id and avatar read above and is the only
            // source of userType; keys missing inside it leave the earlier values in place.
            if (!json.isNull("user")) {
                JSONObject uobj = json.getJSONObject("user");
                if (!uobj.isNull("user_name")) {
                    setUserName(uobj.getString("user_name"));
                }
                if (!uobj.isNull("account_id")) {
                    setUserId(uobj.getString("account_id"));

                }
                if (!uobj.isNull("account_type")) {
                    setUserType(uobj.getInt("account_type"));
                }
                if (!uobj.isNull("user_avatar")) {
                    setUserAvatar(uobj.getString("user_avatar"));
                }
            }
            // Each element is parsed by its own class. An exception here ends parsing, so the
            // visitor and tag lists that follow stay null.
            if (!json.isNull("menu_notify_list")) {

                JSONArray arr = json.getJSONArray("menu_notify_list");

                menuNotifies = new ArrayList<MenuNotify>();
                for (int i = 0; i < arr.length(); i++) {
                    MenuNotify p = new MenuNotify(arr.getJSONObject(i));
                    menuNotifies.add(p);
                }
            }

            if (!json.isNull("visitor_list")) {

                JSONArray arr = json.getJSONArray("visitor_list");

                visitors = new ArrayList<Visitor>();
                for (int i = 0; i < arr.length(); i++) {
                    Visitor p = new Visitor(arr.getJSONObject(i));
                    visitors.add(p);
                }
            }
            if (!json.isNull("user_tag_list")) {

                JSONArray arr = json.getJSONArray("user_tag_list");

                tags = new ArrayList<Tag>();
                for (int i = 0; i < arr.length(); i++) {
                    Tag p = new Tag(arr.getJSONObject(i));
                    tags.add(p);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when json has no list, whereas Topic.getPage returns an empty page, so callers
     * must handle null here. p, totalpage and searchid are required: if any is missing, the
     * exception is printed and the new, unfilled Page is returned. A null json also ends in the
     * catch and returns that unfilled page.
     */
    public static Page<UserInfo> getPage(JSONObject json) {
        Page<UserInfo> p = new Page<UserInfo>();
        try {
             if (json.isNull("list")) {
                p = null;
            } else {
                JSONArray userArr = json.getJSONArray("list");
                int size = userArr.length();
                List<UserInfo> user = new ArrayList<UserInfo>();
                for (int i = 0; i < size; i++) {
                    user.add(new UserInfo(userArr.getJSONObject(i)));
                }
                int page = json.getInt("p");
                int totalpage = json.getInt("totalpage");
                int searchid = json.getInt("searchid");
                String sincetime = "";
                if (!json.isNull("sincetime")) {
                    sincetime = json.getString("sincetime");
                }
                // The setters run only after every read has succeeded, so a returned non-null page
                // is either complete or untouched.
                p.setCurrentPage(page);
                p.setList(user);
                p.setTotalPage(totalpage);
                p.setSid(searchid);
                p.setSinceTime(sincetime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }






    public int getDaysCnt() {
        return daysCnt;
    }

    public void setDaysCnt(int daysCnt) {
        this.daysCnt = daysCnt;
    }

    public String getImageUrlMid() {
        return imageUrlMid;
    }

    public void setImageUrlMid(String imageUrlMid) {
        this.imageUrlMid = imageUrlMid;
    }

    public String getImageUrlOrigin() {
        return imageUrlOrigin;
    }

    public void setImageUrlOrigin(String imageUrlOrigin) {
        this.imageUrlOrigin = imageUrlOrigin;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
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

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    /**
     * Set only from JSON or the six-argument constructor; saveUserInfoInLocal does not store it.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getLikeCnt() {
        return likeCnt;
    }

    public void setLikeCnt(int likeCnt) {
        this.likeCnt = likeCnt;
    }

    public int getFavCnt() {
        return favCnt;
    }

    public void setFavCnt(int favCnt) {
        this.favCnt = favCnt;
    }

    public int getThreadCnt() {
        return threadCnt;
    }

    public void setThreadCnt(int threadCnt) {
        this.threadCnt = threadCnt;
    }

    public int getViewCnt() {
        return viewCnt;
    }

    public void setViewCnt(int viewCnt) {
        this.viewCnt = viewCnt;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getProvince() {
        return province;
    }

    public String getPrivilege() {
        return privilege;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setPrivilege(String privilege) {
        this.privilege = privilege;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public boolean isCanAddUserFavorite() {
        return canAddUserFavorite;
    }

    public boolean isCanDeleteUserThread() {
        return canDeleteUserThread;
    }

    public boolean isCanSetUserBlackList() {
        return canSetUserBlackList;
    }

    public boolean isCanUsePrivateMessage() {
        return canUsePrivateMessage;
    }

    public boolean isBlockThread() {
        return isBlockThread;
    }
    public void setCanAddUserFavorite(boolean canAddUserFavorite) {
        this.canAddUserFavorite = canAddUserFavorite;
    }

    public void setCanDeleteUserThread(boolean canDeleteUserThread) {
        this.canDeleteUserThread = canDeleteUserThread;
    }

    public void setCanSetUserBlackList(boolean canSetUserBlackList) {
        this.canSetUserBlackList = canSetUserBlackList;
    }

    public void setCanUsePrivateMessage(boolean canUsePrivateMessage) {
        this.canUsePrivateMessage = canUsePrivateMessage;
    }

    public void setBlockThread(boolean isBlockThread) {
        this.isBlockThread = isBlockThread;
    }

    public Date getDate() {
        return date;
    }

    public String getContent() {
        return content;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getUserIntro() {
        return userIntro;
    }

    public void setUserIntro(String userIntro) {
        this.userIntro = userIntro;
    }

    public ArrayList<MenuNotify> getMenuNotifies() {
        return menuNotifies;
    }

    public void setMenuNotifies(ArrayList<MenuNotify> menuNotifies) {
        this.menuNotifies = menuNotifies;
    }

    public ArrayList<Visitor> getVisitors() {
        return visitors;
    }

    public void setVisitors(ArrayList<Visitor> visitors) {
        this.visitors = visitors;
    }

    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public ArrayList<Tag> getTags() {
        return tags;
    }

    public void setTags(ArrayList<Tag> tags) {
        this.tags = tags;
    }



}
