/*
 * Builds the logged-in account state from one JSON response and, as a side effect of construction,
 * writes much of it to shared preferences and disk. The constructor resets six flags in the
 * update-check preferences and caches or deletes a serialized Action list. It hands
 * "update_results" to UIUpdate and stores session, config version and error-log settings. When
 * "resultuser" is present it stores user identity fields and push topics, and it finally parses a
 * Message from the same JSON. Top-level keys are read only when present and non-null, but every
 * key inside "resultuser" and "loginadresult" is required.
 */
package com.dravivex.aside.entity;

import android.content.SharedPreferences;

import com.dravivex.aside.MApplication;
import com.dravivex.util.DirUtil;
import com.dravivex.util.Utility;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  Account {

    private String keys;
    private int accountType;
    private String accountId;
    private String userName;
    private String userAvatar;
    private int deviceType;
    private String token;
    private String public_token;
    private String deviceToken;
    private boolean hasaccount;
    private int cnt_author;
    private int cnt_topic;
    private int cnt_favorites_weibao;
    private int cnt_favorites_article;
    private long sessionId;
    private long config_ver;
    private boolean errorLogEnable;
    private boolean errorLogSubmit;
    //我的消息
    private Message msg;
    private boolean needCallLoadAd = false;//在广告处增加判断
    private Action action;

    //第一次唤醒
    private boolean isFirstBind = false;

    /**
     * A JSONException thrown partway leaves earlier steps in place, such as the committed flag
     * reset and the written or deleted action file.
     */
    public Account(JSONObject json) throws JSONException {
        SharedPreferences.Editor editor = MApplication.mDefaultPref.edit();
        SharedPreferences.Editor checkupdateEditor = MApplication.mCheckUpdatePref.edit();

        //清空之前广告标注，但不删除缓存
        checkupdateEditor.putBoolean("50", false);
        checkupdateEditor.putBoolean("51", false);
        checkupdateEditor.putBoolean("52", false);
        checkupdateEditor.putBoolean("53", false);
        checkupdateEditor.putBoolean("54", false);
        checkupdateEditor.putBoolean("55", false);
        checkupdateEditor.commit();

        // The cache file sits under the app's storage cache directory, with "actions" appended as
        // its file name.
        String actionCachePath = DirUtil.getStoragePath("/dravivex/aside/cache/") + "actions";

        File actionFile = new File(actionCachePath);
        // When "actions" exists, the parsed list overwrites the cache file. Otherwise any older
        // file is deleted so that no outdated list remains on disk.
        if(!json.isNull("actions")){
            // 活动
            action = new Action(json.getJSONArray("actions"));
            Utility.serializationOfObject(action, actionFile);
        } else {
            if ( actionFile != null && actionFile.exists()){
                actionFile.delete();
            }
        }



        if (!json.isNull("update_results")){
            JSONArray ja = json.getJSONArray("update_results");
            // The UIUpdate instance is not kept, so only the work done by its constructor matters
            // here.
            new UIUpdate(ja);
        }

        // The session, config and error-log values put on editor reach storage only through the
        // commit inside the "resultuser" branch below.
        if (!json.isNull("sessionid")) {
            sessionId = json.getLong("sessionid");
            editor.putLong("session_id", sessionId);
        }


        if (!json.isNull("config_ver")) {
            config_ver = json.getLong("config_ver");
            editor.putLong("config_ver", config_ver);
        }


        if(!json.isNull("errorlogenable")){
            errorLogEnable = json.getBoolean("errorlogenable");
            editor.putBoolean("errorlogenable", errorLogEnable);
        }

        if(!json.isNull("errorlogsubmit")){
            errorLogSubmit = json.getBoolean("errorlogsubmit");
            editor.putBoolean("errorlogsubmit", errorLogSubmit);
        }

        if (!json.isNull("resultuser")){
            JSONObject userobj = json.getJSONObject("resultuser");
            // getString and getInt throw when a key is missing, so every one of these keys must be
            // present.
            keys = userobj.getString("keys");
            accountType = userobj.getInt("account_type");
            accountId = userobj.getString("account_id");
            userName = userobj.getString("user_name");
            userAvatar = userobj.getString("user_avatar");
            deviceType = userobj.getInt("device_type");
            token = userobj.getString("token");
            // public_token comes from the "public_topic" key and is later stored as
            // "push_public_topic".
            public_token = userobj.getString("public_topic");
            deviceToken = userobj.getString("device_token");
            isFirstBind = userobj.getBoolean("is_first_bind");

            editor.putString("keys", keys);
            editor.putInt("account_type", accountType);
            editor.putString("account_id", accountId);
            editor.putString("user_name", userName);
            editor.putString("user_avatar", userAvatar);
            editor.putInt("device_type", deviceType);
            editor.putString("device_token", deviceToken);
            //用户刚注册，没用行为数据，默认为0
            editor.putInt("cnt_author", cnt_author);
            editor.putInt("cnt_topic", cnt_topic);
            editor.putInt("cnt_favorites_weibao", cnt_favorites_weibao);
            editor.putInt("cnt_favorites_article", cnt_favorites_article);
            editor.putBoolean("hasaccount", hasaccount);
            editor.putBoolean("is_first_bind",isFirstBind);
            // This commit also writes the session, config and error-log values put earlier on the
            // same editor.
            editor.commit();

            //更新私有topic
            SharedPreferences.Editor pushPref = MApplication.mPushPref.edit();

            // token goes only to the push preferences as "push_topic". The default preferences
            // never receive it.
            pushPref.putString("push_topic", token);
            pushPref.putString("push_public_topic", public_token);
            pushPref.commit();
        }
        if(!json.isNull("loginadresult")){
            JSONObject adobj = json.getJSONObject("loginadresult");
            boolean hasAd = adobj.getBoolean("has_login_ad");
            // "has_login_ad" is required once "loginadresult" exists. Without "loginadresult",
            // needCallLoadAd keeps its false default.
            if(hasAd){
                setNeedCallLoadAd(true);
            }else{
                setNeedCallLoadAd(false);
            }
        }

        // The Message is built from the whole response on every construction, whether or not the
        // optional keys above were present.
        msg = new Message(json);

    }

    public Message getMsg() {
        return msg;
    }

    public void setMsg(Message msg) {
        this.msg = msg;
    }

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    public long getConfig_ver() {
        return config_ver;
    }

    public void setConfig_ver(long config_ver) {
        this.config_ver = config_ver;
    }

    public boolean isNeedCallLoadAd() {
        return needCallLoadAd;
    }

    public void setNeedCallLoadAd(boolean needCallLoadAd) {
        this.needCallLoadAd = needCallLoadAd;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }
}
