/*
 * Gives every FragmentActivity subclass itself as context, a hidden list footer and a loading
 * dialog, all created in onCreate, plus toast and JSON helpers. loadStart sets isLoading and can
 * show the footer. Clearing the flag and hiding the footer again are left to the subclass, through
 * the public fields.
 */
package com.dravivex.aside;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.dravivex.util.Utility;

import org.json.JSONObject;

/**
 * The BaseActivity members on a FragmentActivity: the activity itself, a loading footer for lists,
 * a loading dialog and the toast and JSON helpers.
 */
public class BaseFragmentActivity extends FragmentActivity {
	/**
	 * Built once per onCreate. Subclasses show and dismiss it.
	 */
	public Dialog loadingDialog;
	public View footer;
	public Activity context;
	public boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so subclasses and their anonymous listeners can reach the activity.
		context = this;
		// Inflated with no parent, so the subclass must attach it, for example as a list footer,
		// before it can be seen.
		footer = LayoutInflater.from(context).inflate(R.layout.footer_view, null);
		// Stays hidden until loadStart(true) shows it.
		footer.setVisibility(View.GONE);
		loadingDialog = Utility.createLoadingDialog(context, "加载中..");
	}

	protected void showToastCenter(String msg) {
		if (!TextUtils.isEmpty(msg)) {
			Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	public void showToast(String msg) {
		if (!TextUtils.isEmpty(msg)) {
			Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Turns the bytes into text with the platform default charset before parsing. It throws if the
	 * text is not a JSON object.
	 */
	public JSONObject getJsonObject(byte[] resp) throws Exception {
		return new JSONObject(new String(resp));
	}

	/**
	 * Only the first call takes effect. Later calls do nothing until isLoading is cleared.
	 */
	public void loadStart(boolean isPanding) {
		if (!isLoading) {
			if (isPanding)
				footer.setVisibility(View.VISIBLE);
			isLoading = true;
		}
	}

}
