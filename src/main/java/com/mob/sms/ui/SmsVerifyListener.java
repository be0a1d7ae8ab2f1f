/*
 * Callback that receives either phone data on success or an error code with a message.
 */
package com.mob.sms.ui;

public interface SmsVerifyListener {

    public void onComplete(PhoneData result);

    public void onFailed( final int error, final String message);
}
