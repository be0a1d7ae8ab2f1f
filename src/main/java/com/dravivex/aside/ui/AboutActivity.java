/*
 * Shows the about screen: the version name and code, a new-version badge, and rows that open the
 * help or about page in BrowserActivity, open the market listing, or check for an update. The
 * badge's visibility comes from the starting intent's "hasNewVersion" extra. The update check
 * sends its request through HttpRequestHelper, and the success handler passes the body to
 * doUpdate. doUpdate parses a Message, deletes any cached app_update.apk, and shows a forced or
 * optional dialog whose button starts DownloadAppService with the download URL and md5. A failed
 * check shows nothing.
 */
package com.dravivex.aside.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.aside.MApplication;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Message;
import com.dravivex.util.DirUtil;
import com.dravivex.util.DownloadAppService;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class AboutActivity extends Activity implements View.OnClickListener {

	/**
	 * Holds this activity, used as the context inside the anonymous handlers and listeners.
	 */
	private Activity mActivity;
	/**
	 * Assigned in checkBadge; onClick hides it, so checkBadge has to run in onCreate before any
	 * tap can arrive.
	 */
	private View vNewVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("关于");
		mActivity = this;
		setContentView(R.layout.activity_about);
		ExitApplication.getInstance().addActivity(this);

		findViewById(R.id.ll_about).setOnClickListener(this);
		findViewById(R.id.ll_help).setOnClickListener(this);
		findViewById(R.id.ll_checkupdate).setOnClickListener(this);
		findViewById(R.id.ll_rate).setOnClickListener(this);
		// A GONE row takes no taps, so the ll_wechat case in onClick is not reached while the row
		// stays hidden.
		findViewById(R.id.ll_wechat).setVisibility(View.GONE);


		TextView tvVersion = (TextView) findViewById(R.id.tv_version);
		// For example, version name 1.2 and code 12 display as "版本号:1.2 build(12)".
		tvVersion.setText("版本号:" + Utility.getAppVersionName(this) + " build("
				+ Utility.getAppVersionCode(this) + ")");
		
		checkBadge();
	}
	
	private void checkBadge() {
		vNewVersion=findViewById(R.id.iv_new_version);
		// A missing extra counts as false; INVISIBLE keeps the badge's space in the layout.
		boolean hasNewVersion = getIntent().getBooleanExtra("hasNewVersion", false);
		if(hasNewVersion){
			vNewVersion.setVisibility(View.VISIBLE);
		}else {
			vNewVersion.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_checkupdate:
			// The request is asynchronous, so the preference flag and the badge are cleared right
			// away, before the reply and whatever it says.
			this.checkUpdate();
			// commit writes the preference synchronously on this thread; the key is used exactly
			// as written.
			MApplication.mAppBadgesPref.edit().putBoolean("902,911-updated",false)
					.commit();
			vNewVersion.setVisibility(View.INVISIBLE);
			break;
		case R.id.ll_rate:
			try {
				// The market URI carries this package name. If no app can handle it, the
				// ActivityNotFoundException is caught and a toast tells the user no market is
				// installed.
				startActivity(new Intent("android.intent.action.VIEW",
						Uri.parse("market://details?id=" + getPackageName())));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(mActivity, "您还没有安装应用市场", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.ll_wechat:
			Intent intent = new Intent("android.intent.action.VIEW",
					Uri.parse("weixin://qr/ExampleQrCode0000000"));
			startActivity(intent);
			break;
		case R.id.ll_help:
			// The page URI from HttpRequestHelper becomes the intent data, and the "title" extra
			// carries the heading for BrowserActivity.
			startActivity(new Intent(this, BrowserActivity.class)
					.setData(
							HttpRequestHelper.getInstance(AboutActivity.this)
									.getHelpPage()).putExtra("title", "帮助"));
			break;
		case R.id.ll_about:
			startActivity(new Intent(this, BrowserActivity.class)
					.setData(
							HttpRequestHelper.getInstance(AboutActivity.this)
									.getAboutPage()).putExtra("title", "关于"));
			break;
		default:
			break;
		}
	}

	private void checkUpdate() {
		HttpRequestHelper.getInstance(mActivity).checkUpdate(
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] bytes) {
						// A screen already left shows no dialog.
						if (isFinishing()) {
							return;
						}
						// The body is decoded with the platform default charset.
						String content = new String(bytes);
						doUpdate(content);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

					}
				});
	}

	private void doUpdate(String content) {
		try {
			// org.json getString and getBoolean throw when a key is missing, so a reply without
			// update_message, force_update, download_url or md5 reaches the catch and shows no
			// dialog.
			Message msg = new Message(new JSONObject(content));
			if (msg.isResult()) {
				// A true result with null data does nothing.
				if (msg.getData() != null) {
					String text = msg.getData().getString("update_message");
					boolean forceUpdate = msg.getData().getBoolean(
							"force_update");
					final String apkUrl = msg.getData()
							.getString("download_url");
					final String md5 = msg.getData().getString("md5");
					// Removes an app_update.apk left in the cache directory; this is the same file
					// name the download service is given below.
					DownloadAppService.delFile(DirUtil
							.getStoragePath("/dravivex/aside/cache/")
							+ File.separator + "app_update.apk");
					Dialog dialog;
					// The two branches differ only in the dialog factory. Both buttons start
					// DownloadAppService with the same three extras.
					if (forceUpdate) {
						dialog = Utility.createForceDialog(mActivity, text,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent i = new Intent(
												mActivity,
												DownloadAppService.class);
										i.putExtra("apkName", "app_update.apk");
										i.putExtra("apkUrl", apkUrl);
										i.putExtra("md5", md5);
										mActivity.startService(i);
									}
								});
						dialog.show();
					} else {
						dialog = Utility.createNewVersionDialog(mActivity,
								text, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent i = new Intent(
												mActivity,
												DownloadAppService.class);
										i.putExtra("apkName", "app_update.apk");
										i.putExtra("apkUrl", apkUrl);
										i.putExtra("md5", md5);
										mActivity.startService(i);
									}
								});
						dialog.show();
					}

				}
			} else {
				// When the result flag is false, the server's message is shown as a long toast.
				Toast.makeText(mActivity, msg.getMsg(), Toast.LENGTH_LONG)
						.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}


	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
