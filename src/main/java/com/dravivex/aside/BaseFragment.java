/*
 * Gives every fragment subclass the host activity, a hidden list footer and a loading dialog, all
 * built in onCreate, plus toast and JSON helpers. Subclasses call loadStart before a request and
 * loadEnd when it finishes. The shared isLoading flag makes a second loadStart in between do
 * nothing, so repeated triggers start only one load. The fields are public and stay null until
 * onCreate has run, so they cannot be used from a constructor.
 */
package com.dravivex.aside;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.dravivex.util.Utility;

import org.json.JSONObject;

/**
 * The BaseActivity members for fragments: the host activity, a loading footer for lists, a loading
 * dialog and the toast and JSON helpers.
 */
public class BaseFragment extends Fragment {
	/**
	 * Created in onCreate. loadEnd dismisses it, but nothing in this class shows it, so subclasses
	 * call show() themselves.
	 */
	public Dialog loadingDialog;
	/**
	 * Inflated without a parent, so it appears only after a subclass attaches it, for example as a
	 * list footer.
	 */
	public View footer;
	public Activity context;
	public boolean isLoading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the subclass's onCreate body runs, which may already use it.
		context = getActivity();
		footer = LayoutInflater.from(context).inflate(R.layout.footer_view, null);
		// Stays hidden until loadStart(true) shows it, and loadEnd hides it again.
		footer.setVisibility(View.GONE);
		loadingDialog = Utility.createLoadingDialog(context, "加载中..");
	}

	/**
	 * Works like showToast: a null or empty message shows nothing.
	 */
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
	 * Decodes the bytes with the platform default charset and parses the text as one JSON object.
	 * A body that is not a JSON object makes the constructor throw.
	 */
	public JSONObject getJsonObject(byte[] resp) throws Exception {
		return new JSONObject(new String(resp));
	}

	/**
	 * Only the first call takes effect. Later calls do nothing until loadEnd clears isLoading.
	 */
	public void loadStart(boolean isPanding) {
		if (!isLoading) {
			if (isPanding)
				footer.setVisibility(View.VISIBLE);
			isLoading = true;
		}
	}

	/**
	 * Can be called with no load running. It clears the flag and hides both indicators.
	 */
	public void loadEnd() {
		isLoading = false;
		if (loadingDialog != null)
			loadingDialog.dismiss();
		footer.setVisibility(View.GONE);
	}

}
