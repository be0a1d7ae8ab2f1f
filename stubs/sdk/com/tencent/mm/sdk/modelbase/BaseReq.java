/*
 * Stand-in for the WeChat SDK's BaseReq: a request handed to the WeChat app by IWXAPI.sendReq.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	public String transaction;
}
