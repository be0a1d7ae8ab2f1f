package com.dravivex.aside.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.MApplication;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.UserInfo;
import com.dravivex.qiniu.QiNiuToken;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.apache.http.Header;

/**
 * 个人资料 <br>
 * Avatar, nickname and signature of the "user_info" extra, and logging out. The signature is
 * edited on its own page (activity_user_signature, menu signature) inside this screen. Once
 * anything changed, leaving returns result 200 with an Intent, so the caller reloads the profile
 * and the list.
 */
public class UserInfoSettingActivity extends BaseActivity {

	private static final int REQUEST_PICK_AVATAR = 1;

	private UserInfo userInfo;
	private ImageView ivAvatar;
	private TextView tvNickname;
	private TextView tvSignature;
	private EditText etSignature;
	/** 正在编辑签名 */
	private boolean isSignatureShow = false;
	/** 资料有改动 */
	private boolean changed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ExitApplication.getInstance().addActivity(this);
		userInfo = (UserInfo) getIntent().getSerializableExtra("user_info");
		loadingDialog = Utility.createLoadingDialog(context, "提交中..");
		showSetting();
	}

	private void showSetting() {
		isSignatureShow = false;
		setContentView(R.layout.activity_user_info_setting);
		setTitle("个人资料");
		invalidateOptionsMenu();

		ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
		tvNickname = (TextView) findViewById(R.id.tv_nickname);
		tvSignature = (TextView) findViewById(R.id.tv_signature);
		if (!TextUtils.isEmpty(userInfo.getUserAvatar())) {
			ImageLoader.getInstance().displayImage(userInfo.getUserAvatar(), ivAvatar);
		} else {
			ivAvatar.setImageResource(R.drawable.ic_avatar_def2);
		}
		tvNickname.setText(userInfo.getUserName());
		if (!TextUtils.isEmpty(userInfo.getUserIntro())) {
			tvSignature.setText(userInfo.getUserIntro());
		} else {
			tvSignature.setText("设置签名");
		}

		findViewById(R.id.ll_avatar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, REQUEST_PICK_AVATAR);
			}
		});
		findViewById(R.id.ll_nick_name).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editNickname();
			}
		});
		findViewById(R.id.ll_signature).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSignature();
			}
		});
		findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.createConfrmDialog(context, "确定要退出登录吗？", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
				}).show();
			}
		});
	}

	private void showSignature() {
		isSignatureShow = true;
		setContentView(R.layout.activity_user_signature);
		setTitle("个性签名");
		invalidateOptionsMenu();
		etSignature = (EditText) findViewById(R.id.et_signature);
		if (!TextUtils.isEmpty(userInfo.getUserIntro())) {
			etSignature.setText(userInfo.getUserIntro());
			etSignature.setSelection(userInfo.getUserIntro().length());
		}
	}

	private void editNickname() {
		final EditText etName = new EditText(context);
		etName.setSingleLine(true);
		etName.setText(userInfo.getUserName());
		new AlertDialog.Builder(context).setTitle("修改昵称").setView(etName)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String name = etName.getText().toString().trim();
						if (TextUtils.isEmpty(name)) {
							showToast("昵称不能为空");
							return;
						}
						loadingDialog.show();
						HttpRequestHelper.getInstance(context).changeUserName(name, new SavedHandler() {
							@Override
							void saved() {
								userInfo.setUserName(name);
								tvNickname.setText(name);
								saveLocal("user_name", name);
								changed = true;
							}
						});
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private void saveSignature() {
		final String signature = etSignature.getText().toString().trim();
		loadingDialog.show();
		HttpRequestHelper.getInstance(context).changeSignature(signature, new SavedHandler() {
			@Override
			void saved() {
				userInfo.setUserIntro(signature);
				Preferences.setSignature(signature);
				changed = true;
				showSetting();
			}
		});
	}

	/**
	 * Token, upload to the cloud store, then the new URL is set as the avatar.
	 */
	private void uploadAvatar(final String path) {
		final String ext = path.lastIndexOf('.') > 0 ? path.substring(path.lastIndexOf('.') + 1).toLowerCase() : "jpg";
		loadingDialog.show();
		HttpRequestHelper.getInstance(context).getUploadToken(ext, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					final QiNiuToken token = new QiNiuToken(getJsonObject(responseBody));
					if (!token.isResult()) {
						loadingDialog.dismiss();
						showToast("头像上传失败");
						return;
					}
					HttpRequestHelper.getInstance(context).uploadPicture(token.getResKey(), token.getUploadToken(), new File(path), new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							changeAvatar("http://" + token.getHost() + "/" + token.getResKey());
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							loadingDialog.dismiss();
							showToast("头像上传失败");
						}
					});
				} catch (Exception e) {
					loadingDialog.dismiss();
					showToast("头像上传失败");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				loadingDialog.dismiss();
				showToast(getString(R.string.network_error));
			}
		});
	}

	private void changeAvatar(final String url) {
		HttpRequestHelper.getInstance(context).changeAvatar(url, new SavedHandler() {
			@Override
			void saved() {
				userInfo.setUserAvatar(url);
				ImageLoader.getInstance().displayImage(url, ivAvatar);
				saveLocal("user_avatar", url);
				changed = true;
			}
		});
	}

	/**
	 * Keeps the stored account name and avatar, which messages are sent with, in step with the
	 * profile.
	 */
	private void saveLocal(String key, String value) {
		SharedPreferences.Editor editor = MApplication.mDefaultPref.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * A wechat account logs out of wechat; any other account is a phone login.
	 */
	private void logout() {
		AsyncHttpResponseHandler handler = new SavedHandler() {
			@Override
			void saved() {
				Preferences.setLogin(false);
				changed = true;
				back();
			}
		};
		loadingDialog.show();
		if (userInfo.getUserType() == UserInfo.TYPE_WECHAT) {
			HttpRequestHelper.getInstance(context).logoutWechat(handler);
		} else {
			HttpRequestHelper.getInstance(context).logoutPhoneNumber(handler);
		}
	}

	private void back() {
		if (isSignatureShow) {
			showSetting();
			return;
		}
		if (changed) {
			setResult(200, new Intent());
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK_AVATAR && resultCode == RESULT_OK && data != null) {
			Uri uri = data.getData();
			String path = null;
			Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
				cursor.close();
			}
			// A file:// answer carries the path itself.
			if (path == null) {
				path = uri.getPath();
			}
			uploadAvatar(path);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (isSignatureShow) {
			getMenuInflater().inflate(R.menu.signature, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				back();
				break;
			case R.id.action_compled:
				saveSignature();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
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

	/**
	 * Closes the loading dialog, shows the server's message, and runs saved() when it accepted.
	 */
	private abstract class SavedHandler extends AsyncHttpResponseHandler {
		abstract void saved();

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			loadingDialog.dismiss();
			try {
				Message msg = new Message(getJsonObject(responseBody));
				showToast(msg.getMsg());
				if (msg.isResult()) {
					saved();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			loadingDialog.dismiss();
			showToast(getString(R.string.network_error));
		}
	}
}
