/*
 * Reacts to connectivity-change and "android.intent.action.SIG_STR" broadcasts through the same
 * path. Outside quiet hours, and only when push is enabled in Preferences, it asks PushService to
 * start if the device currently has a network connection. PushService ignores the start request
 * when it is already running, so repeated broadcasts are harmless.
 */
package com.dravivex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dravivex.aside.common.Preferences;
import com.dravivex.util.Connectivity;

import java.util.Calendar;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && !isDisturb() && Preferences.isEnablePush()) {
            pushStatus(context);
        } else if ("android.intent.action.SIG_STR".equals(action) && !isDisturb() && Preferences.isEnablePush()) {
            pushStatus(context);
        }
    }

    private void pushStatus(Context ctx) {
        if (Connectivity.isConnected(ctx)) {
            PushService.actionStart(ctx);
        }
    }

    private boolean isDisturb() {
        // Hours 0 through 7 count as quiet. For example, 07:59 gives 7 and blocks the start, while
        // 08:00 gives 8 and lets it through.
        int time = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return time > 23 || time <= 7;
    }

}
