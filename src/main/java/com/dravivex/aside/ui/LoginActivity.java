/*
 * Login screen offering phone verification through SMSSDK's RegisterPage and WeChat authorisation.
 * The phone-login and phone-register buttons both pass the verified zone and number to
 * registerUser, which calls loginPhoneNumber. On a parsed reply it marks the user logged in
 * through Preferences, may open UserInfoSettingActivity, broadcasts "NEW_ASIDE_MESSAGE", starts
 * getUserConfig and finishes. getUserConfig copies the push notification type and the preferred
 * notification area from the server config into Preferences. The WeChat button sends an auth
 * request and finishes at once without waiting for the answer.
 */
package com.dravivex.aside.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import cn.smssdk.SMSSDK;

import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Account;
import com.dravivex.aside.entity.GlobalSwitch;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.UserInfo;
import com.dravivex.util.ExitApplication;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mob.sms.ui.PhoneData;
import com.mob.sms.ui.RegisterPage;
import com.mob.sms.ui.SmsVerifyListener;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

    /**
     * Key and secret passed to SMSSDK.initSDK in onCreate.
     */
    private static String APPKEY = "YOUR_SMSSDK_APP_KEY";
    private static String APPSECRET = "YOUR_SMSSDK_APP_SECRET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.login));
        ExitApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_login);
        // The SDK is initialised in onCreate, before any button can open a RegisterPage.
        SMSSDK.initSDK(this, APPKEY, APPSECRET);
        findViewById(R.id.btn_phone_register).setOnClickListener(this);
        findViewById(R.id.btn_phone_login).setOnClickListener(this);
        findViewById(R.id.btn_wechat_login).setOnClickListener(this);
        // When the global switch disables mobile registration, both phone buttons are hidden,
        // leaving only WeChat login.
        boolean useRegisterMobile=GlobalSwitch.getGlobalSwitch(this).isUseRegisterMobile();
        if(!useRegisterMobile){
            findViewById(R.id.btn_phone_register).setVisibility(View.GONE);
            findViewById(R.id.btn_phone_login).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            default:
                r = super.onOptionsItemSelected(item);
                break;
        }
        return r;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_phone_login:
                // Login and register build the same RegisterPage and differ only in its title;
                // both completions call registerUser with the zone and phone.
                RegisterPage loginPage = new RegisterPage();
                loginPage.setTitle(getString(R.string.smssdk_login));
                loginPage
                        .setSmsVerifyListener(new SmsVerifyListener() {
                            @Override
                            public void onFailed(int result, String phone) {
                            }

                            @Override
                            public void onComplete(PhoneData phoneData) {
                                // registerUser takes the country first, but loginPhoneNumber
                                // receives the phone first.
                                registerUser(phoneData.getZone(),
                                        phoneData.getPhone());
                            }
                        });
                loginPage.show(this);
                break;
            case R.id.btn_phone_register:
                RegisterPage registerPage = new RegisterPage();
                registerPage.setTitle(getString(R.string.smssdk_regist));
                registerPage
                        .setSmsVerifyListener(new SmsVerifyListener() {
                            @Override
                            public void onFailed(int result, String phone) {

                            }

                            @Override
                            public void onComplete(PhoneData phoneData) {
                                registerUser(phoneData.getZone(),
                                        phoneData.getPhone());
                            }
                        });
                registerPage.show(this);
                break;
            case R.id.btn_wechat_login:
                IWXAPI mWxapi = WXAPIFactory.createWXAPI(this,
                        "YOUR_WECHAT_APP_ID", true);
                // Both checks must pass: a missing WeChat app or one without API support shows a
                // long toast and sends nothing.
                if (!mWxapi.isWXAppInstalled() || !mWxapi.isWXAppSupportAPI()) {
                    Toast.makeText(this, "未安装微信或微信版本过低.",
                            Toast.LENGTH_LONG).show();
                } else {
                    // The app is registered with WeChat before the request is sent.
                    mWxapi.registerApp("YOUR_WECHAT_APP_ID");
                    final SendAuth.Req req = new SendAuth.Req();
                    // This scope asks for user-info access. The state string is returned with the
                    // auth response so it can be matched to this request.
                    req.scope = "snsapi_userinfo";
                    req.state = "dravivex_aside_login";
                    mWxapi.sendReq(req);
                    // The screen closes right after sending, so this activity never sees the
                    // WeChat reply.
                    this.finish();
                }
                break;
        }
    }

    /**
     * Settings are written only when the reply's result flag is set and "config" is present and
     * not null; otherwise the stored values stay as they were.
     */
    private void getUserConfig() {
        HttpRequestHelper.getInstance(this).getUserConfig(
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        try {
                            Message msg = new Message(new JSONObject(new String(
                                    responseBody)));
                            if (msg.isResult()) {
                                JSONObject data = msg.getData();
                                if (!data.isNull("config")) {
                                    JSONObject configJson = data
                                            .getJSONObject("config");
                                    // If "user_push_config" is missing, getJSONObject throws, and
                                    // the catch leaves both preferences unwritten. If only
                                    // "user_location_push_config" is missing, the notification
                                    // type is stored and the area is not.
                                    int push_notification_type = configJson
                                            .getJSONObject("user_push_config")
                                            .getInt("push_notification_type");
                                    Preferences
                                            .setSilenceModeCheckId(push_notification_type);
                                    String area = configJson
                                            .getJSONObject("user_location_push_config")
                                            .getString(
                                                    "prefer_notification_area");
                                    Preferences.setTipDistanceType(area);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // A failed config request is ignored, and the previously stored preferences
                    // remain.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {

                    }
                });
    }

    private void registerUser(String country, String phone) {
        HttpRequestHelper.getInstance(this).loginPhoneNumber(phone, country,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        try {
                            String data = new String(responseBody);
                            // The Account is not kept; only its construction from the reply runs,
                            // and a JSONException here stops everything below.
                            new Account(new JSONObject(data));
                            // The avatar and name are read from Preferences and passed to
                            // UserInfoSettingActivity only when isFirstBind() is true.
                            UserInfo userinfo = new UserInfo();
                            userinfo.setUserAvatar(Preferences.getUserAvatar());
                            userinfo.setUserName(Preferences.getUserName());
                            // The login flag and type are set only after the reply parsed, so a
                            // JSONException leaves the user logged out on this screen.
                            Preferences.setLogin(true);
                            Preferences.setLoginType(Preferences.LOGIN_TYPE_PHONE);
                            if (Preferences.isFirstBind()) {
                                Intent intent = new Intent(LoginActivity.this,
                                        UserInfoSettingActivity.class);
                                intent.putExtra("user_info", userinfo);
                                startActivity(intent);
                            }
                            sendBroadcast(new Intent("NEW_ASIDE_MESSAGE"));
                            // The config request starts before finishing; its handler writes only
                            // to Preferences, not to this activity's views.
                            getUserConfig();
                            LoginActivity.this.finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // A failed login request is ignored: the screen stays open with no message.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {

                    }
                });
    }
}
