/*
 * Stand-in for the QQ SDK's UiError: why a share failed. The stand-in shares never fail.
 */
package com.tencent.tauth;

public class UiError {
}
