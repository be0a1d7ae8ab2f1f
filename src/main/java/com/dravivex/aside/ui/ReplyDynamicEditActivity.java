/*
 * Edits and sends a reply to a comment, with an emoji panel and a live count of the characters
 * left out of 140. The target url comes from the intent, and the stored latitude and longitude are
 * sent with the text. Sending checks the counter and emptiness, locks the editor behind a progress
 * dialog, and on a true server result finishes with RESULT_OK and is_need_refresh_comment true.
 * Back and home also return RESULT_OK, but with the flag still false.
 */
package com.dravivex.aside.ui;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.aside.BaseFragmentActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.emoji.EmojiEditText;
import com.dravivex.emoji.EmojiFragment;
import com.dravivex.emoji.EmojiGridFragment;
import com.dravivex.emoji.entity.Emoji;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplyDynamicEditActivity extends BaseFragmentActivity implements
		EmojiFragment.OnEmojiBackspaceClickedListener,
		EmojiGridFragment.OnEmojiClickedListener {
	private EmojiEditText mEditText;
	private ProgressDialog loadingDialog;
	Dialog dialog = null;
	private Context context;
	/**
	 * Filled only at send time, as "longitude,latitude".
	 */
	private String location = "";
	/**
	 * Reply endpoint passed in the intent; it goes unchanged to replyThreadComment.
	 */
	private String url;
	private TextView tvWordsCnt;
	/**
	 * Turns true only on a successful reply, just before the activity finishes with it.
	 */
	private boolean needRefresh = false;
	/**
	 * Holds the emoji fragment; GONE and VISIBLE are toggled by the face button, the delayed
	 * handler and taps on the text.
	 */
	private View mEmojiFrameLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("回复评论");
		url = getIntent().getStringExtra("url");
		context = this;
		setContentView(R.layout.edit_reply);
		ExitApplication.getInstance().addActivity(this);
		mEditText = (EmojiEditText) findViewById(R.id.et_comment);
		// Tapping the text hides the emoji panel so it does not share the screen with the
		// keyboard.
		mEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEmojiFrameLayout.setVisibility(View.GONE);
			}
		});
		tvWordsCnt = (TextView) findViewById(R.id.tv_text_limit);
		View btnCancelWords = findViewById(R.id.ll_text_limit_unit);
		btnCancelWords.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The confirm dialog appears only when there is text, so an empty field clears
				// silently without asking.
				String sNowInput = mEditText.getText().toString();
				if (!TextUtils.isEmpty(sNowInput)) {
					dialog = Utility.createConfrmDialog(context,
							getString(R.string.confirm_delete),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									mEditText.setText("");
								}
							});
					dialog.show();
				}
			}
		});

		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 剩余可输入字数，上限为140
				int leftWordsNum = (int) Math.floor(140.0F - Utility.charCount(mEditText
						.getText().toString()));
				// Rounded down, so a count of 3.5 leaves 136.5, shown as 136, and 140.5 leaves
				// -0.5, shown as -1 and refused on send. Zero or less turns the counter red.
				tvWordsCnt.setText(String.valueOf(leftWordsNum));
				tvWordsCnt.setTextColor(leftWordsNum > 0 ? 0xffcfcfcf
						: 0xffff0000);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		findViewById(R.id.ib_insert_face).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The keyboard is hidden first and the panel is shown 500 ms later through
						// mHandler, so the two do not show together.
						if (mEmojiFrameLayout.getVisibility() == View.GONE) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									mEditText.getWindowToken(), 0);
							mHandler.sendEmptyMessageDelayed(0, 500);
						} else {
							mEmojiFrameLayout.setVisibility(View.GONE);
						}
					}
				});

		mEmojiFrameLayout = findViewById(R.id.emoji_frame);

		// The emoji grid is added to the frame once, here; later the frame is only shown or
		// hidden.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.emoji_frame, EmojiFragment.newInstance(false))
				.commit();
	}

	/**
	 * Only message 0, posted by the face button, makes the panel visible.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				mEmojiFrameLayout.setVisibility(View.VISIBLE);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feedback, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns the refresh flag the same way as home, so the caller always gets RESULT_OK.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("is_need_refresh_comment", needRefresh);
			setResult(RESULT_OK, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isTrue = true;
		switch (item.getItemId()) {
		case R.id.action_menu_send:
			// The limit is read back from the counter's text, so a count that rounds below 0, such
			// as -1, blocks the send.
			if (Integer.valueOf(tvWordsCnt.getText().toString()) < 0) {
				Toast.makeText(context, "字数超过限制!", Toast.LENGTH_SHORT).show();
				return true;
			}
			if (TextUtils.isEmpty(mEditText.getText().toString())) {
				Toast.makeText(context, "回复内容为空!", Toast.LENGTH_SHORT).show();
				return true;
			}
			onSendBegin();
			// Both stored coordinates are parsed as doubles and joined longitude first, e.g. lat
			// 31.2 and lon 121.5 give "121.5,31.2".
			double lat = Double.parseDouble(Preferences.getLat());
			double lon = Double.parseDouble(Preferences.getLon());
			location = lon + "," + lat;
			String content = mEditText.getText().toString();
			HttpRequestHelper.getInstance(context).replyThreadComment(url,
					content, location, new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							// The dialog is closed and the text re-enabled before parsing, so a
							// refused reply leaves the text editable for another try.
							onSendSuccess();
							try {
								com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(new JSONObject(
										new String(responseBody)));
								if (msg.isResult()) {
									Toast.makeText(context, msg.getMsg(), Toast.LENGTH_SHORT)
											.show();
									needRefresh = true;
									Intent intent = new Intent();
									intent.putExtra("is_need_refresh_comment",
											needRefresh);
									setResult(RESULT_OK, intent);
									finish();
								} else {
									Toast.makeText(context, msg.getMsg(), Toast.LENGTH_SHORT)
											.show();
								}
							} catch (JSONException e) {
								// A reply body that is not JSON is reported as a send error even
								// though the request itself succeeded.
								Toast.makeText(context,
										R.string.send_msg_error, Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							onSendFailure();
							Toast.makeText(context, R.string.send_msg_error, Toast.LENGTH_SHORT)
									.show();
						}
					});
			break;
		case android.R.id.home:
			// Home gives the same result as back; needRefresh is false here because success
			// finishes the activity itself.
			Intent intent = new Intent();
			intent.putExtra("is_need_refresh_comment", needRefresh);
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			isTrue = super.onOptionsItemSelected(item);
		}
		return isTrue;
	}

	private void onSendBegin() {
		disableEntry();
		loadingDialog = ProgressDialog.show(context, "",
				getString(R.string.sending), true);
		if (loadingDialog != null) {
			// The user can dismiss the dialog, but the request keeps running and its callbacks
			// still fire.
			loadingDialog.setCancelable(true);
		}
	}

	private void onSendSuccess() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		enableEntry();
	}

	/**
	 * Same steps as success, so the editor is re-enabled whichever way the request ends.
	 */
	private void onSendFailure() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		enableEntry();
	}

	private void enableEntry() {
		mEditText.setEnabled(true);
	}

	private void disableEntry() {
		mEditText.setEnabled(false);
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

	@Override
	public void onEmojiClicked(Emoji emoji) {
		// Inserting through the edit text triggers the TextWatcher, so emojis count against the
		// 140 limit too.
		EmojiFragment.input(mEditText, emoji);
	}

	@Override
	public void onEmojiBackspaceClicked(View v) {
		EmojiFragment.backspace(mEditText);
	}
}
