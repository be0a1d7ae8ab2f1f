/*
 * Downloads an update package in the background into the cache folder, checks it against an
 * expected MD5 and hands it to the installer. onStartCommand reads URL, file name and hash from
 * the intent; downloadApk's worker thread writes the file and signals handler, which verifies,
 * retries once or installs, then stops the service.
 */
package com.dravivex.util;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadAppService extends Service {
	
	/**
	 * Set when a download starts and cleared on every path that stops the service, so a second
	 * start during a download is ignored.
	 */
	private boolean isRunning = false;
	
	private Context context;
	private String apkUrl;
	private String apkName;
	private String md5;
	/**
	 * Counts MD5 mismatches; the first mismatch triggers one more download, and the second stops
	 * the service.
	 */
	private int retry = 0;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(!isRunning){
			apkUrl = intent.getStringExtra("apkUrl");
			apkName = intent.getStringExtra("apkName");
			md5 = intent.getStringExtra("md5");
			Toast.makeText(context, "正在后台下载更新包..", Toast.LENGTH_LONG).show();  
			downloadApk();
		}
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Created with the service on the main thread, so the toasts and install call run there even
	 * though the message comes from the download thread. An expected hash that is null or empty
	 * skips the check and the file is installed as is.
	 */
	@SuppressLint("HandlerLeak") Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String filePath = DirUtil.getStoragePath(DirUtil.CACHE_PATH) + File.separator + apkName;
			String getMd5 = Utility.md5sum(filePath);
			if(md5 == null){
				md5 = "";
			}
			if(!md5.equalsIgnoreCase(getMd5) && !TextUtils.isEmpty(md5)){
				retry ++;
				if(retry <= 1){
					downloadApk();
				}else{
					isRunning = false;
					DownloadAppService.this.stopSelf();
				}
			}else{
				Toast.makeText(context, "下载完成,请安装!", Toast.LENGTH_LONG).show();  
				String path = DirUtil.getStoragePath(DirUtil.CACHE_PATH);
				Utility.installPkgByFile(context, path, apkName);
				isRunning = false;
				DownloadAppService.this.stopSelf();
			}
		}
	};
	
	/** 下载新版本apk文件 */
	private void downloadApk() {
		isRunning = true;
		final String filePath = DirUtil.getStoragePath(DirUtil.CACHE_PATH) + File.separator + apkName;
		// Any earlier file must go first, because writeImageAdFile skips the network entirely when
		// the target file already exists.
		delFile(filePath);
		new Thread(new Runnable() {
			@Override
			public void run() {
				writeImageAdFile(apkUrl, context, apkName);
				// Success is judged by the file existing, not by writeImageAdFile's return value.
				boolean result = isFileExit(filePath);
				if(result){	
					handler.sendEmptyMessage(0);
				}else{
					isRunning = false;
					DownloadAppService.this.stopSelf();
				}
			}
		}).start();
	}

	public static boolean writeImageAdFile(String url, Context cxt, String fileName) {
		boolean image_avail = false;
		try {
			String cachePath = DirUtil.getStoragePath(DirUtil.CACHE_PATH);
			File cache_path_file = new File(cachePath, fileName);
			if (cache_path_file.exists()) {// 判断是否向文件写入图片，(存在则直接返回获取)
				image_avail = true;
			} else {
				// Null, empty or the literal text "null" counts as no URL: nothing is fetched and
				// false is returned.
				if (url != null && !"".equals(url) && !"null".equals(url)) {
					URL netUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) netUrl.openConnection();
					conn.setConnectTimeout(30000);
					conn.setInstanceFollowRedirects(true);
					conn.setRequestProperty("User-Agent", "EEBoMobileAgent_Android");
					conn.setRequestProperty("Content-Encoding", "gzip");
					InputStream in = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(cache_path_file);
					byte[] buffer = new byte[1024];
					int len;
					while ((len = in.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					image_avail = true;
					in.close();
					fos.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image_avail;
	}
	
	public static boolean isFileExit(String path) {
		File file = new File(path);
		return file.exists();
	}
	
	public static void delFile(String strFileName) {  
		if(isFileExit(strFileName)){
			File myFile = new File(strFileName);  
			myFile.delete();  
		}
	}
	
	public static Drawable getImageAdFile(Context cxt, String fileName) {
		String storage_path = DirUtil.getStoragePath(DirUtil.CACHE_PATH);
		// The cache path from getStoragePath already ends in a slash, so no separator is added
		// before fileName.
		return Drawable.createFromPath(storage_path + fileName);
	}
	
}
