/*
 * Holds four server-side login and registration switches and stores them on the device. The JSON
 * constructor parses the flags and saves the object through Utility.saveObj under the key
 * "globalSwitch". getGlobalSwitch loads the object back from that key and falls back to built-in
 * values when loading fails. A caller therefore sees server values only after some code has built
 * a GlobalSwitch from JSON.
 */
package com.dravivex.aside.entity;

import android.content.Context;

import com.dravivex.util.Utility;

import org.json.JSONObject;

public class GlobalSwitch extends BaseEntity{

	private static final long serialVersionUID = -1102525887709716038L;
	private boolean postThreadRequireLogin;
	private boolean useRegisterMobile;
	private boolean userBlacklistRequireLogin;
	private boolean privateMessageRequireLogin;

	/**
	 * getGlobalSwitch uses this to build the fallback object; all flags start false until its
	 * setters run.
	 */
	public GlobalSwitch(){

	}

	/**
	 * Parse errors are swallowed, and the object is saved under "globalSwitch" even when only
	 * some flags were read. Unread flags stay false.
	 */
	public GlobalSwitch(JSONObject json,Context context){
		try {
			if (!json.isNull("post_thread_require_login")) {
				this.postThreadRequireLogin = json.getBoolean("post_thread_require_login");
			}
			if (!json.isNull("use_register_mobile")) {
				this.useRegisterMobile = json.getBoolean("use_register_mobile");
			}
			if (!json.isNull("user_blacklist_require_login")) {
				this.userBlacklistRequireLogin = json.getBoolean("user_blacklist_require_login");
			}
			if (!json.isNull("private_message_require_login")) {
				this.privateMessageRequireLogin = json.getBoolean("private_message_require_login");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Utility.saveObj(this, "globalSwitch", context);
	}

	public static GlobalSwitch getGlobalSwitch(Context context) {
		GlobalSwitch globalSwitch = null;
		try {
			// Any exception from loading, or from casting a stored object of another class, falls
			// through to the defaults below.
			globalSwitch = (GlobalSwitch) Utility.loadObjWithException("globalSwitch", context);
		} catch (Exception e) {
			// These fallback values differ from unread JSON flags: here only
			// postThreadRequireLogin is false and the other three are true.
			globalSwitch = new GlobalSwitch();
			globalSwitch.setPostThreadRequireLogin(false);
			globalSwitch.setPrivateMessageRequireLogin(true);
			globalSwitch.setUserBlacklistRequireLogin(true);
			globalSwitch.setUseRegisterMobile(true);
			e.printStackTrace();
		}
		return globalSwitch;
	}

	public boolean isPostThreadRequireLogin() {
		return postThreadRequireLogin;
	}

	public void setPostThreadRequireLogin(boolean postThreadRequireLogin) {
		this.postThreadRequireLogin = postThreadRequireLogin;
	}

	public boolean isUseRegisterMobile() {
		return useRegisterMobile;
	}

	public void setUseRegisterMobile(boolean useRegisterMobile) {
		this.useRegisterMobile = useRegisterMobile;
	}

	public boolean isUserBlacklistRequireLogin() {
		return userBlacklistRequireLogin;
	}

	public void setUserBlacklistRequireLogin(boolean userBlacklistRequireLogin) {
		this.userBlacklistRequireLogin = userBlacklistRequireLogin;
	}

	public boolean isPrivateMessageRequireLogin() {
		return privateMessageRequireLogin;
	}

	public void setPrivateMessageRequireLogin(boolean privateMessageRequireLogin) {
		this.privateMessageRequireLogin = privateMessageRequireLogin;
	}

}
