/*
 * Stand-in for the QQ SDK's QQToken: the app id (and, in the real SDK, the sign-in) a share uses.
 * The stand-in share needs neither, so it keeps nothing.
 */
package com.tencent.connect.auth;

public class QQToken {
}
