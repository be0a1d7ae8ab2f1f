/*
 * Reads device identifiers and screen metrics from the Context it was built with. Each identifier
 * getter catches any exception, such as a SecurityException when a permission is missing, and
 * returns an empty string. A null that the platform returns without throwing is passed through
 * unchanged. The Build values and display sizes need no permission and are read directly.
 */
package com.dravivex.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备信息。系统不允许读取的值返回""。
 */
public class DeviceUtil {

	private Context context;

	public DeviceUtil(Context context) {
		this.context = context;
	}

	private TelephonyManager getTelephonyManager() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** IMSI */
	public String getSubscriberId() {
		try {
			return getTelephonyManager().getSubscriberId();
		} catch (Exception e) {
			return "";
		}
	}

	/** IMEI */
	public String getDeviceId() {
		try {
			return getTelephonyManager().getDeviceId();
		} catch (Exception e) {
			return "";
		}
	}

	public String getAndroidId() {
		try {
			return Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			return "";
		}
	}

	/** WIFI网卡地址 */
	public String getLocalMacAddress() {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			return wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return "";
		}
	}

	public String getNetworkOperatorName() {
		try {
			return getTelephonyManager().getNetworkOperatorName();
		} catch (Exception e) {
			return "";
		}
	}

	public String getModel() {
		return Build.MODEL;
	}

	public String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public String getReleaseVersion() {
		return Build.VERSION.RELEASE;
	}

	/** 屏幕宽度（像素） */
	public int getDisplayWidth() {
		// Pixels for the current configuration, so the width and height swap when the screen
		// rotates.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** 屏幕高度（像素） */
	public int getDisplayHeight() {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
