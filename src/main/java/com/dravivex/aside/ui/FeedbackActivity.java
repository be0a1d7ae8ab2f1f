package com.dravivex.aside.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Message;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

/**
 * 意见反馈: the user's text and an optional contact, sent with the send menu item. The screen
 * closes once the server accepts it.
 */
public class FeedbackActivity extends BaseActivity {

	private EditText etContent;

	private EditText etContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		ExitApplication.getInstance().addActivity(this);
		setTitle(R.string.feedback_label);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		etContent = (EditText) findViewById(R.id.feedback_et_content);
		etContact = (EditText) findViewById(R.id.feedback_et_contact);
	}

	private void send() {
		String content = etContent.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			showToastCenter(getString(R.string.feedback_submit_nodata));
			return;
		}
		// A second tap while the request runs sends nothing.
		if (isLoading)
			return;
		isLoading = true;
		loadingDialog.show();
		HttpRequestHelper.getInstance(context).feedback(content, etContact.getText().toString().trim(),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						loadEnd();
						try {
							Message msg = new Message(getJsonObject(responseBody));
							if (msg.isResult()) {
								showToast(getString(R.string.feedback_submit_success));
								finish();
							} else if (!TextUtils.isEmpty(msg.getMsg())) {
								showToast(msg.getMsg());
							} else {
								showToast(getString(R.string.feedback_submit_failed));
							}
						} catch (Exception e) {
							e.printStackTrace();
							showToast(getString(R.string.feedback_submit_failed));
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						error.printStackTrace();
						Utility.sendErrorToSentry(context, error);
						loadEnd();
						showToast(getString(R.string.network_error));
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feedback, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_menu_send:
			send();
			return true;
		default:
			return super.onOptionsItemSelected(item);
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
