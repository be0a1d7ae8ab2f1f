/*
 * Stand-in for the WeChat SDK's WXAPIFactory. The IWXAPI it makes sees WeChat as installed (and
 * new enough) when the package com.tencent.mm is installed. sendReq hands over a share
 * (SendMessageToWX.Req) as a finished share: it is added to SENT, for inspection, and accepted.
 * A sign-in request (SendAuth.Req) is refused (false): the stand-in signs nobody in. WeChat's
 * answers would go to the app's own entry activity, which the app does not have.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {

	/** Every share handed over, oldest first. */
	public static final List<BaseReq> SENT = Collections.synchronizedList(new ArrayList<BaseReq>());

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	/**
	 * checkSignature is ignored here. The SDK uses it to check the installed WeChat's signature.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {

			@Override
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return isWXAppInstalled();
			}

			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (req instanceof SendMessageToWX.Req) {
					SENT.add(req);
					return true;
				}
				return false;
			}
		};
	}
}
