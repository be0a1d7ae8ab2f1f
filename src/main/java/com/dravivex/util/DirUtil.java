/*
 * Builds the app's folder tree under external storage and turns relative folder constants into
 * absolute paths. getStoragePath calls isCreateDir every time, so every folder is checked and
 * created before a path is handed out.
 */
package com.dravivex.util;

import android.os.Environment;

import java.io.File;

public class DirUtil {

	public static final String ROOT_PATH = "/dravivex/aside/"; //根目录
	public static final String PHOTO_PATH = "/dravivex/aside/photo/";
	public static final String CACHE_PATH = "/dravivex/aside/cache/";
	public static final String ARTICLE_PATH = "/dravivex/aside/article/";
	public static final String LOG_PATH = "/dravivex/aside/log/";
	public static final String UOP_PATH = "/dravivex/aside/log/uop/";
	public static final String TEMP_PATH = "/dravivex/aside/tmp/";
	public static final String CHANNEL_PATH = "/dravivex/aside/channel/";
	public static final String AD_PATH = "/dravivex/aside/ad/";
	/**
	 * UUID_PATH and UUID_FILE_PATH sit outside the aside root, directly under external storage, in
	 * a dot-prefixed folder.
	 */
	public static final String UUID_PATH = "/.dravivex/";
	public static final String UUID_FILE_PATH = "/.dravivex/aside_uuid";
	public static final String SHARE_CONFIG_APTH = "/dravivex/aside/shareconfig/";

	// 初始化创建路径
	public static boolean isCreateDir() {
		boolean isOK = false;
		// Returns true whenever storage is mounted, whether or not each mkdirs call succeeded;
		// when storage is unmounted nothing is created and the result is false.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			String ROOT = Environment.getExternalStorageDirectory().getPath();
			// mkdirs also creates missing parents, so each folder below would exist even if the
			// root were not made first.
			File root = new File(ROOT + ROOT_PATH);
			if (!root.exists()) {
				root.mkdirs();
			}
			File photo = new File(ROOT + PHOTO_PATH);
			if (!photo.exists()) {
				photo.mkdirs();
			}
			File cache = new File(ROOT + CACHE_PATH);
			if (!cache.exists()) {
				cache.mkdirs();
			}
			File article = new File(ROOT + ARTICLE_PATH);
			if (!article.exists()) {
				article.mkdirs();
			}
			File log = new File(ROOT + LOG_PATH);
			if (!log.exists()) {
				log.mkdirs();
			}
			File uop = new File(ROOT + UOP_PATH);
			if (!uop.exists()) {
				uop.mkdirs();
			}
			File tmp = new File(ROOT + TEMP_PATH);
			if (!tmp.exists()) {
				tmp.mkdirs();
			}
			File channel = new File(ROOT + CHANNEL_PATH);
			if (!channel.exists()) {
				channel.mkdirs();
			}
			File ad_pic = new File(ROOT + AD_PATH);
			if (!ad_pic.exists()) {
				ad_pic.mkdirs();
			}
			File uuid = new File(ROOT + UUID_PATH);
			if (!uuid.exists()) {
				uuid.mkdirs();
			}
			File sconfig = new File(ROOT + SHARE_CONFIG_APTH);
			if (!sconfig.exists()) {
				sconfig.mkdirs();
			}
			isOK = true;
		}
		return isOK;
	}

	public static String getStoragePath(String path) {
		String storage_path = "";
		// Example: with storage mounted, getStoragePath(CACHE_PATH) gives the storage root
		// followed by /dravivex/aside/cache/, trailing slash included; when unmounted, the path
		// argument is dropped and only the bare storage root comes back.
		if (isCreateDir()) {
			storage_path = Environment.getExternalStorageDirectory().getPath()
					+ path;
		} else {
			storage_path = Environment.getExternalStorageDirectory().getPath();
		}
		return storage_path;
	}

}
