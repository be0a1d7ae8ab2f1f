/*
 * Runs once per process before any activity. It stores the application context and four
 * SharedPreferences files in static fields, installs a process-wide crash handler and initialises
 * the ImageLoader singleton. Other classes read these statics directly, so they are null if
 * touched before onCreate finishes. ImageLoader.getInstance() calls elsewhere rely on init having
 * run here.
 */
package com.dravivex.aside;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dravivex.util.UncaughtExceptionHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MApplication extends Application {

	/** 应用上下文，供没有Context参数的Preferences使用 */
	public static Context mContext;
	/** 默认配置：账号、用户信息和各项设置 */
	public static SharedPreferences mDefaultPref;
	/** 界面更新和广告标记 */
	public static SharedPreferences mCheckUpdatePref;
	/** 推送topic，与PushService读取的是同一个文件 */
	public static SharedPreferences mPushPref;
	/** 角标，登录信息返回时会整体清空 */
	public static SharedPreferences mAppBadgesPref;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		mDefaultPref = PreferenceManager.getDefaultSharedPreferences(this);
		mCheckUpdatePref = getSharedPreferences("check_update_preference", MODE_PRIVATE);
		mPushPref = getSharedPreferences("push_service_preference", MODE_PRIVATE);
		mAppBadgesPref = getSharedPreferences("app_badges_preference", MODE_PRIVATE);

		// Replaces the default handler for every thread, so an uncaught exception from any thread
		// reaches UncaughtExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));

		// 分享缩略图从磁盘缓存读取图片，所以默认缓存到内存和磁盘
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options).build();
		// init must run before any displayImage call. The memory-and-disk options become the
		// default for calls that pass no options of their own.
		ImageLoader.getInstance().init(config);
	}
}
