/*
 * Stand-in for the QQ SDK's QQAuth: holds the app's QQ token.
 */
package com.tencent.connect.auth;

import android.content.Context;

public class QQAuth {

	private final QQToken token = new QQToken();

	/**
	 * The app id and context are ignored here. The SDK keeps the app id in its token.
	 */
	public static QQAuth createInstance(String appId, Context context) {
		return new QQAuth();
	}

	public QQToken getQQToken() {
		return token;
	}
}
