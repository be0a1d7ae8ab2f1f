package com.dravivex.aside.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.AddTagAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.Tag;
import com.dravivex.aside.entity.UserInfo;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;

/**
 * 标签 <br>
 * The tags of the "userInfo" extra's user, followed by the other tags there are. Tapping a tag
 * attaches it to that user or takes it off again; a word typed in the box creates a new tag for
 * the user. Leaving returns "need_refresh", true once anything changed.
 */
public class TagListActivity extends BaseActivity {

	private String userId;
	private AddTagAdapter adapter;
	private EditText etTag;
	private boolean needRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_gv_list);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("标签");
		ExitApplication.getInstance().addActivity(this);

		UserInfo userInfo = (UserInfo) getIntent().getSerializableExtra("userInfo");
		// The Me tab can open this before its profile has loaded; the tags are then the user's own.
		userId = userInfo != null ? userInfo.getUserId() : Preferences.getAccountId();

		GridView gvTag = (GridView) findViewById(R.id.gv_tag);
		adapter = new AddTagAdapter(context);
		gvTag.setAdapter(adapter);
		gvTag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				attachTag(position);
			}
		});

		etTag = (EditText) findViewById(R.id.et_tag);
		etTag.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String word = etTag.getText().toString().trim();
					if (TextUtils.isEmpty(word)) {
						showToast("请输入标签");
					} else {
						createTag(word);
					}
					return true;
				}
				return false;
			}
		});

		loadingDialog.show();
		getTags();
	}

	/**
	 * The user's tags come first; the other tags follow, without the ones already shown.
	 */
	private void getTags() {
		HttpRequestHelper.getInstance(context).getMixedTags(userId, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				loadEnd();
				try {
					Message msg = new Message(getJsonObject(responseBody));
					if (msg.isResult()) {
						ArrayList<Tag> tags = Tag.getTags(msg.getData());
						ArrayList<Tag> others = new ArrayList<Tag>();
						for (Tag tag : Tag.getAllTags(msg.getData())) {
							boolean shown = false;
							for (Tag mine : tags) {
								if (mine.getId() == tag.getId()) {
									shown = true;
									break;
								}
							}
							if (!shown) {
								others.add(tag);
							}
						}
						adapter.refresh(tags);
						adapter.loadMore(others);
					} else {
						showToast(msg.getMsg());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				loadEnd();
				Utility.sendErrorToSentry(context, error);
				showToast(getString(R.string.network_error));
			}
		});
	}

	/**
	 * The server is asked first; the tag's look changes only once it agreed.
	 */
	private void attachTag(final int position) {
		HttpRequestHelper.getInstance(context).addOrRemoveTag(userId, adapter.getItem(position), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					Message msg = new Message(getJsonObject(responseBody));
					if (msg.isResult()) {
						adapter.refreshAttach(position);
						needRefresh = true;
					}
					showToast(msg.getMsg());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				showToast(getString(R.string.network_error));
			}
		});
	}

	private void createTag(String word) {
		loadingDialog.show();
		HttpRequestHelper.getInstance(context).createTag(userId, word, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				loadEnd();
				try {
					Message msg = new Message(getJsonObject(responseBody));
					showToast(msg.getMsg());
					if (msg.isResult()) {
						etTag.setText("");
						needRefresh = true;
						adapter.addOne(new Tag(msg.getData()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				loadEnd();
				showToast(getString(R.string.network_error));
			}
		});
	}

	private void back() {
		Intent intent = new Intent();
		intent.putExtra("need_refresh", needRefresh);
		setResult(RESULT_OK, intent);
		finish();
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
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			back();
			return true;
		}
		return super.onOptionsItemSelected(item);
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
