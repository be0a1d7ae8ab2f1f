/*
 * Builds every request the app sends to its backend, to the location ping service, to the image
 * upload host and to the configured POI search URL, and hands each one to an async HTTP client
 * with the caller's AsyncHttpResponseHandler. Callers normally go through getInstance, which also
 * decides whether BASE_URL points at the dev or the production host. Every request builds a fresh
 * client through getClient, so device, version and account headers are read from Preferences at
 * send time. GET requests are sent straight away, while the POST helpers first check connectivity,
 * log the URL and show a throttled toast when the device is offline. Free text is percent-encoded
 * with encode before it goes into a JSON body, and results reach callers only through the handler
 * they pass in.
 */
package com.dravivex.aside.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.dravivex.aside.R;
import com.dravivex.aside.entity.AsideUser;
import com.dravivex.aside.entity.Comment;
import com.dravivex.aside.entity.Conversation;
import com.dravivex.aside.entity.Dynamic;
import com.dravivex.aside.entity.HotUser;
import com.dravivex.aside.entity.Page;
import com.dravivex.aside.entity.SystemMessage;
import com.dravivex.aside.entity.Tag;
import com.dravivex.aside.entity.Thread;
import com.dravivex.aside.entity.TinyGame;
import com.dravivex.aside.entity.Topic;
import com.dravivex.aside.entity.UserInfo;
import com.dravivex.aside.poi.Gps;
import com.dravivex.aside.poi.Place;
import com.dravivex.aside.poi.PositionUtil;
import com.dravivex.qiniu.QiNiuResult;
import com.dravivex.util.Connectivity;
import com.dravivex.util.DeviceUtil;
import com.dravivex.util.Utility;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpRequestHelper {
    /**
     * Log tag used by getSource when reading the channel meta-data fails.
     */
    public static final String TAG = "DataApi";

     public static String BASE_WEIBO_URL = "https://api.weibo.com/2/";
     public static final String BASE_URL_DEV = "https://api-dev.app.example:8030/";

     /**
      * Mutable and read each time a URL is built, never cached, so once getInstance switches it to
      * BASE_URL_DEV every later endpoint, getReadItUrl, getHelpPage and getAboutPage follow the
      * switch.
      */
     public static String BASE_URL = "https://api.app.example/";
     /**
      * Used only by ping, which picks between this and GEO_URL_DEV from Preferences.DEBUG, not
      * from the test-mode flag that drives BASE_URL.
      */
     public static String GEO_URL = "https://geo.app.example/";
     public static String GEO_URL_DEV = "https://geo-dev.app.example/";
     /**
      * Target of uploadPicture; unlike BASE_URL it has no dev variant and is never reassigned in
      * this class.
      */
     public static String UPLOAD_URL = "https://up.qiniu.com/";
    /**
     * Used both as the entity content type and as the declared type passed to the client in JSON
     * posts, so every JSON body is labelled as UTF-8 JSON.
     */
    private static String contentType = "application/json;charset=UTF-8";
    /**
     * Shared instance created lazily by getInstance; it keeps the Context from the first call, and
     * contexts passed to later calls are ignored.
     */
    private static HttpRequestHelper mDataApi;
    private Context context;
    /**
     * Time in milliseconds of the last offline toast. It starts at 0, so the first offline post in
     * an instance's life always shows the toast.
     */
    private long lastToastTime = 0;
    private DeviceUtil mDeviceUtil;

    /**
     * The constructor is public, so code can make extra instances besides the shared one; each
     * gets its own DeviceUtil built from the given context and its own toast timer.
     */
    public HttpRequestHelper(Context context) {
        this.context = context;
        mDeviceUtil = new DeviceUtil(context);
    }

    public static HttpRequestHelper getInstance(Context context) {
        if (mDataApi == null) {
            mDataApi = new HttpRequestHelper(context);
        }

        // Runs on every call, not only the first. In test mode BASE_URL becomes BASE_URL_DEV;
        // otherwise it is assigned its own current value, so a switch to dev made earlier stays in
        // place for the rest of the process.
        BASE_URL = Preferences.isTestMode() ? BASE_URL_DEV : BASE_URL;
        return mDataApi;
    }

    /**
     * A new AsyncHttpClient per request, so the headers below always carry the current Preferences
     * values at the moment the request is built.
     */
    public AsyncHttpClient getClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        // Timeout in milliseconds, i.e. 15 seconds.
        client.setTimeout(15000);
        client.setUserAgent("AppMobileAgent_Android");
        // Sent as "versionName,versionCode", e.g. name 2.1 and code 21 give "2.1,21".
        client.addHeader("ver", Utility.getAppVersionName(context) + "," + Utility.getAppVersionCode(context));
        client.addHeader("font", "2");// 字体默认为中字体
        client.addHeader("night", "0");// 是否为日间模式，（PS：默认全为日间模式，日夜间模式切换未添加）
        // The "test" header follows Preferences.DEBUG, which is a separate flag from
        // Preferences.isTestMode used for BASE_URL.
        if (Preferences.DEBUG) {
            client.addHeader("test", "1");
        } else {
            client.addHeader("test", "0");
        }
        client.addHeader("conn", Connectivity.getConnectionMode(context));
        // Account headers go on every request built here, including those sent to UPLOAD_URL, the
        // POI search URL and the geo host, since they all use getClient.
        client.addHeader("keys", Preferences.getKey());
        client.addHeader("account_id", Preferences.getAccountId());
        client.addHeader("device_token", Preferences.getDeivceToken());
        return client;
    }

    /**
     * Sends page.getParams() as the query string to whatever URL the caller supplies; this method
     * does not change the Page.
     */
    public <T> void getPage(String url, Page<T> page, AsyncHttpResponseHandler responseHandler) {
        final RequestParams params = page.getParams();
        get(url, params, responseHandler);
    }

    /**
     * Issues a GET, not a POST, to the bare BASE_URL with the page parameters.
     */
    public <T> void postData(Page<T> page, AsyncHttpResponseHandler responseHandler) {
        final RequestParams params = page.getParams();
        get(BASE_URL, params, responseHandler);
    }

    /**
     * The GET helpers do no connectivity check, write no log and show no toast; offline failures
     * are left to the library and the caller's handler.
     */
    private void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient().get(url, params, responseHandler);
    }

    private void get(String url, AsyncHttpResponseHandler responseHandler) {
        getClient().get(url, responseHandler);
    }

    /**
     * Only when connected does this log the URL, label the entity and post it. Offline, the
     * handler is never invoked, so a caller waiting for onSuccess or onFailure gets neither and
     * the user only sees the throttled toast.
     */
    private void post(String url, StringEntity entity, AsyncHttpResponseHandler responseHandler) {
        if (Connectivity.isConnected(context)) {
            Utility.writeLog(url, context);
            // The entity must be non-null here, because its content type is set before the request
            // is handed to the client.
            entity.setContentType(contentType);
            getClient().post(context, url, entity, contentType, responseHandler);
        } else {
            showNoNetworkToast();
        }
    }

    /**
     * Form-parameter version of the same flow, used by uploadPicture; it shows the same offline
     * toast and likewise never calls the handler when offline.
     */
    private void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        if (Connectivity.isConnected(context)) {
            Utility.writeLog(url, context);
            getClient().post(context, url, params, responseHandler);
        } else {
            showNoNetworkToast();
        }
    }

    /**
     * Body-less POST used by the share toggles and the delete calls. Unlike the other two
     * overloads it shows no toast when offline: the request is dropped and the handler never runs.
     */
    private void post(String url, AsyncHttpResponseHandler responseHandler) {
        if (Connectivity.isConnected(context)) {
            Utility.writeLog(url, context);
            getClient().post(url, responseHandler);
        }
    }

    public void cancelAllRequests() {
        getClient().cancelAllRequests(true);
    }

    /**
     * 注册接口
     *
     * @param conn            接入类型
     * @param responseHandler 回调函数
     * @throws
     */
    public void register(String conn, AsyncHttpResponseHandler responseHandler) throws Exception {
        // Collects device, package and network details into one JSON body. Exceptions from
        // JSONObject.put or StringEntity propagate to the caller, whereas most methods below catch
        // and print them.
        JSONObject obj = new JSONObject();
        obj.put("conn", conn);
        // dpi is the display density as a float, e.g. 2.0 or 3.0, not a dots-per-inch count.
        obj.put("dpi", this.context.getResources().getDisplayMetrics().density);
        obj.put("imsi", mDeviceUtil.getSubscriberId());
        // mfg is the channel string from the manifest meta-data, or the fallback in getSource.
        obj.put("mfg", getSource());
        obj.put("deviceid", mDeviceUtil.getAndroidId());
        obj.put("uuid", Utility.getUUID(this.context));
        obj.put("ver", getAppVersionName());
        // vercode comes from getAppVersionCode, which yields 1 when the package lookup fails.
        obj.put("vercode", getAppVersionCode());
        obj.put("imei", mDeviceUtil.getDeviceId());
        obj.put("model", mDeviceUtil.getModel());
        obj.put("std", Constants.STD);

        obj.put("macaddress", mDeviceUtil.getLocalMacAddress());
        obj.put("osver", mDeviceUtil.getReleaseVersion());
        obj.put("brand", mDeviceUtil.getManufacturer());
        obj.put("telco", mDeviceUtil.getNetworkOperatorName());
        // Height comes first, e.g. height 1920 and width 1080 give "1920x1080".
        obj.put("screensize", mDeviceUtil.getDisplayHeight() + "x" + mDeviceUtil.getDisplayWidth());
        StringEntity entity = new StringEntity(obj.toString());
        post(BASE_URL + "account/registerandroid", entity, responseHandler);
    }

    /**
     * 登录接口
     *
     * @param conn            接入类型
     * @param responseHandler 回调函数
     * @throws
     */
    public void login(String conn, String source, AsyncHttpResponseHandler responseHandler) throws Exception {
        // Account-key login: keys is the stored Preferences key, sent along with the channel,
        // version and network details; conn and source are passed through unchanged.
        JSONObject obj = new JSONObject();
        obj.put("keys", Preferences.getKey());
        obj.put("mfg", getSource());
        obj.put("ver", getAppVersionName());
        obj.put("vercode", getAppVersionCode());

        obj.put("osver", mDeviceUtil.getReleaseVersion());
        obj.put("telco", mDeviceUtil.getNetworkOperatorName());
        obj.put("macaddress", mDeviceUtil.getLocalMacAddress());

        obj.put("conn", conn);
        obj.put("source", source);

        StringEntity entity = new StringEntity(obj.toString());
        post(BASE_URL + "account/login", entity, responseHandler);
    }

    /**
     * 验证手机验证码
     *
     * @param phone           手机号码
     * @param code            手机验证码
     * @param responseHandler 回调函数
     * @throws
     */
    public void smsVerify(String phone, String zone, String code, AsyncHttpResponseHandler responseHandler) throws Exception {
        // The phone, zone and code are sent raw, with no encode call, to sms/verify.
        JSONObject obj = new JSONObject();
        obj.put("phone", phone);
        obj.put("zone", zone);
        obj.put("code", code);

        StringEntity entity = new StringEntity(obj.toString());
        post(BASE_URL + "sms/verify", entity, responseHandler);
    }

    /**
     * 登录信息
     *
     * @param responseHandler 回调函数
     * @throws
     */
    public void loginInfo(AsyncHttpResponseHandler responseHandler) throws Exception {
        JSONObject obj = new JSONObject();
        // Sends the same fixed os value that checkUpdate sends.
        obj.put("os", 1);

        StringEntity entity = new StringEntity(obj.toString());
        post(BASE_URL + "account/login_info", entity, responseHandler);
    }

    /**
     * 登录
     *
     * @param userInfo        用户授权信息
     * @param responseHandler 回调函数
     * @throws Exception
     */
    public void login(UserInfo userInfo, AsyncHttpResponseHandler responseHandler) throws Exception {
        // Shared fields go in first; the switch then chooses the endpoint from
        // userInfo.getUserType() and, for type 1 only, adds city, country, union_id and sex.
        // user_name is sent raw here, while loginWechat encodes it.
        JSONObject obj = new JSONObject();
        obj.put("keys", userInfo.getKeys());
        obj.put("mfg", getSource());
        obj.put("ver", getAppVersionName());
        obj.put("conn", Connectivity.getConnectionMode(context));

        // 基本信息
        obj.put("user_id", userInfo.getUserId());
        obj.put("user_token", userInfo.getToken());
        obj.put("user_name", userInfo.getUserName());
        obj.put("user_avatar", userInfo.getUserAvatar());
        String url = "";
        // Types 0 and 3 both lead to sns/weibo/login. Any other value leaves url as the empty
        // string, and post is still called with it.
        switch (userInfo.getUserType()) {
            case 0:
                url = BASE_URL + "sns/weibo/login";
                break;
            case 1:
                obj.put("city", userInfo.getCity());
                obj.put("country", userInfo.getCountry());
                obj.put("union_id", userInfo.getUnionId());
                obj.put("sex", userInfo.getSex());
                url = BASE_URL + "sns/wechat/login";
                break;
            case 2:
                url = BASE_URL + "sns/qq/login";
                break;
            case 3:
                url = BASE_URL + "sns/weibo/login";
                break;
            case 4:
                url = BASE_URL + "sns/qweibo/login";
                break;
        }

        StringEntity entity = new StringEntity(obj.toString());
        post(url, entity, responseHandler);
    }

    /**
     * 新浪微博账号登录
     *
     * @param userId          用户id
     * @param userToken       token
     * @param responseHandler 回调函数
     * @throws
     */
    public void loginSinaWeibo(String userId, String userToken, AsyncHttpResponseHandler responseHandler) {
        // Uses the keys userid and usertoken without underscores, unlike login(UserInfo). A
        // failure while building the body is only printed, so the handler hears nothing about it.
        try {
            JSONObject obj = new JSONObject();
            obj.put("keys", Preferences.getKey());
            obj.put("mfg", getSource());
            obj.put("ver", getAppVersionName());
            obj.put("userid", userId);
            obj.put("usertoken", userToken);
            obj.put("conn", Connectivity.getConnectionMode(context));

            StringEntity entity = new StringEntity(obj.toString());
            post(BASE_URL + "sns/weibo/login", entity, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 注销新浪微博账号
     *
     * @param uid             授权用户id
     * @param responseHandler 回调函数
     * @throws
     */
    public void logoutSinaWeibo(String uid, AsyncHttpResponseHandler responseHandler) {
        String url = BASE_URL + "sns/weibo/logout";
        // Logout goes out as a GET with keys and user_id in the query string.
        RequestParams params = new RequestParams();
        params.put("keys", Preferences.getKey());
        params.put("user_id", uid);
        get(url, params, responseHandler);
    }

    /**
     * 登录微信
     *
     * @param userInfo        用户授权信息
     * @param responseHandler 回调函数
     * @throws
     */
    public void loginWechat(UserInfo userInfo, AsyncHttpResponseHandler responseHandler) {
        try {
            // Sends the same endpoint as type 1 in login(UserInfo) but with a wider field set; the
            // key "provice" is used exactly as written and the user name is percent-encoded.
            JSONObject obj = new JSONObject();
            obj.put("keys", Preferences.getKey());
            obj.put("mfg", getSource());
            obj.put("ver", getAppVersionName());
            obj.put("conn", Connectivity.getConnectionMode(context));
            // 微信特殊信息
            obj.put("user_unionid", userInfo.getUnionId());

            obj.put("user_privilege", userInfo.getPrivilege());
            obj.put("provice", userInfo.getProvince());
            obj.put("city", userInfo.getCity());
            obj.put("country", userInfo.getCountry());
            obj.put("user_id", userInfo.getUserId());
            obj.put("expire", userInfo.getExpiresIn());
            // encode turns a null name into "" and spaces into %20, so the stored name must be
            // decoded on the receiving side.
            obj.put("user_name", encode(userInfo.getUserName()));
            obj.put("user_avatar", userInfo.getUserAvatar());
            obj.put("gender", userInfo.getSex());
            obj.put("user_token", userInfo.getToken());
            StringEntity entity = new StringEntity(obj.toString());
            post(BASE_URL + "sns/wechat/login", entity, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 登出微信
     *
     * @param responseHandler 回调函数
     * @throws
     */
    public void logoutWechat(AsyncHttpResponseHandler responseHandler) {
        String url = BASE_URL + "sns/wechat/logout";
        // Logout for this provider sends only the account key; there is no user id parameter.
        RequestParams params = new RequestParams();
        params.put("keys", Preferences.getKey());
        get(url, params, responseHandler);
    }

    /**
     * 手机号码登录
     *
     * @param phoneNumber     手机号码
     * @param countryCode     手机区号
     * @param responseHandler 回调函数
     * @throws
     */
    public void loginPhoneNumber(String phoneNumber, String countryCode, AsyncHttpResponseHandler responseHandler) {
        try {
            // Phone login body: the number and country code are sent raw beside the usual keys,
            // channel, version and connection mode.
            JSONObject obj = new JSONObject();
            obj.put("keys", Preferences.getKey());
            obj.put("mfg", getSource());
            obj.put("ver", getAppVersionName());
            obj.put("conn", Connectivity.getConnectionMode(context));
            obj.put("phone_number", phoneNumber);
            obj.put("country_code", countryCode);
            StringEntity entity = new StringEntity(obj.toString());
            post(BASE_URL + "user/phonenumber/login", entity, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 登出手机号码
     *
     * @param responseHandler 回调函数
     * @throws
     */
    public void logoutPhoneNumber(AsyncHttpResponseHandler responseHandler) {
        String url = BASE_URL + "user/phonenumber/logout";
        // GET with only the account key, like the other logout helpers.
        RequestParams params = new RequestParams();
        params.put("keys", Preferences.getKey());
        get(url, params, responseHandler);
    }

    /**
     * 设置用户不私密可发送
     *
     * @param responseHandler 回调函数
     * @throws
     */
    public void shareEnable(AsyncHttpResponseHandler responseHandler) {
        // The account id from Preferences goes into the path; no body is sent, and offline calls
        // vanish silently through the body-less post.
        post(BASE_URL + "user/" + Preferences.getAccountId() + "/share_enable", responseHandler);
    }

    /**
     * 设置用户私密不发送
     *
     * @param responseHandler 回调函数
     * @throws
     */
    public void shareDisable(AsyncHttpResponseHandler responseHandler) {
        post(BASE_URL + "user/" + Preferences.getAccountId() + "/share_disable", responseHandler);
    }

    /**
     * 添加用户黑名单
     *
     * @param uid             用户id
     * @param responseHandler 回调函数
     * @throws
     */
    public void addBlackUser(String uid, AsyncHttpResponseHandler responseHandler) {
        // A state-changing call sent as GET, with the target user id in the base_id query
        // parameter.
        String url = BASE_URL + "blackuser/add";
        RequestParams params = new RequestParams();
        params.put("base_id", uid);
        get(url, params, responseHandler);
    }

    /**
     * 移除用户黑名单
     *
     * @param uid             用户id
     * @param responseHandler 回调函数
     * @throws
     */
    public void removeBlackUser(String uid, AsyncHttpResponseHandler responseHandler) {
        String url = BASE_URL + "blackuser/remove";
        // Mirror of addBlackUser with the same base_id parameter.
        RequestParams params = new RequestParams();
        params.put("base_id", uid);
        get(url, params, responseHandler);
    }

    /**
     * 获取黑名单列表
     *
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getBlackUserList(Page<UserInfo> page, AsyncHttpResponseHandler responseHandler) {
        String url = BASE_URL + "blackuser/list";
        // Paging comes entirely from page.getParams(); nothing is added.
        RequestParams params = page.getParams();
        get(url, params, responseHandler);
    }

    /**
     * 修改头像
     *
     * @param avatar          图片地址
     * @param responseHandler 回调函数
     * @throws
     */
    public void changeAvatar(String avatar, AsyncHttpResponseHandler responseHandler) {
        try {
            // The avatar value is sent as given, with no encode call, unlike user name and
            // signature.
            String url = BASE_URL + "user_info/change/avatar";
            JSONObject json = new JSONObject();
            json.put("avatar", avatar);
            StringEntity entity = new StringEntity(json.toString());
            post(url, entity, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 修改用户名
     *
     * @param userName        用户名
     * @param responseHandler 回调函数
     * @throws
     */
    public void changeUserName(String userName, AsyncHttpResponseHandler responseHandler) {
        try {
            String url = BASE_URL + "user_info/change/username";
            JSONObject json = new JSONObject();
            // The name is percent-encoded first, e.g. "Tom Lee" becomes "Tom%20Lee" inside the
            // JSON.
            json.put("username", encode(userName));
            StringEntity entity = new StringEntity(json.toString());
            post(url, entity, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 修改个性签名
     *
     * @param signature       个性签名
     * @param responseHandler 回调函数
     * @throws
     */
    public void changeSignature(String signature, AsyncHttpResponseHandler responseHandler) {
        try {
            String url = BASE_URL + "user_info/change/intro";
            JSONObject json = new JSONObject();
            // The signature travels under the key intro, percent-encoded like the user name.
            json.put("intro", encode(signature));
            StringEntity entity = new StringEntity(json.toString());
            post(url, entity, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取个性签名标签
     *
     * @param responseHandler 回调函数
     * @throws
     */
    public void getSignatureTags(AsyncHttpResponseHandler responseHandler) {
        String url = BASE_URL + "interesttag/list";
        get(url, responseHandler);
    }

    /**
     * 获取举报菜单
     *
     * @param isComment       是否为回复的举报
     * @param responseHandler 回调函数
     * @throws
     */
    public void getFeedbackMenu(boolean isComment, AsyncHttpResponseHandler responseHandler) {
        // Chooses between the comment menu and the thread menu config; both are plain GETs with no
        // parameters.
        if (isComment) {
            get(BASE_URL + "config/accuse_comment_config", responseHandler);
        } else {
            get(BASE_URL + "config/accuse_config", responseHandler);
        }
    }

    /**
     * 举报贴子
     *
     * @param comment_id      评论的id
     * @param id              贴子id
     * @param type            举报种类type
     * @param responseHandler 回调函数
     * @throws
     */
    public void reportThread(int comment_id, int id, int type, AsyncHttpResponseHandler responseHandler) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", type);
            StringEntity entity = new StringEntity(obj.toString());
            String url;
            // A positive comment_id reports that comment, otherwise the thread itself: with
            // comment_id 5, id 12 and type 2 the body {"type":2} goes to
            // thread/12/comment/5/accuse, while comment_id 0 sends it to thread/12/accuse.
            if (comment_id > 0)
                url = BASE_URL + "thread/" + id + "/comment/" + comment_id + "/accuse";
            else
                url = BASE_URL + "thread/" + id + "/accuse";
            post(url, entity, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取用户设置项
     *
     * @param responseHandler 回调函数
     * @throws
     */
    public void getUserConfig(AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "user/user_config", responseHandler);
    }

    /**
     * 获取app设置项
     *
     * @param responseHandler 回调函数
     * @throws
     */
    public void getAppConfig(AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "config/app_config", responseHandler);
    }

    /**
     * 保存用户设置项-推送提醒
     *
     * @param enable 静默时间
     * @throws
     */
    public void saveUserConfigForPushType(final int enable) {
        try {
            JSONObject obj = new JSONObject();
            // Saves the setting on the server and supplies its own handler, so the caller gets no
            // callback.
            obj.put("push_notification_type", enable);
            StringEntity entity = new StringEntity(obj.toString());
            post(BASE_URL + "user/saveconfig", entity, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    // Local preferences change only after the server accepts the value: 1 and 3
                    // turn new-message push on, 2 turns it off, and each stores its value as the
                    // silence-mode check id. Any other value, or a failed request, leaves
                    // preferences untouched.
                    if (enable == 1) {
                        Preferences.setSilenceModeCheckId(1);
                        Preferences.setReceiveNewMessagePush(true);
                    } else if (enable == 2) {
                        Preferences.setSilenceModeCheckId(2);
                        Preferences.setReceiveNewMessagePush(false);
                    } else if (enable == 3) {
                        Preferences.setSilenceModeCheckId(3);
                        Preferences.setReceiveNewMessagePush(true);

                        Preferences.setSilenceTime(enable == 0 ? true : false);
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存用户设置项-通知栏内容
     *
     * @param enable          是否选择的隐藏通知栏内容
     * @param responseHandler 回调函数
     * @throws
     */
    public void saveUserConfigForNotifyArea(int enable, AsyncHttpResponseHandler responseHandler) {
        try {
            JSONObject obj = new JSONObject();
            // Same saveconfig endpoint as the push setting, but with the prefer_notification_area
            // key and the caller's handler.
            obj.put("prefer_notification_area", enable);
            StringEntity entity = new StringEntity(obj.toString());
            post(BASE_URL + "user/saveconfig", entity, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 分享回调
     *
     * @param target 分享到指定处的类型（weixin，pengyouquan，weibo，qq，qzone，readit）
     * @throws
     */

    public void shareCount(String target) {
        get(BASE_URL + "share/apprecommend?to=" + target, new AsyncHttpResponseHandler() {
            // The response is discarded. target is appended to the query string without encoding,
            // so it must already be URL-safe, e.g. weixin.
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * 分享回调
     *
     * @param id          分享对象的id
     * @param target_type 分享对象的类型（thread,game,news）
     * @param share_type  分享到指定处的类型（weixin，pengyouquan，weibo，qq，qzone，readit）
     * @throws
     */
    public void shareCount(final int id, final String target_type, String share_type) {
        final JSONObject jsonObject = new JSONObject();
        try {
            // Appending "" turns the int id into a string, so target_id is always a JSON string,
            // e.g. 42 becomes "42".
            jsonObject.put("target_id", id + "");
            jsonObject.put("target_type", target_type + "");
            jsonObject.put("share_type", share_type + "");
            post(BASE_URL + "share/action", new StringEntity(jsonObject.toString()), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 分享回调
     *
     * @param id          分享对象的id
     * @param target_type 分享对象的类型（thread,game,news）
     * @param share_type  分享到指定处的类型（weixin，pengyouquan，weibo，qq，qzone，readit）
     * @throws
     */
    public void shareCount(final String id, final String target_type, String share_type) {
        final JSONObject jsonObject = new JSONObject();
        try {
            // Same body as the int overload; concatenation turns a null id or type into the text
            // "null" rather than failing.
            jsonObject.put("target_id", id + "");
            jsonObject.put("target_type", target_type + "");
            jsonObject.put("share_type", share_type + "");
            post(BASE_URL + "share/action", new StringEntity(jsonObject.toString()), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 分享app回调
     *
     * @param target 分享到指定处的类型（weixin，pengyouquan，weibo，qq，qzone，readit）
     * @throws
     */

    public void shareAppCount(String target) {
        get(BASE_URL + "share/apprecommend?to=" + target, new AsyncHttpResponseHandler() {
            // Hits the same share/apprecommend endpoint as shareCount(String), with the same
            // unencoded target and the same discarded response.
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * 获取阅读链接
     *
     * @param id 对应的新闻 id
     * @throws
     */
    public String getReadItUrl(String id) {
        // Builds a URL only and sends nothing; it reads BASE_URL and the account id at call time.
        return BASE_URL + "news/user/" + Preferences.getAccountId() + "/readit/" + id;
    }

    /**
     * 记录阅读次数
     *
     * @param id 对应的新闻 id
     * @throws
     */

    public void countRead(String id) {
        // Fire-and-forget GET: both callbacks are empty, so a failed count is neither retried nor
        // reported.
        String url = BASE_URL + "news/user/" + Preferences.getAccountId() + "/read/" + id;
        get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * 反馈
     *
     * @param content         内容
     * @param contact         联系方式
     * @param responseHandler 回调函数
     * @throws
     */
    public void feedback(String content, String contact, AsyncHttpResponseHandler responseHandler) {
        // content, contact and user name are percent-encoded, while user_id is sent as the raw
        // account id from Preferences.
        JSONObject obj = new JSONObject();
        try {
            obj.put("content", encode(content));
            obj.put("contact", encode(contact));
            obj.put("user_id", Preferences.getAccountId());
            obj.put("user_name", encode(Preferences.getUserName()));
            String url = BASE_URL + "feedback/send";
            post(url, new StringEntity(obj.toString()), responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取动态列表
     *
     * @param responseHandler 回调函数
     * @throws
     */
    public void getMyDynamicList(AsyncHttpResponseHandler responseHandler) {
        // Plain GET; any paging or filtering is left to the server.
        String url = BASE_URL + "message/unreadcommentlist";
        get(url, responseHandler);
    }

    /**
     * 设置评论已读
     *
     * @throws
     */
    public void setMyDynamicConfirm() {
        // Marks comments read with a GET whose response is ignored.
        String url = BASE_URL + "message/confirm";
        get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }
        });

    }

    /**
     * 获取是否还有未读评论
     *
     * @param responseHandler 回调函数
     * @throws
     */
    public void getUnreadComment(AsyncHttpResponseHandler responseHandler) {
        String url = BASE_URL + "message/unreadcomment";
        get(url, responseHandler);
    }

    /**
     * 提取系统消息通知
     *
     * @param page            分页回调管理
     * @param responseHandler 回调函数
     * @throws
     */
    public void getSystemMessageList(Page<SystemMessage> page, AsyncHttpResponseHandler responseHandler) {
        // Uses conversation id 1 in the same path shape as getConversationMsg, and adds orderby 0
        // to the page parameters.
        String url = BASE_URL + "privatemessage/1/messages";
        RequestParams params = page.getParams();
        params.put("orderby", 0);
        get(url, params, responseHandler);
    }

    /**
     * 发送一条系统通知
     *
     * @param responseHandler 回调函数
     * @throws
     */
    public void sendMessage2System(String json, AsyncHttpResponseHandler responseHandler) {
        // The JSON text is sent verbatim, so the caller is responsible for building and encoding
        // it.
        String url = BASE_URL + "privatemessage/1/send";
        StringEntity entity = null;
        try {
            entity = new StringEntity(json);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        post(url, entity, responseHandler);
    }

    /**
     * 获取与指定用户的会话id
     *
     * @param responseHandler 回调函数
     * @throws
     */
    public void getConversationId(String to_user_id, AsyncHttpResponseHandler responseHandler) {
        String url = BASE_URL + "privatemessage/getconversation/" + to_user_id;
        get(url, responseHandler);
    }

    /**
     * 删除对话
     *
     * @param values          删除对话列表
     * @param responseHandler 回调函数
     * @throws
     */
    public void removeConversations(ArrayList<Integer> values, AsyncHttpResponseHandler responseHandler) {
        // Collects the ids into one array, e.g. [3, 7] gives {"conversation_ids":[3,7]}; an empty
        // list sends an empty array.
        String url = BASE_URL + "privatemessage/remove";
        StringEntity entity = null;
        try {
            JSONObject json = new JSONObject();
            JSONArray arr = new JSONArray();
            for (int id : values) {
                arr.put(id);
            }
            json.put("conversation_ids", arr);
            entity = new StringEntity(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        post(url, entity, responseHandler);
    }

    /**
     * 提取指定会话信息
     *
     * @param conversation_id 会话id，系统会话=1
     * @param page            分页回调工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getConversationMsg(int conversation_id, Page<SystemMessage> page, AsyncHttpResponseHandler responseHandler) {
        // Like getSystemMessageList but for any conversation id, also with orderby 0.
        String url = BASE_URL + "privatemessage/" + conversation_id + "/messages";
        RequestParams params = page.getParams();
        params.put("orderby", 0);
        get(url, params, responseHandler);
    }

    /**
     * 会话列表
     *
     * @param page            分页回调管理
     * @param responseHandler 回调函数
     * @throws
     */
    public void getMyConversationsList(Page<Conversation> page, AsyncHttpResponseHandler responseHandler) {
        String url = BASE_URL + "privatemessage/conversations";
        RequestParams params = page.getParams();
        params.put("orderby", 0);
        get(url, params, responseHandler);
    }

    /**
     * 给用户发送一条消息
     *
     * @param conversation_id 用户私信消息id
     * @param responseHandler 回调函数
     * @throws
     */
    public void sendMsg2User(int conversation_id, String json, AsyncHttpResponseHandler responseHandler) {
        // The caller's JSON goes verbatim to privatemessage/{conversation_id}/send.
        String url = BASE_URL + "privatemessage/" + conversation_id + "/send";
        StringEntity entity = null;
        try {
            entity = new StringEntity(json);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        post(url, entity, responseHandler);
    }

    /**
     * 第一次给用户发送一条消息
     *
     * @param user_id         发送目标id
     * @param responseHandler 回调函数
     * @throws
     */
    public void firstSendMsg2User(int user_id, String json, AsyncHttpResponseHandler responseHandler) {
        // Same path shape as sendMsg2User, with a user id in the place of the conversation id.
        String url = BASE_URL + "privatemessage/" + user_id + "/send";
        StringEntity entity = null;
        try {
            entity = new StringEntity(json);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        post(url, entity, responseHandler);
    }

    /**
     * 获取会话消息
     *
     * @param page            分页回调工具类
     * @param user_id         用户会话id
     * @param responseHandler 回调函数
     * @throws
     */
    public void getMsg(Page<SystemMessage> page, int user_id, AsyncHttpResponseHandler responseHandler) {
        // Reads messages by user id through privatemessage/conversations/{user_id}/messages, again
        // with orderby 0.
        String url = BASE_URL + "privatemessage/conversations/" + user_id + "/messages";
        RequestParams params = page.getParams();
        params.put("orderby", 0);
        get(url, params, responseHandler);
    }

    /**
     * 获取周边信息
     *
     * @param page            分页回调管理
     * @param keyword         搜索关键词
     * @param responseHandler 回调函数
     * @throws
     */
    public void getNearbyPoiList(final int page, final String keyword, AsyncHttpResponseHandler responseHandler) {
        //火星坐标系转换成百度坐标系
        Gps gps = PositionUtil.gcj02_To_Bd09(Double.parseDouble(Preferences.getLat()), Double.parseDouble(Preferences.getLon()));
        // gps is the stored lat and lon passed through PositionUtil.gcj02_To_Bd09.
        // Double.parseDouble throws when either preference is not a number, and nothing here
        // catches it.
        RequestParams params = new RequestParams();
        params.put("ak", Preferences.getPOISearchAK());
        params.put("output", "json");
        params.put("query", keyword);
        params.put("page_size", "20");
        // Page size is fixed at 20 and page_num is the caller's page number, sent as a string.
        params.put("page_num", page + "");
        params.put("scope", "1");
        // Latitude comes first here, e.g. "31.2,121.5", the opposite of the lon,lat order used
        // when posting threads.
        params.put("location", gps.getWgLat() + "," + gps.getWgLon());
        // The search URL, key and radius all come from Preferences, not BASE_URL, yet the request
        // still carries every getClient header.
        params.put("radius", Preferences.getPOISearchRadius());

        get(Preferences.getPOISearchUrl(), params, responseHandler);
    }

    /**
     * 上传图片
     *
     * @param key             七牛云存储返还的path
     * @param token           七牛云发送上传图片抛出的标识
     * @param imgfile         待上传的文件
     * @param responseHandler 回调函数
     * @throws
     */
    public void uploadPicture(String key, String token, File imgfile, AsyncHttpResponseHandler responseHandler) throws Exception {
        // key, token and the file are posted as form fields; a File value in RequestParams makes
        // the library send a multipart body.
        RequestParams params = new RequestParams();
        params.put("key", key);
        params.put("token", token);
        params.put("file", imgfile);

        post(UPLOAD_URL, params, responseHandler);
    }

    /**
     * 获取七牛云上传tokens
     *
     * @param
     * @param responseHandler 回调函数
     * @throws
     */
    public void getUploadToken(String pic_name, int type, AsyncHttpResponseHandler responseHandler) {
        // type 0, 1 and 2 map to the three ticket types; any other value omits ticket_type
        // altogether. retry_count is always "1".
        RequestParams params = new RequestParams();
        params.put("std", Constants.STD);
        params.put("pic_name", pic_name);
        params.put("retry_count", "1");
        if (type == 0) {
            params.put("ticket_type", "itemfeedbackimage");//图片反馈
        } else if (type == 1) {
            params.put("ticket_type", "threadpost");//贴子图片
        } else if (type == 2) {
            params.put("ticket_type", "avatar");//头像
        }
        get(BASE_URL + "upload/token", params, responseHandler);
    }

    /**
     * 发贴多张图
     *
     * @param ext             图片后缀名数组
     * @param responseHandler 回调函数
     * @throws
     */
    public void getUploadTokens(String ext, AsyncHttpResponseHandler responseHandler) {
        // pic_names is forwarded as a single string in whatever format the caller built;
        // ticket_type is fixed to threadpost.
        RequestParams params = new RequestParams();
        params.put("std", Constants.STD);
        params.put("pic_names", ext);
        params.put("retry_count", "1");
        params.put("ticket_type", "threadpost");
        get(BASE_URL + "upload/token/morepicture", params, responseHandler);
    }

    /**
     * 获取上传头像token
     *
     * @param ext             图片后缀名
     * @param responseHandler 回调函数
     * @throws
     */
    public void getUploadToken(String ext, AsyncHttpResponseHandler responseHandler) {
        // Same parameter set as the typed overload with ticket_type fixed to avatar, but sent to
        // upload/avatar_token instead of upload/token.
        RequestParams params = new RequestParams();
        params.put("std", Constants.STD);
        params.put("pic_name", ext);
        params.put("retry_count", "1");
        params.put("ticket_type", "avatar");
        get(BASE_URL + "upload/avatar_token", params, responseHandler);
    }

    /**
     * 发表贴子
     *
     * @param topicId         专区Id
     * @param content         贴子内容
     * @param location        地理位置
     * @param poi             poi
     * @param responseHandler 回调函数
     * @throws
     */
    public void postThread(int topicId, String content, String location, Place poi, int ptype, boolean isAnonymous, AsyncHttpResponseHandler responseHandler) {
        // Text-only form: null host and reskey make the full overload send an empty upload_image.
        postThread(topicId, content, location, null, null, poi, ptype, isAnonymous, responseHandler);
    }

    public void postThread(int topicId, String content, String location, String host, String reskey, Place poi, int ptype, boolean isAnonymous, AsyncHttpResponseHandler responseHandler) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("content", encode(content));
            obj.put("location", location);
            // anonymous is a JSON boolean and ptype the caller's number, both passed through
            // unchanged.
            obj.put("anonymous", isAnonymous);
            obj.put("ptype", ptype);
            if (reskey != null && host != null) {
                obj.put("upload_image", "http://" + host + "/" + reskey);
            } else {
                obj.put("upload_image", "");
            }

            // The POI is serialized and stored as a string, so "poi" holds JSON text rather than a
            // nested object; a null POI sends "". poi.getLocation() must be non-null.
            if (poi != null) {
                JSONObject poiObj = new JSONObject();
                JSONObject locObj = new JSONObject();
                locObj.put("lat", poi.getLocation().getWgLat());
                locObj.put("lng", poi.getLocation().getWgLon());
                poiObj.put("name", encode(poi.getName()));
                poiObj.put("location", locObj);
                poiObj.put("address", encode(poi.getAddress()));
                poiObj.put("street_id", poi.getStreet_id());
                poiObj.put("telephone", poi.getTelephone());
                poiObj.put("uid", poi.getUid());
                obj.put("poi", poiObj.toString());
            } else {
                obj.put("poi", "");
            }
            StringEntity entity = new StringEntity(obj.toString());
            // A positive topicId posts into that forum; 0 or a negative id posts to the general
            // thread endpoint.
            if (topicId > 0) {
                post(BASE_URL + "forum/" + topicId + "/thread/post", entity, responseHandler);
            } else {
                post(BASE_URL + "thread/post", entity, responseHandler);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发表贴子（可以传多张图）
     *
     * @param topicId         专区Id
     * @param content         贴子内容
     * @param responseHandler 回调函数
     * @throws
     */
    public void postImagesThread(int topicId, String userId, String content, ArrayList<QiNiuResult> imgs, Place poi, boolean isAnonymous, boolean isBoard, AsyncHttpResponseHandler responseHandler) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("content", encode(content));
            // Location is built as lon,lat from the stored strings, e.g. lat 31.2 and lon 121.5
            // give "121.5,31.2"; a non-numeric value throws and is caught below.
            double lat = Double.parseDouble(Preferences.getLat());
            double lon = Double.parseDouble(Preferences.getLon());
            obj.put("location", lon + "," + lat);
            obj.put("anonymous", isAnonymous);
            obj.put("ptype", 1);
            obj.put("upload_image", "");
            JSONArray arr = new JSONArray();
            for (QiNiuResult result : imgs) {
                arr.put("http://" + result.getHost() + "/" + result.getResourcekey());
            }
            obj.put("upload_images", arr);
            if (poi != null) {
                JSONObject poiObj = new JSONObject();
                JSONObject locObj = new JSONObject();
                locObj.put("lat", poi.getLocation().getWgLat());
                locObj.put("lng", poi.getLocation().getWgLon());
                poiObj.put("name", encode(poi.getName()));
                poiObj.put("location", locObj);
                poiObj.put("address", encode(poi.getAddress()));
                poiObj.put("street_id", poi.getStreet_id());
                poiObj.put("telephone", poi.getTelephone());
                poiObj.put("uid", poi.getUid());
                obj.put("poi", poiObj.toString());
            } else {
                obj.put("poi", "");
            }
            StringEntity entity = new StringEntity(obj.toString());
            // isBoard takes precedence, so a board post ignores topicId even when it is positive.
            if (isBoard) {
                post(BASE_URL + "user_message_board/" + userId + "/thread/post", entity, responseHandler);
            } else if (topicId > 0) {
                post(BASE_URL + "forum/" + topicId + "/thread/post", entity, responseHandler);
            } else {
                post(BASE_URL + "thread/post", entity, responseHandler);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发表留言板贴子
     *
     * @param userId          指定用户id
     * @param content         贴子内容
     * @param location        地理位置
     * @param poi             poi
     * @param responseHandler 回调函数
     * @throws
     */
    public void postBoard(String userId, String content, String location, Place poi, int ptype, AsyncHttpResponseHandler responseHandler) {
        // Text-only form: null host and reskey produce an empty upload_image.
        postBoard(userId, content, location, null, null, poi, ptype, responseHandler);
    }

    /**
     * Same body as postThread minus the anonymous flag, always sent to the given user's message
     * board.
     */
    public void postBoard(String userId, String content, String location, String host, String reskey, Place poi, int ptype, AsyncHttpResponseHandler responseHandler) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("content", encode(content));
            obj.put("location", location);
            obj.put("ptype", ptype);
            if (reskey != null && host != null) {
                obj.put("upload_image", "http://" + host + "/" + reskey);
            } else {
                obj.put("upload_image", "");
            }
            if (poi != null) {
                JSONObject poiObj = new JSONObject();
                JSONObject locObj = new JSONObject();
                locObj.put("lat", poi.getLocation().getWgLat());
                locObj.put("lng", poi.getLocation().getWgLon());
                poiObj.put("name", encode(poi.getName()));
                poiObj.put("location", locObj);
                poiObj.put("address", encode(poi.getAddress()));
                poiObj.put("street_id", poi.getStreet_id());
                poiObj.put("telephone", poi.getTelephone());
                poiObj.put("uid", poi.getUid());
                obj.put("poi", poiObj.toString());
            } else {
                obj.put("poi", "");
            }
            StringEntity entity = new StringEntity(obj.toString());
            post(BASE_URL + "user_message_board/" + userId + "/thread/post", entity, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取会玩用户信息
     *
     * @param location        经纬度
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getAsideUser(String location, Page<AsideUser> page, AsyncHttpResponseHandler responseHandler) {
        // Adds the caller's location string to the paging parameters.
        RequestParams params = page.getParams();
        params.put("location", location);
        get(BASE_URL + "nearbyuser/normallist", params, responseHandler);
    }

    /**
     * 获取小游戏元素
     *
     * @param
     * @param responseHandler 回调函数
     * @throws
     */
    public void getTinyGame(int id, AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "tiny_game/homepage/" + id, responseHandler);
    }

    /**
     * 小游戏发贴
     *
     * @param game            小游戏元素
     * @param responseHandler 回调函数
     * @throws
     */
    public void postTinyGameThread(TinyGame game, AsyncHttpResponseHandler responseHandler) {
        try {
            // Location is lon,lat parsed from Preferences; parsing failures end in the catch
            // below. upload_images is sent as an empty string here, not an array, and the game id
            // appears in both the body and the path.
            double lat = Double.parseDouble(Preferences.getLat());
            double lon = Double.parseDouble(Preferences.getLon());
            JSONObject obj = new JSONObject();
            obj.put("content", encode(game.getContent()));
            obj.put("location", lon + "," + lat);
            obj.put("anonymous", false);
            obj.put("ptype", 1);
            obj.put("upload_image", game.getContentImgUrl());
            obj.put("upload_images", "");
            obj.put("poi", "");
            obj.put("game_item_id", game.getId());
            StringEntity entity = new StringEntity(obj.toString());
            post(BASE_URL + "thread/tiny_game/" + game.getId() + "/post", entity, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 小游戏分享贴子
     *
     * @param gameId          小游戏id
     * @param gameItemId      小游戏参与id
     * @param threadId        分享贴子id
     * @throws
     */
    public void doShareTinyGame(int gameId, int gameItemId, int threadId) {
        // Records a share of a game item's thread; the response is ignored.
        try {
            JSONObject obj = new JSONObject();
            obj.put("tiny_game_id", gameId);
            obj.put("tiny_game_item_id", gameItemId);
            obj.put("thread_id", threadId);
            StringEntity entity = new StringEntity(obj.toString());
            post(BASE_URL + "tiny_game/share", entity, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用户标签
     */
    /**
     * 获取指定用户标签
     *
     * @param id              用户id
     * @param page            分页回调工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getMyTags(String id, Page<Tag> page, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = page.getParams();
        // Any "st" entry in the page parameters is removed before the request.
        params.remove("st");
        get(BASE_URL + "user_tag/" + id + "/my", params, responseHandler);
    }

    /**
     * 获取用户全部标签
     *
     * @param id              用户id
     * @param page            分页回调工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getMyAllTags(String id, Page<Tag> page, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = page.getParams();
        // Drops "st" just as getMyTags does, but requests the all list.
        params.remove("st");
        get(BASE_URL + "user_tag/" + id + "/all", params, responseHandler);
    }

    /**
     * 获取混合标签
     *
     * @param id              用户id
     * @param responseHandler 回调函数
     * @throws
     */
    public void getMixedTags(String id, AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "user_tag/" + id + "/mixed", responseHandler);
    }

    /**
     * 添加或去掉标签
     *
     * @param id              用户id
     * @param responseHandler 回调函数
     * @throws
     */
    public void addOrRemoveTag(String id, Tag tag, AsyncHttpResponseHandler responseHandler) {
        // Toggles on the tag's current state: an attached tag is unattached, anything else is
        // attached.
        if (tag.isAttachMe()) {
            get(BASE_URL + "user_tag/" + id + "/unattach/" + tag.getId(), responseHandler);
        } else {
            get(BASE_URL + "user_tag/" + id + "/attach/" + tag.getId(), responseHandler);
        }
    }

    /**
     * 创建用户标签
     *
     * @param id              用户id
     * @param word            签名标签
     * @param responseHandler 回调函数
     * @throws
     */
    public void createTag(String id, String word, AsyncHttpResponseHandler responseHandler) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("user_id", id);
            // word is percent-encoded and icon is always sent empty.
            obj.put("word", encode(word));
            obj.put("icon", "");
            StringEntity entity = new StringEntity(obj.toString());
            post(BASE_URL + "user_tag/create", entity, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 消息首页滚动大图
     */
    public void getHomePageAd(AsyncHttpResponseHandler responseHandler) {
        // Fixed banner path; no paging or location is sent.
        String url = BASE_URL + "ad/banner/1";
        get(url, responseHandler);
    }

    /**
     * 获取用户权限
     *
     * @param responseHandler 回调函数
     * @throws
     */
    public void getUserPrivilege(AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "user_info/my_privilege", responseHandler);
    }

    /**
     * 话题专区删除
     *
     * @param id              贴子id
     * @param responseHandler 回调函数
     * @throws
     */
    public void deleteThreadFromTopic(int categoryId, int id, AsyncHttpResponseHandler responseHandler) {
        // Body-less POST, so when offline it is dropped with no toast and no callback.
        post(BASE_URL + "forum/" + categoryId + "/thread/" + id + "/remove_by_owner", responseHandler);
    }

    /**
     * 话题
     */
    public void createTopic(int type, int isOpen, boolean forceAnonymous, boolean forceImage, int participantType, Topic topic, AsyncHttpResponseHandler responseHandler) throws Exception {
        // Throws to the caller like register. Title and note are percent-encoded, and location is
        // built as lon,lat by joining the raw preference strings, without parsing them.
        JSONObject obj = new JSONObject();
        obj.put("title", encode(topic.getTitle()));
        obj.put("note", encode(topic.getContent()));
        obj.put("type", type);
        obj.put("is_open", isOpen);
        obj.put("force_anonymous", forceAnonymous);
        obj.put("force_image", forceImage);
        obj.put("participant_type", participantType);
        obj.put("location", Preferences.getLon() + "," + Preferences.getLat());
        StringEntity entity = new StringEntity(obj.toString());
        post(BASE_URL + "forum/create", entity, responseHandler);
    }

    /**
     * 获取话题信息
     *
     * @param id              话题专区ID
     * @param responseHandler 回调函数
     * @throws
     */
    public void getTopicInfo(int id, AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "forum/" + id + "/info", responseHandler);
    }

    /**
     * 获取话题顶部列表
     *
     * @param responseHandler 回调函数
     * @throws
     */
    public void getTopicTopList(AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "forum/toplist", responseHandler);
    }

    /**
     * 获取话题列表
     *
     * @param type            0全部话题列表，1我的关注话题列表，2主编推荐列表
     * @param sort            排序，0按最新排序，1按热度排序
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getTopicListByType(int type, int sort, Page<Topic> page, AsyncHttpResponseHandler responseHandler) {
        // sort is sent only for the all list, i.e. any type other than 1 and 2; the follow and
        // recommend lists ignore it.
        RequestParams params = page.getParams();
        if (type == 1) {
            get(BASE_URL + "forum/topiclist/follow", params, responseHandler);
        } else if (type == 2) {
            get(BASE_URL + "forum/topiclist/recommend", params, responseHandler);
        } else {
            params.put("sort", sort);
            get(BASE_URL + "forum/topiclist/all", params, responseHandler);
        }
    }

    /**
     * Fetches the mixed topic list with no paging.
     */
    public void getIndexTopicList(AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "forum/topiclist/mixed", responseHandler);
    }

    /**
     * 获取话题列表
     *
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getTopicList(Page<Topic> page, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = page.getParams();
        get(BASE_URL + "forum/topiclist", params, responseHandler);
    }

    /**
     * 获取话题搜索列表
     *
     * @param id              关键词
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getTopicListByKey(String id, Page<Topic> page, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = page.getParams();
        // The keyword is not passed through encode; RequestParams encodes query values itself.
        params.put("keyword", id);
        get(BASE_URL + "forum/topiclist/search", params, responseHandler);
    }

    /**
     * 获取我的创建的话题列表
     *
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getMyCreateTopicList(Page<Topic> page, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = page.getParams();
        get(BASE_URL + "forum/my/list", params, responseHandler);
    }

    /**
     * 获取话题贴子流
     *
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getTopicThreadList(Page<Thread> page, int id, int sort, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = page.getParams();
        // The caller's sort is sent as a string.
        params.put("sort", sort + "");//0=按热度，1=按时间
        get(BASE_URL + "forum/" + id + "/threadlist", params, responseHandler);
    }

    /**
     * 获取指定话题贴子流
     *
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getTopicThreadList(Page<Thread> page, int id, boolean isHot, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = page.getParams();
        if (isHot) {
            get(BASE_URL + "forum/" + id + "/threadlist/hot", params, responseHandler);
        } else {
            // The non-hot branch always sends sort "1"; the hot list uses its own path with no
            // sort.
            params.put("sort", "1");
            get(BASE_URL + "forum/" + id + "/threadlist", params, responseHandler);
        }
    }

    /**
     * 时间流
     */

    /**
     * 获取最新时间流列表
     *
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getLocalThreadList(Page<Thread> page, AsyncHttpResponseHandler responseHandler) {
        // Same path that getLocalOrAllList uses for type 0.
        RequestParams params = page.getParams();
        get(BASE_URL + "timeline/latest/local", params, responseHandler);
    }

    /**
     * 获取时间流列表
     *
     * @param page            分页工具类
     * @param when            动态出现（1小时 4小时 12小时 24小时）
     * @param responseHandler 回调函数
     * @throws
     */
    public void getThreadList(String when, Page<Thread> page, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = page.getParams();
        // getTipDistanceType must return non-null, and its "0" value is sent as an empty distance.
        String value = Preferences.getTipDistanceType();
        if (value.equals("0")) {
            value = "";
        }
        params.put("distance", value);// the max distance
        // when is passed through unchanged.
        params.put("when", when);
        get(BASE_URL + "nearby", params, responseHandler);
    }

    /**
     * 获取最新时间流列表
     *
     * @param type            本地 or 全球
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getThreadList(int type, Page<Thread> page, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = page.getParams();
        // Same distance rule as the other overload: "0" becomes an empty string.
        String value = Preferences.getTipDistanceType();
        if (value.equals("0")) {
            value = "";
        }
        params.put("distance", value);// the max distance
        // Type 0 asks timeline/new; any other type uses nearby with an empty when.
        if (type == 0) {
            get(BASE_URL + "timeline/new", params, responseHandler);
        } else {
            params.put("when", "");
            get(BASE_URL + "nearby", params, responseHandler);
        }
    }

    /**
     * 获取最新时间流列表
     *
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getHomePageThreadList(Page<Thread> page, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = page.getParams();
        get(BASE_URL + "timeline/homepage", params, responseHandler);
    }


    /**
     * 获取最新时间流列表
     *
     * @param page            分页工具类
     * @param type            0表示本地，1表示全国（国际）
     * @param responseHandler 回调函数
     * @throws
     */
    public void getLocalOrAllList(int type, Page<Thread> page, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = page.getParams();
        // Type 0 is local, and any other value falls through to all.
        if (type == 0) {
            get(BASE_URL + "timeline/latest/local", params, responseHandler);
        } else {
            get(BASE_URL + "timeline/latest/all", params, responseHandler);
        }
    }

    /**
     * 获取最新时间流列表
     *
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getNewThreadList(Page<Thread> page, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = page.getParams();
        get(BASE_URL + "timeline/latest", params, responseHandler);
    }

    /**
     * 获取热门时间流列表
     *
     * @param type            判断全部还是本地
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getHotThreadList(int type, Page<Thread> page, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = page.getParams();
        // Type 0 reads the city list, and any other value the country list.
        if (type == 0) {
            get(BASE_URL + "timeline/hot/city", params, responseHandler);
        } else {
            get(BASE_URL + "timeline/hot/country", params, responseHandler);
        }
    }

    /**
     * 获取指定poi点信息列表
     *
     * @param uid             poi id
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getPOINewThreadList(String uid, Page<Thread> page, AsyncHttpResponseHandler responseHandler) {
        // The POI uid goes into the path with no encoding.
        RequestParams params = page.getParams();
        get(BASE_URL + "timeline/poi/" + uid + "/new", params, responseHandler);
    }

    /**
     * 获取指定POI信息
     *
     * @param uid             poi id
     * @param responseHandler 回调函数
     * @throws
     */
    public void getPOIInfo(String uid, AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "place/" + uid + "/info", responseHandler);
    }

    /**
     * 获取指定POI贴子信息
     *
     * @param uid             poi id
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getPOIHotThreadList(String uid, Page<Thread> page, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = page.getParams();
        get(BASE_URL + "timeline/poi/" + uid + "/hot", params, responseHandler);
    }

    /**
     * 获取poi地点
     *
     * @param location        经纬度
     * @param responseHandler 回调函数
     * @throws
     */
    public void getPOIAround(String location, AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "place/around/" + location, responseHandler);
    }

    /**
     * 获取个人信息
     */

    /**
     * 获取个人时间流或者留言板
     *
     * @param index           0为时间流，1为留言板
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getMyTimelineOrMsgBord(int index, Page<Thread> page, AsyncHttpResponseHandler responseHandler) {
        // Only 0 selects the timeline; any other index loads the message board.
        if (index == 0) {
            getMyThreadList(page, responseHandler);
        } else {
            getMyMsgBord(page, responseHandler);
        }
    }

    /**
     * 获取个人贴子（时间流）
     *
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getMyThreadList(Page<Thread> page, AsyncHttpResponseHandler responseHandler) {
        // Own threads through timeline/my with the page parameters.
        RequestParams params = page.getParams();
        get(BASE_URL + "timeline/my", params, responseHandler);
    }

    /**
     * 获取个人留言板
     *
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getMyMsgBord(Page<Thread> page, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = page.getParams();
        get(BASE_URL + "user_message_board/threadlist", params, responseHandler);
    }

    /**
     * 获取我参与的贴子
     *
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getMyJoinThreadList(Page<Thread> page, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = page.getParams();
        get(BASE_URL + "timeline/my_related", params, responseHandler);
    }

    /**
     * 获取自己信息
     *
     * @param responseHandler 回调函数
     * @throws
     */
    public void getMeInfo(AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "user_info/me", responseHandler);
    }

    /**
     * 获取指定用户信息
     *
     * @param userId          用户id
     * @param responseHandler 回调函数
     * @throws
     */
    public void getUserInfo(String userId, AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "user_info/" + userId, responseHandler);
    }

    /**
     * 获取指定用户时间流或留言板
     *
     * @param index           0时间流列表 1留言板列表
     * @param userId          用户id
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getUserTimelimeOrMessageBoardList(int index, String userId, Page<Thread> page, AsyncHttpResponseHandler responseHandler) {
        // Only 0 and 1 send anything; any other index makes no request and the handler never runs.
        if (index == 0) {
            getUserThreadList(userId, page, responseHandler);
        } else if (index == 1) {
            getUserMessageBoardList(userId, page, responseHandler);
        }
    }

    /**
     * 获取指定用户贴子列表（时间流）
     *
     * @param userId          用户id
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getUserThreadList(String userId, Page<Thread> page, AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "timeline/user/" + userId, page.getParams(), responseHandler);
    }

    /**
     * 获取指定用户留言板
     *
     * @param userId          用户id
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getUserMessageBoardList(String userId, Page<Thread> page, AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "user_message_board/" + userId + "/threadlist", page.getParams(), responseHandler);
    }

    /**
     * thread操作
     */

    /**
     * 获取贴子评论列表
     *
     * @param threadId        贴子id
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getThreadComments(int threadId, Page<Comment> page, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = page.getParams();
        // Adds sid 0 to the page parameters.
        params.put("sid", 0);
        get(BASE_URL + "thread/" + threadId + "/comments", params, responseHandler);
    }

    /**
     * 回复贴子
     */
    public void postThreadComment(int threadId, String content, String location, AsyncHttpResponseHandler responseHandler) {
        // commentid is always 0 here, while replyThreadComment sends a real comment id to a
        // different path.
        try {
            JSONObject obj = new JSONObject();
            obj.put("content", encode(content));
            obj.put("commentid", 0);
            obj.put("location", location);
            StringEntity entity = new StringEntity(obj.toString());
            post(BASE_URL + "thread/" + threadId + "/postcomment", entity, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 回复评论
     */
    public void replyThreadComment(int threadId, int commentId, String content, String location, AsyncHttpResponseHandler responseHandler) {
        // Same body as postThreadComment but with the target comment id, sent to replycomment.
        try {
            JSONObject obj = new JSONObject();
            obj.put("content", encode(content));
            obj.put("commentid", commentId);
            obj.put("location", location);
            StringEntity entity = new StringEntity(obj.toString());
            post(BASE_URL + "thread/" + threadId + "/replycomment", entity, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 回复评论
     */
    public void replyThreadComment(String url, String content, String location, AsyncHttpResponseHandler responseHandler) {
        // The caller supplies the full URL and the body has no commentid.
        try {
            JSONObject obj = new JSONObject();
            obj.put("content", encode(content));
            obj.put("location", location);
            StringEntity entity = new StringEntity(obj.toString());
            post(url, entity, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取贴子详情
     *
     * @param threadId        贴子id
     * @param responseHandler 回调函数
     * @throws
     */
    public void getThreadInfo(int threadId, AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "thread/" + threadId + "/info", responseHandler);
    }

    /**
     * 删除贴子
     *
     * @param threadId        贴子id
     * @param responseHandler 回调函数
     * @throws
     */
    public void deleteThread(int threadId, AsyncHttpResponseHandler responseHandler) {
        // Body-less POST: no toast and no callback when offline.
        post(BASE_URL + "thread/" + threadId + "/delete", responseHandler);
    }

    /**
     * 删除评论
     *
     * @param threadId        贴子id
     * @param commentId       评论id
     * @param responseHandler 回调函数
     * @throws
     */
    public void deleteComment(int threadId, int commentId, AsyncHttpResponseHandler responseHandler) {
        // The comment is addressed through its thread, e.g. thread 12 and comment 5 give
        // thread/12/comment/5/delete.
        post(BASE_URL + "thread/" + threadId + "/comment/" + commentId + "/delete", responseHandler);
    }

    /**
     * 贴子点赞
     *
     * @param threadId        贴子id
     * @param responseHandler 回调函数
     * @throws
     */
    public void doLikeThread(int threadId, AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "thread/" + threadId + "/like", responseHandler);
    }

    /**
     * 评论点赞
     *
     * @param threadId        贴子id
     * @param responseHandler 回调函数
     * @throws
     */
    public void doLikeComment(int threadId, int commentId, AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "thread/" + threadId + "/comment/" + commentId + "/like", responseHandler);
    }

    /**
     * 贴子反对
     *
     * @param threadId        贴子id
     * @param responseHandler 回调函数
     * @throws
     */
    public void doDislikeThread(int threadId, AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "thread/" + threadId + "/dislike", responseHandler);
    }

    /**
     * geoPing
     */
    public void ping(String location) {
        // Posts straight through the client, skipping post(): no connectivity check, no log, no
        // toast. The extra content-type header lands only on this one-off client.
        try {
            JSONObject obj = new JSONObject();
            obj.put("location", location);
            StringEntity entity = new StringEntity(obj.toString());
            AsyncHttpClient client = getClient();
            client.addHeader("content-type", contentType);
            // Preferences.DEBUG chooses the geo host, independently of the BASE_URL test-mode
            // switch.
            String url = Preferences.DEBUG ? GEO_URL_DEV : GEO_URL;
            client.post(context, url + "location/ping",
                    entity, contentType, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取位置信息
     *
     * @param location        经纬度
     * @param responseHandler 回调函数
     * @throws
     */
    public void where(String location, AsyncHttpResponseHandler responseHandler) {
        // Unlike ping, this goes through post() to BASE_URL with the caller's handler.
        try {
            JSONObject obj = new JSONObject();
            obj.put("location", location);
            StringEntity entity = new StringEntity(obj.toString());
            post(BASE_URL + "location/where", entity, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否可以发帖
     *
     * @param isComment       是否为评论
     * @param responseHandler 回调函数
     * @throws
     */
    public void isSpeak(boolean isComment, AsyncHttpResponseHandler responseHandler) {
        // Picks the comment or thread permission check; both are plain GETs.
        if (isComment) {
            get(BASE_URL + "account/authority/comment", responseHandler);

        } else {
            get(BASE_URL + "account/authority/thread", responseHandler);
        }
    }

    /**
     * 圈子
     */
    /**
     * 获取圈子
     *
     * @param responseHandler 回调函数
     * @throws
     */
    public void getPlaceInterestList(AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "place_interest/list", responseHandler);
    }

    /**
     * 获取指定圈子信息
     *
     * @param id              圈子id
     * @param responseHandler 回调函数
     * @throws
     */
    public void getPlaceInterestInfo(int id, AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "place_interest/" + id + "/info", responseHandler);
    }

    /**
     * 获取指定圈子最新时间流
     *
     * @param id              圈子id
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getPlaceInterestNewTimeline(int id, Page<Thread> page, AsyncHttpResponseHandler responseHandler) {
        // Paging for the newest timeline of one place-interest circle.
        RequestParams params = page.getParams();
        get(BASE_URL + "place_interest/" + id + "/timeline/new", params, responseHandler);
    }

    /**
     * 获取指定圈子最热时间流
     *
     * @param id              圈子id
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getPlaceInterestHotTimeline(int id, Page<Thread> page, AsyncHttpResponseHandler responseHandler) {
        // Same as the new timeline but on the hot path.
        RequestParams params = page.getParams();
        get(BASE_URL + "place_interest/" + id + "/timeline/hot", params, responseHandler);
    }

    /**
     * 获取圈子时间流
     *
     * @param type            根据type（0=最新，1=最热）筛选
     * @param id              圈子id
     * @param page            分页工具类
     * @param responseHandler 回调函数
     * @throws
     */
    public void getPlaceInterestTimeline(int type, int id, Page<Thread> page, AsyncHttpResponseHandler responseHandler) {
        // Type 0 picks the new timeline; any other value picks hot.
        RequestParams params = page.getParams();
        if (type == 0) {
            get(BASE_URL + "place_interest/" + id + "/timeline/new", params, responseHandler);
        } else {
            get(BASE_URL + "place_interest/" + id + "/timeline/hot", params, responseHandler);
        }
    }

    /**
     * 大V页面
     */

    /**
     * 获取大V用户信息
     *
     * @param page
     * @param responseHandler
     */
    public void getHotUserList(Page<HotUser> page, AsyncHttpResponseHandler responseHandler) {
        // Paged GET over the hot user list.
        RequestParams params = page.getParams();
        get(BASE_URL + "hot_user/list", params, responseHandler);
    }

    /**
     * 获取大V用户信息
     *
     * @param id              用户id
     * @param responseHandler 回调函数
     * @throws
     */
    public void getUserInfo(int id, AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "hot_user/" + id + "/info", responseHandler);
    }

    /**
     * 走心贴列表
     *
     * @param page
     * @param responseHandler
     */
    public void getHotCommentList(Page<Dynamic> page, AsyncHttpResponseHandler responseHandler) {
        // Paged GET with Dynamic items, using the same paging mechanism as the thread lists.
        RequestParams params = page.getParams();
        get(BASE_URL + "hot_comment/list", params, responseHandler);
    }

    /**
     * Paged timeline built from the users in the favorite list.
     */
    public void getMyUserFavoriteTimeline(Page<Thread> page, AsyncHttpResponseHandler responseHandler) {
        RequestParams params = page.getParams();
        get(BASE_URL + "timeline/my_favorite_users", params, responseHandler);
    }

    public void getUserFavoriteAvatarList(AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "user_favorite/default_avatar_list", responseHandler);
    }

    public void getUserFavoriteList(AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "user_favorite/list", responseHandler);
    }

    /**
     * userId and avatar are sent raw in JSON, with no encode call.
     */
    public void addUserFavorite(String userId, String userAvatar, AsyncHttpResponseHandler responseHandler) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("target_user_id", userId);
            obj.put("target_user_avatar", userAvatar);
            StringEntity entity = new StringEntity(obj.toString());
            post(BASE_URL + "user_favorite/add", entity, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the target id is sent for removal.
     */
    public void removeUserFavorite(String userId, AsyncHttpResponseHandler responseHandler) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("target_user_id", userId);
            StringEntity entity = new StringEntity(obj.toString());
            post(BASE_URL + "user_favorite/remove", entity, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same body as addUserFavorite, sent to the update path.
     */
    public void updateUserFavorite(String userId, String userAvatar, AsyncHttpResponseHandler responseHandler) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("target_user_id", userId);
            obj.put("target_user_avatar", userAvatar);
            StringEntity entity = new StringEntity(obj.toString());
            post(BASE_URL + "user_favorite/update", entity, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request as getUserInfo(String). getUserInfo(int) instead hits hot_user/{id}/info, so
     * the static type of the argument decides the endpoint.
     */
    public void getUserFavoriteInfo(String id, AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "user_info/" + id, responseHandler);
    }

    /**
     * Follow and unfollow are both sent as GETs.
     */
    public void followTopic(int id, AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "forum/" + id + "/follow", responseHandler);
    }

    public void unFollowTopic(int id, AsyncHttpResponseHandler responseHandler) {
        get(BASE_URL + "forum/" + id + "/unfollow", responseHandler);
    }

    /**
     * 更新
     */
    public void checkUpdate(AsyncHttpResponseHandler responseHandler) {
        // Sends the fixed os value as a JSON body and lets the caller's handler read the result.
        try {
            JSONObject obj = new JSONObject();
            obj.put("os", 1);
            StringEntity entity = new StringEntity(obj.toString());
            post(BASE_URL + "release/checkupdate", entity, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built from BASE_URL at call time, so it follows the dev switch.
     */
    public Uri getHelpPage() {
        return Uri.parse(BASE_URL + "page/other/help");
    }

    public Uri getAboutPage() {
        return Uri.parse(BASE_URL + "page/other/about");
    }

    /**
     * Plain GET for the badge config.
     */
    public void checkAppBadge(AsyncHttpResponseHandler responseHandler) {
        String url = BASE_URL + "config/app_badge";
        get(url, responseHandler);
    }

    /**
     * Returns the manifest's CHANNEL meta-data. The starting literal survives only when the
     * package lookup fails or the meta-data bundle is missing and causes a caught
     * NullPointerException; a bundle without CHANNEL gives null.
     */
    private String getSource() {
        String source = "EB999";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            source = ai.metaData.getString("CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return source;
    }

    /**
     * Returns "" for a null or empty version name and on any lookup failure.
     */
    private String getAppVersionName() {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    private int getAppVersionCode() {
        // Falls back to 1 when the package lookup fails.
        int versionCode = 1;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionCode;
    }

    /**
     * encoding to utf-8
     *
     * @param s
     * @return
     */
    public static String encode(String s) {
        // Form-encodes with URLEncoder, then turns the result into percent-encoding. For "a b*~",
        // URLEncoder gives "a+b*%7E" and the replaces yield "a%20b%2A~". A null input gives "".
        try {
            return s == null ? ""
                    : URLEncoder.encode(s, "UTF-8")
                    .replace("+", "%20").replace("*", "%2A")
                    .replace("%7E", "~").replace("#", "%23");
        } catch (Exception e) {
            // A failure is rethrown unchecked, so the many callers need no catch of their own.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * decoding string
     *
     * @param s
     * @return
     */
    public static String decode(String s) {
        try {
            // Reverses encode: "a%20b%2A~" returns to "a b*~". URLDecoder also turns a literal "+"
            // into a space. A null input gives "".
            return s == null ? "" : URLDecoder.decode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private void showNoNetworkToast() {
        long when = System.currentTimeMillis();
        // Shows at most one toast per 10000 ms: a toast at t=0 blocks one at t=5000, but t=10001
        // shows again because 10001 minus 0 exceeds 10000.
        if (when - lastToastTime > 10000) { // Prevent toast showing more than
            // every 10 seconds
            lastToastTime = when;
            Toast.makeText(this.context, this.context.getString(R.string.no_network_error), Toast.LENGTH_LONG).show();
        }
    }
}
