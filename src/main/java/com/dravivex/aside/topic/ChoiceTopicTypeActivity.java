/*
 * Lets the user pick one of four topic kinds; each tap opens EditTopicActivity with extras for
 * that kind and closes this chooser, so going back from the editor skips it.
 */
package com.dravivex.aside.topic;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 选择话题类型Activity
 * 
 */
public class ChoiceTopicTypeActivity extends BaseActivity implements View.OnClickListener {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("选择话题类型");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_topic_type_choice);
		findViewById(R.id.ll_topic_nor).setOnClickListener(this);
		findViewById(R.id.ll_topic_pic).setOnClickListener(this);
		findViewById(R.id.ll_topic_spe).setOnClickListener(this);
		findViewById(R.id.ll_topic_private).setOnClickListener(this);
	}
	

	@Override public boolean onOptionsItemSelected(MenuItem item) {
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

	@Override public void onClick(View v) {
		Intent intent = new Intent(context, EditTopicActivity.class);
		// Picture sets forceImage, peer sets participantType to 1 and private sets forceAnonymous;
		// the plain kind adds no extra, so the editor keeps its defaults (participantType 99, both
		// flags false).
		switch (v.getId()) {
			case R.id.ll_topic_pic://图片话题
				intent.putExtra("forceImage", true);
				break;

			case R.id.ll_topic_spe://同行话题
				intent.putExtra("participantType", 1);
				break;

			case R.id.ll_topic_private://私密话题
				intent.putExtra("forceAnonymous", true);
				break;
			case R.id.ll_topic_nor://普通话题
				break;
		}
		startActivity(intent);
		finish();
	}
	
	@Override protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
