/*
 * Launch screen that signs the device in with the server in the background while a fixed 3-second
 * timer decides where to go next. With no usable stored key it registers, stores the returned key
 * and then logs in; with a key it logs in directly. The login reply decides whether to download
 * and cache the app config, and then sends a location ping. A 401 or 410 reply sets the key to
 * "none", which sends initUserData back to registration.
 */
package com.dravivex.aside.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Account;
import com.dravivex.aside.entity.GlobalSwitch;
import com.dravivex.aside.entity.Limit;
import com.dravivex.aside.entity.Menu;
import com.dravivex.aside.entity.ShareConfig;
import com.dravivex.aside.entity.ShareConfigWraper;
import com.dravivex.util.Connectivity;
import com.dravivex.util.Utility;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页
 */
public class SplashActivity extends Activity {

    /**
     * This activity itself; used as the Context for requests and storage, and to finish the
     * splash.
     */
    private SplashActivity context;

    /**
     * Attempt counters start at 1. A 401 or 410 reply (and, for login, a reply that is not JSON)
     * retries only while the counter is below 3, so there are at most two retries each.
     */
    private int regCount = 1;
    private int loginCount = 1;

    /**
     * Runs once, 3 seconds after onCreate, whatever state the network calls are in; not at all
     * when the splash was left before then (onDestroy removes it). A first use goes to the guide.
     * Version 2.3.0 with the update tip flag set goes to the update guide. Everything else goes to
     * the main screen.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only on first use is the user config request sent. Its reply arrives after this
            // activity has finished, and its handler writes only to Preferences.
            if (Preferences.isFirstUse()) {
                // 新用户
                Preferences.setShowUpdateTip();
                getUserConfig();
                startActivity(new Intent(context, GuideActivity.class));
                overridePendingTransition(R.anim.alpha_activity_in,
                        R.anim.alpha_activity_out);
                context.finish();
            } else if (Utility.getAppVersionName(context).equals("2.3.0")
                    && Preferences.isShowUpdateTip()) {
                // 老用户更新版本
                startActivity(new Intent(context, GuideUpdateActivity.class));
                overridePendingTransition(R.anim.alpha_activity_in,
                        R.anim.alpha_activity_out);
                context.finish();
                Preferences.setShowUpdateTip();
            } else {
                // 老用户直接进入主界面
                startActivity(new Intent(context, MainActivity.class));
                context.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Asks the analytics agent to refresh its online configuration.
        MobclickAgent.updateOnlineConfig(this);

        // The network chain starts before the navigation timer is posted.
        initUserData();

        // Message 0 after 3000 ms; handleMessage ignores msg.what.
        mHandler.sendEmptyMessageDelayed(0, 3000);

    }

    /**
     * A missing or null "plaza_menus" leaves the previously saved list untouched. A malformed
     * element aborts the whole save, and the error is only printed.
     */
    private void saveSquareMenu(JSONObject json) {
        try {
            if (!json.isNull("plaza_menus")) {
                JSONArray arrMenu = json.getJSONArray("plaza_menus");
                ArrayList<Menu> menus = new ArrayList<Menu>();
                for (int i = 0; i < arrMenu.length(); i++) {
                    menus.add(new Menu(arrMenu.getJSONObject(i)));
                }
                Utility.saveObj(menus, "menus", context);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * All three arrays must be present. All three are parsed before any is saved, so one missing
     * or malformed array means none of them is saved.
     */
    private void saveWhenAndDistance(JSONObject json) {
        try {
            JSONArray arrWhen = json.getJSONArray("whens");
            ArrayList<Limit> whens = new ArrayList<Limit>();
            for (int i = 0; i < arrWhen.length(); i++) {
                whens.add(new Limit(arrWhen.getJSONObject(i)));
            }
            JSONArray arrDistance = json.getJSONArray("distances");
            ArrayList<Limit> distances = new ArrayList<Limit>();
            for (int i = 0; i < arrDistance.length(); i++) {
                distances.add(new Limit(arrDistance.getJSONObject(i)));
            }

            JSONArray userDistanceArr = json.getJSONArray("user_distances");
            ArrayList<Limit> userDistances = new ArrayList<Limit>();
            for (int i = 0; i < userDistanceArr.length(); i++) {
                userDistances.add(new Limit(userDistanceArr.getJSONObject(i)));
            }
            Utility.saveObj(whens, "whens", context);
            Utility.saveObj(distances, "distances", context);
            Utility.saveObj(userDistances, "user_distances", context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取用户配置
     */
    private void getUserConfig() {
        HttpRequestHelper.getInstance(context).getUserConfig(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                try {
                    // The silence mode is stored before the area is read. A missing
                    // "user_location_push_config" therefore throws after the silence setting is
                    // already saved. A missing "user_push_config" skips both.
                    com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(new JSONObject(new String(arg2)));
                    if (msg.isResult()) {
                        JSONObject data = msg.getData();
                        if (!data.isNull("config")) {
                            JSONObject configJson = data.getJSONObject("config");

                            //静默时段开关
                            int push_notification_type = configJson.getJSONObject("user_push_config").getInt("push_notification_type");
                            Preferences.setSilenceModeCheckId(push_notification_type);

                            //提醒半径大小
                            String area = configJson.getJSONObject("user_location_push_config").getString("prefer_notification_area");
                            Preferences.setTipDistanceType(area);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
            }
        });
    }

    /**
     * 获取app配置
     */
    private void getAppConfig() {
        HttpRequestHelper.getInstance(context).getAppConfig(new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JSONObject json;
                try {
                    json = new JSONObject(new String(responseBody));
                    com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(json);
                    if (msg.isResult()) {
                        // The steps run in order inside one try, so an exception escaping any step
                        // skips the ones after it, including setVersionCode. The two save helpers
                        // catch their own JSONException and do not break the chain.
                        try {

                            ShareConfigWraper wraper = ShareConfig
                                    .constructWapperShareConfig(msg.getData());
                            if (wraper != null) {
                                Utility.saveObj(wraper, "share_config", context);
                            }
                            // 保存提醒设置
                            saveWhenAndDistance(msg.getData());
                            // 保存plaza menu
                            saveSquareMenu(msg.getData());
                            // 全局开关
                            new GlobalSwitch(msg.getData(), context);
                            // The login handler compares this stored version code with the running
                            // app's. Until a config download gets this far after an app update,
                            // each login forces a fetch.
                            Preferences.setVersionCode();//保存本地版本
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Login needs a stored key that is non-empty and not "none". The retry paths set the key to
     * "none" to force registration here.
     */
    private void initUserData() {

        if (!"none".equals(Preferences.getKey())
                && !TextUtils.isEmpty(Preferences.getKey())) {
            // login
            userLogin();
        } else {
            // registration
            try {
                HttpRequestHelper.getInstance(context).register(
                        Connectivity.getConnectionMode(context),
                        registerHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Trace: regCount 1, reply 401, so regCount becomes 2 and the device registers again; reply
     * 401, so regCount becomes 3 and it registers again; the third reply stores its keys and logs
     * in whatever its code. A JSON error, or a failed request, ends the chain here with nothing
     * stored.
     */
    private AsyncHttpResponseHandler registerHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
            String data = new String(arg2);
            try {
                Account account = new Account(new JSONObject(data));
                if (("401".equals(account.getMsg().getCode()) || "410"
                        .equals(account.getMsg().getCode())) && regCount < 3) {
                    regCount++;
                    Preferences.setKey("none");
                    initUserData();
                } else {
                    Preferences.setKey(account.getKeys());
                    userLogin();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                              Throwable arg3) {
        }
    };

    /**
     * Any exception while building the request is only printed; navigation still happens on the
     * timer.
     */
    private void userLogin() {
        try {
            HttpRequestHelper.getInstance(context).login(
                    Connectivity.getConnectionMode(context), "", loginHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AsyncHttpResponseHandler loginHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
            String data = new String(arg2);
            try {
                long configVer = Preferences.getConfigVer();
                Account account = new Account(new JSONObject(data));
                // The retry goes through initUserData, which sees the "none" key and registers.
                // That registration counts against regCount, not loginCount.
                if (("401".equals(account.getMsg().getCode()) || "410"
                        .equals(account.getMsg().getCode())) && loginCount < 3) {
                    loginCount++;
                    Preferences.setKey("none");
                    Preferences.setLogin(false);
                    initUserData();
                } else {
                    // 如果是新配置则保存到本地
                    if (Preferences.getVersionCode() != Utility
                            .getAppVersionCode(context)) {
                        configVer = 0;
                    }

                    if (configVer != account.getConfig_ver()) {
                        getAppConfig();
                    }

                    if (Preferences.DEBUG) {
                        System.out.println("===login===ping:"
                                + System.currentTimeMillis());
                    }

                    // The location is sent as one "lon,lat" string built from the stored values.
                    HttpRequestHelper.getInstance(context).ping(
                            Preferences.getLon() + "," + Preferences.getLat());
                }

            } catch (JSONException e) {
                // A reply that is not valid JSON also clears the key and starts again from
                // registration, within the same count as a 401 or 410.
                e.printStackTrace();
                if (loginCount < 3) {
                    loginCount++;
                    Preferences.setKey("none");
                    initUserData();
                }
            }
        }

        @Override
        public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                              Throwable arg3) {
        }
    };

    @Override
    protected void onResume() {
        // Starts the analytics session; onPause ends it.
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Left before the 3 seconds are up: the next screen is not started.
        mHandler.removeMessages(0);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

}
