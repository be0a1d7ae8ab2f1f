/*
 * Stand-in for the QQ SDK's QQToken: the app id (and, in the real SDK, the sign-in) a share uses.
 */
package com.tencent.connect.auth;

public class QQToken {

	private final String appId;

	QQToken(String appId) {
		this.appId = appId;
	}
}
