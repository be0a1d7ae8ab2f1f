/*
 * Static getters and setters over MApplication.mDefaultPref, one key constant each, grouped as
 * account, version, location, first-use tips, posting permission, nearby search, push and tip
 * distance. Every call looks the preferences up again through pref(), so all of them fail until
 * MApplication.onCreate has set that field. Each setter commits at once, and saveLocationInfo
 * writes its three values in one edit. When a key is absent the getters return a fixed default.
 * Several flags default to true, so a new install starts with tips, posting and push switched on.
 */
package com.dravivex.aside.common;

import android.content.SharedPreferences;

import com.dravivex.aside.BuildConfig;
import com.dravivex.aside.MApplication;
import com.dravivex.util.Utility;

/**
 * 本地设置，全部保存在MApplication.mDefaultPref中。keys、account_id、user_name、user_avatar、
 * device_token、config_ver、is_first_bind由Account和UserInfo写入。
 */
public class Preferences {

	/**
	 * Follows the build type: true in debug builds only.
	 */
	public static final boolean DEBUG = BuildConfig.DEBUG;

	/**
	 * The only login type defined here. setLoginType stores whatever int it is given.
	 */
	public static final int LOGIN_TYPE_PHONE = 0;

	private static final String KEY_KEYS = "keys";
	private static final String KEY_ACCOUNT_ID = "account_id";
	private static final String KEY_USER_NAME = "user_name";
	private static final String KEY_USER_AVATAR = "user_avatar";
	private static final String KEY_DEVICE_TOKEN = "device_token";
	private static final String KEY_CONFIG_VER = "config_ver";
	private static final String KEY_FIRST_BIND = "is_first_bind";

	private static final String KEY_LOGIN = "is_login";
	private static final String KEY_LOGIN_TYPE = "login_type";
	private static final String KEY_SIGNATURE = "signature";
	private static final String KEY_VERSION_CODE = "version_code";
	private static final String KEY_TEST_MODE = "test_mode";

	private static final String KEY_LAT = "lat";
	private static final String KEY_LON = "lon";
	private static final String KEY_LOCATION_TIME = "location_time";
	private static final String KEY_LOCAL_OR_ALL = "local_or_all";

	private static final String KEY_FIRST_USE = "is_first_use";
	private static final String KEY_SHOW_UPDATE_TIP = "show_update_tip";
	private static final String KEY_FIRST_INTO_TOPIC_DETAIL = "first_into_topic_detail";

	private static final String KEY_ALOW_THREAD = "alow_thread";
	private static final String KEY_ALOW_COMMENT = "alow_comment";
	private static final String KEY_NOT_ALOW_THREAD_MSG = "not_alow_thread_msg";
	private static final String KEY_NOT_ALOW_COMMENT_MSG = "not_alow_comment_msg";

	private static final String KEY_POI_SEARCH_AK = "poi_search_ak";
	private static final String KEY_POI_SEARCH_URL = "poi_search_url";
	private static final String KEY_POI_SEARCH_KEYWORD = "poi_search_keyword";
	private static final String KEY_POI_SEARCH_RADIUS = "poi_search_radius";

	private static final String KEY_ENABLE_PUSH = "enable_push";
	private static final String KEY_RECEIVE_NEW_MESSAGE_PUSH = "receive_new_message_push";
	private static final String KEY_RECEIVE_COMMENT_PUSH = "receive_comment_push";
	private static final String KEY_OPEN_SOUND = "open_sound";
	private static final String KEY_SILENCE_TIME = "silence_time";
	private static final String KEY_SILENCE_MODE = "silence_mode_check_id";

	private static final String KEY_TIP_DISTANCE = "tip_distance";
	private static final String KEY_TIP_DISTANCE_TYPE = "tip_distance_type";

	/**
	 * Read on every call rather than cached, so it sees the field once MApplication has set it. It
	 * returns null before that.
	 */
	private static SharedPreferences pref() {
		return MApplication.mDefaultPref;
	}

	/**
	 * commit() blocks until the value is written, so a value set here is stored before the call
	 * returns. Its boolean result is not checked.
	 */
	private static void putString(String key, String value) {
		pref().edit().putString(key, value).commit();
	}

	private static void putBoolean(String key, boolean value) {
		pref().edit().putBoolean(key, value).commit();
	}

	private static void putInt(String key, int value) {
		pref().edit().putInt(key, value).commit();
	}

