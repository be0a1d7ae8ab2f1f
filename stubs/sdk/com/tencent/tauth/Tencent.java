/*
 * Stand-in for the QQ SDK's Tencent: shares to QZone. A share's parameters are added to SHARED,
 * for inspection, and the listener is answered as for a finished share (onComplete with the reply
 * {"ret":0}, on the main looper).
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class Tencent {

	/** The parameters of every QZone share, oldest first. */
	public static final List<Bundle> SHARED = Collections.synchronizedList(new ArrayList<Bundle>());

	private Tencent() {
	}

	/**
	 * appId and context are ignored here, unlike the SDK.
	 */
	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQzone(Activity activity, Bundle params, final IUiListener listener) {
		SHARED.add(params);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(new JSONObject(Collections.singletonMap("ret", 0)));
			}
		});
	}
}
