/*
 * Stand-in for the SMS verification SDK's PhoneData: a verified phone number and its country
 * code (zone), as RegisterPage hands it to SmsVerifyListener.onComplete.
 */
package com.mob.sms.ui;

public class PhoneData {

	private final String zone;
	private final String phone;

	public PhoneData(String zone, String phone) {
		this.zone = zone;
		this.phone = phone;
	}

	public String getZone() {
		return zone;
	}

	public String getPhone() {
		return phone;
	}
}
