/*
 * Static helpers used across the app, grouped by the block comments: dialogs, toasts, update
 * prompts, version and checksum reads, and a persistent install id. It also covers request
 * logging, text and time formatting, the keyboard, sizes, bitmaps, object files in private storage
 * and default configuration. The class keeps no state; each method works only from the Context or
 * Activity it is given. Most methods catch their own exceptions and return an empty string, null
 * or a default value instead. loadObjWithException and readStream are the ones that throw.
 */
package com.dravivex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Limit;
import com.dravivex.aside.entity.Share;
import com.dravivex.aside.log.LogDao;
import com.dravivex.aside.share.ShareUtil;
import com.dravivex.widget.crouton.Crouton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Utility {

	private static final String TAG = "Utility";
	/** 默认分享文案，没有下载到app配置时使用 */
	private static final String SHARE_CONFIG_ASSET = "share_config.json";
	/**
	 * This name is shared by doUpdate's delete and the download request, so any earlier file at
	 * that path is removed before a new download is asked for.
	 */
	private static final String UPDATE_APK_NAME = "app_update.apk";

	/* 对话框 */

	/**
	 * 加载中对话框
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		TextView tvMsg = (TextView) v.findViewById(R.id.dialog_context);
		tvMsg.setText(msg);
		Dialog loadingDialog = new Dialog(context, R.style.dialog);
		// Back can dismiss this dialog, so callers cannot count on it staying up until their work
		// finishes.
		loadingDialog.setCancelable(true);
		loadingDialog.setContentView(v);
		return loadingDialog;
	}

	/**
	 * 确认对话框，点确定时回调listener
	 */
	public static Dialog createConfrmDialog(Context context, String msg,
			DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage(msg)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	/**
	 * 强制更新对话框，不能取消
	 */
	public static Dialog createForceDialog(Activity activity, String text,
			DialogInterface.OnClickListener listener) {
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle("发现新版本")
				.setMessage(text)
				.setPositiveButton("立即更新", listener)
				.create();
		// Both cancel paths are off and there is no negative button, so only the update button
		// closes this dialog.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * 新版本对话框，可以以后再更新
	 */
	public static Dialog createNewVersionDialog(Activity activity, String text,
			DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(activity)
				.setTitle("发现新版本")
				.setMessage(text)
				.setPositiveButton("立即更新", listener)
				.setNegativeButton("以后再说", null)
				.create();
	}

	/**
	 * 去应用市场评价
	 */
	public static Dialog createMarketConfrmDialog(final Activity activity, String text) {
		return new AlertDialog.Builder(activity)
				.setTitle("提示")
				.setMessage(text)
				.setPositiveButton("去评价", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The market link opens the store page for this app's own package.
							// When no app can handle it, the toast is shown instead.
							activity.startActivity(new Intent("android.intent.action.VIEW",
									Uri.parse("market://details?id=" + activity.getPackageName())));
						} catch (ActivityNotFoundException e) {
							Toast.makeText(activity, "您还没有安装应用市场", Toast.LENGTH_SHORT)
									.show();
						}
					}
				})
				.setNegativeButton("下次吧", null)
				.create();
	}

	/**
	 * 推荐应用给微信好友或朋友圈
	 */
	public static Dialog createShareAppDialog(final Activity activity) {
		final Dialog dialog = new Dialog(activity, R.style.dialog);
		dialog.setContentView(R.layout.dialog_share_app);
		dialog.findViewById(R.id.dlg_share_app_weichat).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The share texts are read on each click, not when the dialog is built.
						Map<String, Share> shares = ShareUtil.getRecommendShareInfo(activity);
						Share share = shares.get(ShareUtil.TARGET_WEICHAT);
						ShareUtil.shareToWechat(activity, share.getSubject(), share.getBody(),
								share.getShareLink(), share.getImageUrl());
						// Reports the share to the server after the share call returns, then
						// closes the dialog.
						HttpRequestHelper.getInstance(activity).shareAppCount(ShareUtil.TARGET_WEICHAT);
						dialog.dismiss();
					}
				});
		dialog.findViewById(R.id.dlg_share_app_weichat_friend).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Map<String, Share> shares = ShareUtil.getRecommendShareInfo(activity);
						Share share = shares.get(ShareUtil.TARGET_WEICHATMOMENTS);
						ShareUtil.shareWechatMoments(activity, share.getSubject(), share.getBody(),
								share.getShareLink(), share.getImageUrl());
						HttpRequestHelper.getInstance(activity).shareAppCount(ShareUtil.TARGET_WEICHATMOMENTS);
						dialog.dismiss();
					}
				});
		return dialog;
	}

	/* 提示 */

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 顶部可点击的提示，显示seconds秒
	 */
	public static Crouton showToast(Activity activity, String msg, int iconRes, int seconds,
			View.OnClickListener listener) {
		Crouton crouton = new Crouton(activity, msg, iconRes, seconds, listener);
		crouton.show();
		return crouton;
	}

	/* 更新 */

	/**
	 * 登录信息里的app_update：update_message、force_update、download_url、md5
	 */
	public static void doUpdate(final Activity activity, String json) {
		// A null or empty string means there is no update, so no dialog appears.
		if (TextUtils.isEmpty(json)) {
			return;
		}
		try {
			// getString and getBoolean throw JSONException when a key is missing, so all four keys
			// are required. If any is missing, the catch below only prints and no dialog is shown.
			JSONObject obj = new JSONObject(json);
			String text = obj.getString("update_message");
			boolean forceUpdate = obj.getBoolean("force_update");
			final String apkUrl = obj.getString("download_url");
			final String md5 = obj.getString("md5");
			DownloadAppService.delFile(DirUtil.getStoragePath(DirUtil.CACHE_PATH)
					+ File.separator + UPDATE_APK_NAME);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The service receives the file name, download address and md5 as extras, so
					// it can write to the same cache path that was cleared above.
					Intent i = new Intent(activity, DownloadAppService.class);
					i.putExtra("apkName", UPDATE_APK_NAME);
					i.putExtra("apkUrl", apkUrl);
					i.putExtra("md5", md5);
					activity.startService(i);
				}
			};
			Dialog dialog;
			// A forced update shows the dialog that cannot be cancelled; otherwise the dialog also
			// offers a later option.
			if (forceUpdate) {
				dialog = createForceDialog(activity, text, listener);
			} else {
				dialog = createNewVersionDialog(activity, text, listener);
			}
			dialog.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			// Returns empty when versionName is unset. A failed lookup leaves the initial empty
			// string, so callers never get null.
			if (versionName == null) {
				return "";
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
		return versionName;
	}

	public static int getAppVersionCode(Context context) {
		// Stays 1 when the package lookup fails.
		int versionCode = 1;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
		return versionCode;
	}

	/**
	 * 安装下载好的apk，dir以"/"结尾
	 */
	public static void installPkgByFile(Context context, String dir, String apkName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets this start from a Context that is not an activity, such as a service.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(dir, apkName)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * 文件的md5（十六进制），读取失败时为""
	 */
	public static String md5sum(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Reads in 8 KB blocks, so large files are never held in memory whole.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// b & 0xff turns the signed byte into 0 to 255, and %02x keeps the leading zero.
				// For example, byte -1 becomes ff and byte 10 becomes 0a. The 16-byte digest gives
				// 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/* 设备标识 */

	/**
	 * 安装标识，保存在存储卡上，卸载重装后不变
	 */
	public static String getUUID(Context context) {
		File file = new File(Environment.getExternalStorageDirectory(), DirUtil.UUID_FILE_PATH);
		try {
			if (file.exists()) {
				// An existing non-empty file wins. An empty or unreadable file falls through, and
				// a new UUID is written over it.
				String uuid = new String(readStream(new FileInputStream(file)), "UTF-8").trim();
				if (!TextUtils.isEmpty(uuid)) {
					return uuid;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If writing fails, the new UUID is still returned, so the next call may produce a
		// different one.
		String uuid = UUID.randomUUID().toString();
		FileOutputStream out = null;
		try {
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			out.write(uuid.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
		return uuid;
	}

	/* 日志 */

	/**
	 * 记录一次请求（按天分组），供日志页面查看
	 */
	public static void writeLog(String url, Context context) {
		try {
			Date now = new Date();
			// Date and time are stored separately so logs group by the day string. insertDayData
			// runs only the first time a day is seen, so each day is listed once.
			String day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(now);
			com.dravivex.aside.log.Log log = new com.dravivex.aside.log.Log();
			log.setTime(new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(now));
			log.setInfo(url);
			log.setDay(day);
			LogDao dao = LogDao.getInstance(context.getApplicationContext());
			dao.insertLogData(log);
			if (!dao.isDayExist(day)) {
				dao.insertDayData(day);
			}
		} catch (Exception e) {
			// 记日志失败不能影响请求
			e.printStackTrace();
		}
	}

	/**
	 * 某一天的请求日志，每页20条，新的在前
	 */
	public static ArrayList<com.dravivex.aside.log.Log> getLogs(Context context, String day, int page) {
		return LogDao.getInstance(context.getApplicationContext()).getLogData(day, page);
	}

	/**
	 * 错误只写到系统日志，不上报
	 */
	public static void sendErrorToSentry(Context context, Throwable error) {
		Log.e(TAG, "request failed", error);
	}

	/* 文字和时间 */

	/**
	 * 字数：中文等算1个，英文、数字和符号算半个
	 */
	public static float charCount(String s) {
		float count = 0;
		if (s == null) {
			return count;
		}
		for (int i = 0; i < s.length(); i++) {
			// Counts UTF-16 chars: a value below 128 counts 0.5 and anything else counts 1. For
			// example, "ab" plus one Chinese character gives 2.0, and an emoji made of two chars
			// counts 2.
			if (s.charAt(i) < 128) {
				count += 0.5f;
			} else {
				count += 1;
			}
		}
		return count;
	}

	/**
	 * 刚刚、x分钟前、x小时前，再早的显示日期
	 */
	public static String getRelativeDate(Context context, Date date) {
		if (date == null) {
			return "";
		}
		// A date in the future gives a negative diff and shows as the just-now text.
		long diff = System.currentTimeMillis() - date.getTime();
		if (diff < 60 * 1000L) {
			return context.getString(R.string.now);
		} else if (diff < 60 * 60 * 1000L) {
			// Integer division rounds down. For example, 119 seconds shows as 1 minute, and 23
			// hours 59 minutes shows as 23 hours.
			return diff / (60 * 1000L) + context.getString(R.string.min) + context.getString(R.string.suffix);
		} else if (diff < 24 * 60 * 60 * 1000L) {
			return diff / (60 * 60 * 1000L) + context.getString(R.string.hour) + context.getString(R.string.suffix);
		}
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		// Dates more than a day old show month, day and time within the current year, and the full
		// date otherwise.
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}

	/* 键盘 */

	public static void hideKeybord(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// With no focused view there is no window token to pass, so nothing happens; hideKb
			// below uses the decor view instead.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 收起键盘，没有焦点控件时也可以用
	 */
	public static void hideKb(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	public static void showKeybord(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		if (view != null) {
			// Without a focused view there is nothing to attach the keyboard to, so it is toggled
			// instead.
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		} else {
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}

	/* 尺寸（像素） */

	public static int px2dip(Context context, float pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest value. For example, 76 px at density
		// 1.5 is 50.67, plus 0.5 gives 51.17, so the result is 51.
		return (int) (pxValue / scale + 0.5f);
	}

	public static int getDeviceWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 横幅广告高度，宽高比16:5
	 */
	public static int getBannerAdHeight(Context context) {
		// Integer math truncates; for example, a width of 1080 gives 337.
		return getDeviceWidth(context) * 5 / 16;
	}

	/**
	 * 地图或头部背景高度，屏幕宽度的一半
	 */
	public static int getPoiMapHeight(Activity activity) {
		return getDeviceWidth(activity) / 2;
	}

	/**
	 * 按列数算出GridView放下全部条目需要的高度
	 */
	public static int getGvHeight(GridView gridView, int numColumns, Context context) {
		ListAdapter adapter = gridView.getAdapter();
		if (adapter == null || adapter.getCount() == 0) {
			return 0;
		}
		// Ceiling division; for example, 7 items in 3 columns need 3 rows.
		int rows = (adapter.getCount() + numColumns - 1) / numColumns;
		// Only the first item is measured, at the exact width of one screen column and unlimited
		// height. Its height is then used for every row.
		View item = adapter.getView(0, null, gridView);
		item.measure(View.MeasureSpec.makeMeasureSpec(getDeviceWidth(context) / numColumns,
				View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Spacing falls only between rows, so 3 rows have 2 gaps; the top and bottom padding are
		// added on top.
		return rows * item.getMeasuredHeight() + (rows - 1) * gridView.getVerticalSpacing()
				+ gridView.getPaddingTop() + gridView.getPaddingBottom();
	}

	/* 图片 */

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the encoder ignores the quality value of 100.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			// Recycling happens after compress has written the bytes, so the returned array stays
			// valid. The bitmap must not be drawn afterwards.
			bmp.recycle();
		}
		return output.toByteArray();
	}

	/* 本地对象缓存：每个key一个私有文件 */

	/**
	 * obj可以为null，会覆盖之前保存的对象
	 */
	public static void saveObj(Serializable obj, String key, Context context) {
		ObjectOutputStream out = null;
		try {
			// MODE_PRIVATE truncates the file, so each save replaces whatever was stored under
			// this key.
			out = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE));
			out.writeObject(obj);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 没有保存过或读取失败时返回null
	 */
	public static Object loadObj(String key, Context context) {
		try {
			// Any failure, including a missing file or a stored class that no longer matches,
			// gives null, so callers cannot tell these cases apart.
			return loadObjWithException(key, context);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 没有保存过时抛出FileNotFoundException
	 */
	public static Object loadObjWithException(String key, Context context) throws Exception {
		ObjectInputStream in = new ObjectInputStream(context.openFileInput(key));
		try {
			// finally closes the stream whether readObject returns or throws.
			return in.readObject();
		} finally {
			in.close();
		}
	}

	public static void serializationOfObject(Serializable obj, File file) {
		ObjectOutputStream out = null;
		try {
			// Overwrites the file at the given path; errors are only printed.
			out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(obj);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/* 默认配置 */

	/**
	 * 默认分享配置（json），读取失败时为""
	 */
	public static String getFromAssets(Context context) {
		try {
			// The asset bytes are decoded as UTF-8.
			return new String(readStream(context.getAssets().open(SHARE_CONFIG_ASSET)), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static byte[] readStream(InputStream in) throws Exception {
		// Always closes the given stream, even when reading fails, so callers hand over ownership
		// and must not use the stream again.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * 没有下载到user_distances时的提醒范围
	 */
	public static ArrayList<Limit> getDistance(Context context) {
		ArrayList<Limit> list = new ArrayList<Limit>();
		// Each pair is a title and a type. The type is the distance in metres as text, for example
		// 3000 for the three-kilometre entry; the last entry uses 0.
		String[][] distances = { { "500米", "500" }, { "1公里", "1000" }, { "3公里", "3000" }, { "不限", "0" } };
		try {
			for (String[] distance : distances) {
				JSONObject json = new JSONObject();
				json.put("title", distance[0]);
				json.put("type", distance[1]);
				// A JSONException stops the loop, so the list returns with only the entries built
				// up to that point.
				list.add(new Limit(json));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
