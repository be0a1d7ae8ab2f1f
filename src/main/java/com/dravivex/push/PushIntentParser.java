/*
 * Holds a static helper that takes a context and a push message and always returns null.
 */
package com.dravivex.push;

import android.content.Context;
import android.content.Intent;

public class PushIntentParser {

    public static Intent handlePushMessage(Context context, PushMessage message) {

        return null;
    }
}
