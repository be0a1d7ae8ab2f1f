/*
 * Stand-in for the QQ SDK's QQShare: shares to a QQ chat. A share's parameters are added to
 * SHARED, for inspection, and the listener is answered as for a finished share (onComplete with
 * the reply {"ret":0}, on the main looper).
 */
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class QQShare {

	/** The parameters of every QQ share, oldest first. */
	public static final List<Bundle> SHARED = Collections.synchronizedList(new ArrayList<Bundle>());

	/**
	 * Both arguments are dropped, unlike the SDK's QQShare, which shares under the token's app.
	 */
	public QQShare(Context context, QQToken token) {
	}

	public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
		SHARED.add(params);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(new JSONObject(Collections.singletonMap("ret", 0)));
			}
		});
	}
}
