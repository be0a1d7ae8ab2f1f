/*
 * Stand-in for the WeChat SDK's SendAuth: the sign-in request. The stand-in IWXAPI refuses it, so
 * nobody is signed in.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendAuth {

	public static class Req extends BaseReq {

		public String scope;
		public String state;
	}
}