	/* 账号 */

	/** 没有注册过时为"none"，SplashActivity据此先注册 */
	public static String getKey() {
		return pref().getString(KEY_KEYS, "none");
	}

	public static void setKey(String key) {
		putString(KEY_KEYS, key);
	}

	/**
	 * Empty until a login stores it. SystemMessageAdapter compares message senders against this
	 * value.
	 */
	public static String getAccountId() {
		return pref().getString(KEY_ACCOUNT_ID, "");
	}

	public static String getUserName() {
		return pref().getString(KEY_USER_NAME, "");
	}

	public static String getUserAvatar() {
		return pref().getString(KEY_USER_AVATAR, "");
	}

	public static String getDeivceToken() {
		return pref().getString(KEY_DEVICE_TOKEN, "");
	}

	/**
	 * Read with getLong, so the key must have been written as a long or this throws
	 * ClassCastException. 0 means no config has been stored.
	 */
	public static long getConfigVer() {
		return pref().getLong(KEY_CONFIG_VER, 0);
	}

	/**
	 * false when the key has never been written.
	 */
	public static boolean isFirstBind() {
		return pref().getBoolean(KEY_FIRST_BIND, false);
	}

	public static boolean isLogin() {
		return pref().getBoolean(KEY_LOGIN, false);
	}

	public static void setLogin(boolean login) {
		putBoolean(KEY_LOGIN, login);
	}

	public static void setLoginType(int type) {
		putInt(KEY_LOGIN_TYPE, type);
	}

	public static void setSignature(String signature) {
		putString(KEY_SIGNATURE, signature);
	}

	/* 版本 */

	/** 上次下载app配置时的版本号，没有时为0 */
	public static int getVersionCode() {
		return pref().getInt(KEY_VERSION_CODE, 0);
	}

	/**
	 * Takes no argument. It stores the running app's own version code, read through
	 * MApplication.mContext.
	 */
	public static void setVersionCode() {
		putInt(KEY_VERSION_CODE, Utility.getAppVersionCode(MApplication.mContext));
	}

	/**
	 * There is no setter here, so the result is false unless another writer stores the key.
	 */
	public static boolean isTestMode() {
		return pref().getBoolean(KEY_TEST_MODE, false);
	}

	/* 位置 */

	/** 纬度，调用处直接转成double，没有定位时为"0" */
	public static String getLat() {
		return pref().getString(KEY_LAT, "0");
	}

	/** 经度，调用处直接转成double，没有定位时为"0" */
	public static String getLon() {
		return pref().getString(KEY_LON, "0");
	}

	/**
	 * One edit holds all three values, so latitude, longitude and time are committed together in a
	 * single write.
	 */
	public static void saveLocationInfo(String lat, String lon, long time) {
		pref().edit().putString(KEY_LAT, lat).putString(KEY_LON, lon)
				.putLong(KEY_LOCATION_TIME, time).commit();
	}

	/** 1为本地，其他为全部 */
	public static int getLocalOrAll() {
		// The default 0 is not 1, so a fresh install starts on all.
		return pref().getInt(KEY_LOCAL_OR_ALL, 0);
	}

	public static void setLoaclOrAll(int type) {
		putInt(KEY_LOCAL_OR_ALL, type);
	}

	/* 首次使用的提示 */

	public static boolean isFirstUse() {
		return pref().getBoolean(KEY_FIRST_USE, true);
	}

	/**
	 * These first-use setters only ever write false, so a cleared tip flag stays cleared while the
	 * stored data remains.
	 */
	public static void setIsFirstUse() {
		putBoolean(KEY_FIRST_USE, false);
	}

	public static boolean isShowUpdateTip() {
		return pref().getBoolean(KEY_SHOW_UPDATE_TIP, true);
	}

	public static void setShowUpdateTip() {
		putBoolean(KEY_SHOW_UPDATE_TIP, false);
	}

	public static boolean isFirstIntoTopicDetail() {
		return pref().getBoolean(KEY_FIRST_INTO_TOPIC_DETAIL, true);
	}

	public static void setIsFirstIntoTopicDetail() {
		putBoolean(KEY_FIRST_INTO_TOPIC_DETAIL, false);
	}

	/* 发帖、评论权限，true为允许 */

	public static boolean isAlowThread() {
		// true by default, so posting is allowed until setAlowThread stores false.
		return pref().getBoolean(KEY_ALOW_THREAD, true);
	}

