/*
 * Stand-in for the SMS verification SDK's SMSSDK: the real one registers the app key with the
 * SMS service. The stand-in RegisterPage sends no SMS, so there is nothing to set up.
 */
package cn.smssdk;

import android.content.Context;

public class SMSSDK {

	public static void initSDK(Context context, String appKey, String appSecret) {
	}
}
