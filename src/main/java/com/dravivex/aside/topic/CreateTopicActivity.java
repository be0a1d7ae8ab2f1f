/*
 * Entry screen for creating a topic, built around one button. Logged out, the button opens login;
 * each onResume while logged in relabels it, points it at ChoiceTopicTypeActivity and asks the
 * server for the user's privilege. A reply that forbids creating shows the server's message on the
 * button and disables it.
 */
package com.dravivex.aside.topic;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.ui.LoginActivity;
import com.dravivex.util.ExitApplication;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

/**
 * 创建话题Activity
 */
public class CreateTopicActivity extends BaseActivity {

	/** 是否允许创建话题*/
	private boolean allowCreateForum;
	/** 提示消息*/
	private String tipMsg;
	/** 创建话题按钮*/
	private TextView tvCreateTopic;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ExitApplication.getInstance().addActivity(this);
		setTitle("创建话题");
		setContentView(R.layout.activity_create_topic);
		tvCreateTopic = (TextView) findViewById(R.id.btn_create_topic);
		// Only the logged-out case is set up here; onResume replaces this text and listener once
		// the user is logged in, so coming back from login updates the button.
		if (!Preferences.isLogin()) {
			tvCreateTopic.setText("登录创建话题");
			tvCreateTopic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(context, LoginActivity.class));
				}
			});
		}

	}

	/** 获取当前用户话题规则 */
	private void getUserPrivilege() {
		// Called from every onResume while logged in, so the privilege is checked again each time
		// the screen returns.
		HttpRequestHelper.getInstance(context).getUserPrivilege(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					Message msg = new Message(getJsonObject(responseBody));
					if (msg.isResult()) {
						allowCreateForum = msg.getData().getBoolean("allow_create_forum");
						tipMsg = msg.getData().getString("allow_create_forum_message");
						// The button shows the server's message instead of its label, takes a
						// greyed background and stops taking clicks.
						if (!allowCreateForum) {
							tvCreateTopic.setText(tipMsg);
							tvCreateTopic.setBackgroundResource(R.drawable.ic_btn_unclick_bg);
							tvCreateTopic.setClickable(false);
						}
					}

				} catch (Exception e) {
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

			}
		});
	}
	
	@Override protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The listener set here leads to the type chooser and closes this screen.
		if (Preferences.isLogin()) {
			tvCreateTopic.setText("创建话题");
			tvCreateTopic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(context, ChoiceTopicTypeActivity.class));
					finish();
				}
			});

			getUserPrivilege();
		}
		
	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
