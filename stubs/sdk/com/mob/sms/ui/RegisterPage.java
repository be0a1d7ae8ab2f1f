/*
 * Stand-in for the SMS verification SDK's RegisterPage (the page that verifies a phone number by
 * SMS). No SMS is sent: show() opens a plain dialog, titled as set, with two fields, the zone
 * (country code, "86" filled in) and the phone number, and an OK button. OK with a phone number
 * closes the dialog and hands the zone and number to the SmsVerifyListener's onComplete as
 * verified.
 */
package com.mob.sms.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class RegisterPage {

	private String title;
	private SmsVerifyListener listener;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSmsVerifyListener(SmsVerifyListener listener) {
		this.listener = listener;
	}

	public void show(Context context) {
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(title);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText etZone = new EditText(context);
		etZone.setHint("国家代码");
		etZone.setInputType(InputType.TYPE_CLASS_PHONE);
		etZone.setText("86");
		final EditText etPhone = new EditText(context);
		etPhone.setHint("手机号码");
		etPhone.setInputType(InputType.TYPE_CLASS_PHONE);
		Button btnOk = new Button(context);
		btnOk.setText("确定");
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phone = etPhone.getText().toString().trim();
				if (TextUtils.isEmpty(phone)) {
					return;
				}
				dialog.dismiss();
				if (listener != null) {
					listener.onComplete(new PhoneData(etZone.getText().toString().trim(), phone));
				}
			}
		});
		layout.addView(etZone);
		layout.addView(etPhone);
		layout.addView(btnOk);
		dialog.setContentView(layout);
		dialog.show();
	}
}