	public static void setAlowThread(boolean alow) {
		putBoolean(KEY_ALOW_THREAD, alow);
	}

	public static boolean isAlowComment() {
		return pref().getBoolean(KEY_ALOW_COMMENT, true);
	}

	public static void setAlowComment(boolean alow) {
		putBoolean(KEY_ALOW_COMMENT, alow);
	}

	/**
	 * Text shown when posting is refused. Empty by default.
	 */
	public static String getNotAllThreadMsg() {
		return pref().getString(KEY_NOT_ALOW_THREAD_MSG, "");
	}

	public static void setNotAllThreadMsg(String msg) {
		putString(KEY_NOT_ALOW_THREAD_MSG, msg);
	}

	public static String getNoAlowCommentMsg() {
		return pref().getString(KEY_NOT_ALOW_COMMENT_MSG, "");
	}

	public static void setNoAlowCommentMsg(String msg) {
		putString(KEY_NOT_ALOW_COMMENT_MSG, msg);
	}

	/* 周边搜索，来自登录信息 */

	public static String getPOISearchAK() {
		return pref().getString(KEY_POI_SEARCH_AK, "");
	}

	public static void setPOISearchAK(String ak) {
		putString(KEY_POI_SEARCH_AK, ak);
	}

	/**
	 * Empty when never set. Like the other search values it comes straight from the stored string.
	 */
	public static String getPOISearchUrl() {
		return pref().getString(KEY_POI_SEARCH_URL, "");
	}

	public static void setPOISearchURL(String url) {
		putString(KEY_POI_SEARCH_URL, url);
	}

	public static void setPOISearchKeyword(String keyword) {
		putString(KEY_POI_SEARCH_KEYWORD, keyword);
	}

	/**
	 * Kept as a string like the other search values. Empty when never set.
	 */
	public static String getPOISearchRadius() {
		return pref().getString(KEY_POI_SEARCH_RADIUS, "");
	}

	public static void setPOISearchRadius(String radius) {
		putString(KEY_POI_SEARCH_RADIUS, radius);
	}

	/* 推送 */

	public static boolean isEnablePush() {
		// There is no setter here, so the result is true unless another writer stores false.
		return pref().getBoolean(KEY_ENABLE_PUSH, true);
	}

	public static boolean isReceiveNewMessagePush() {
		return pref().getBoolean(KEY_RECEIVE_NEW_MESSAGE_PUSH, true);
	}

	public static void setReceiveNewMessagePush(boolean receive) {
		putBoolean(KEY_RECEIVE_NEW_MESSAGE_PUSH, receive);
	}

	public static boolean isReceiveCommentPush() {
		return pref().getBoolean(KEY_RECEIVE_COMMENT_PUSH, true);
	}

	public static void setReceiveCommentPush(boolean receive) {
		putBoolean(KEY_RECEIVE_COMMENT_PUSH, receive);
	}

	public static boolean isOpenSound() {
		return pref().getBoolean(KEY_OPEN_SOUND, true);
	}

	public static void setOpenSound(boolean open) {
		putBoolean(KEY_OPEN_SOUND, open);
	}

	/**
	 * Whether quiet hours are on. Off by default, unlike the other push flags.
	 */
	public static boolean isOpenSilenceTime() {
		return pref().getBoolean(KEY_SILENCE_TIME, false);
	}

	public static void setSilenceTime(boolean open) {
		putBoolean(KEY_SILENCE_TIME, open);
	}

	/** 1 接收推送，2 关闭推送，3 夜间关闭推送 */
	public static int getSilenceModeCheckId() {
		// The default 1 means a new install receives pushes.
		return pref().getInt(KEY_SILENCE_MODE, 1);
	}

	public static void setSilenceModeCheckId(int id) {
		putInt(KEY_SILENCE_MODE, id);
	}

	/* 提醒范围 */

	public static void setTipDistance(String title) {
		// Stores the given title under its own key, separate from the value that
		// setTipDistanceType saves.
		putString(KEY_TIP_DISTANCE, title);
	}

	/** 距离（米），"0"为不限 */
	public static String getTipDistanceType() {
		return pref().getString(KEY_TIP_DISTANCE_TYPE, "0");
	}

	public static void setTipDistanceType(String type) {
		putString(KEY_TIP_DISTANCE_TYPE, type);
	}
}
