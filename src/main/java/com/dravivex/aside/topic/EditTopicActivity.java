/*
 * Form for creating a topic, with the title capped at 11 characters and the intro at 50 by
 * TweetEdit counters. Intent extras from ChoiceTopicTypeActivity preset participantType,
 * forceImage, forceAnonymous and isOpen. Three radio pairs then set type (0 or 2), participantType
 * (99 or 1) and isOpen (1 or 0) and swap their text colours. The create button and the send menu
 * item run the same empty checks before createTopic posts everything. On success it opens
 * MyCreateTopicListActivity and closes; on a refused result it shows the server's message and
 * keeps the form filled.
 */
package com.dravivex.aside.topic;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.Topic;
import com.dravivex.util.Utility;
import com.dravivex.widget.TweetEdit;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

/**
 * 创建话题 <br>
 * 参数说明<br/>
 * isOpen:话题是否公开<br/> type：话题类型<br/> participantType:同行话题<br/> forceImage：是否是图片话题<br/>
 * forceAnonymous：是否私密话题
 */
public class EditTopicActivity extends BaseActivity {
	/** 话题标题 */
	private EditText etTitle;
	/** 话题简介 */
	private EditText etContent;
	/** 选择限定城市 */
	private RadioButton rbCity;
	/** 选择全国 */
	private RadioButton rbContry;
	/** 仅同行参与 */
	private RadioButton rbMe;
	/** 所有人 */
	private RadioButton rbAll;
	/** 公开 */
	private RadioButton rbOpen;
	/** 不公开 */
	private RadioButton rbClose;
	/** 简介输入框的字数控制类 */
	private TweetEdit tweetEdit;
	/** 话题是否公开 */
	int isOpen = 1;
	/** 话题类型,0全国 2限定城市 */
	int type = 0;
	/** 同行话题 99所有人可参与 1仅同行参与 */
	int participantType = 99;
	/** 图片话题 */
	boolean forceImage = false;
	/** 是否是私密话题 */
	boolean forceAnonymous = false;
	/**
	 * Counter for the title field; tweetEdit does the same for the intro.
	 */
	TweetEdit mLimitEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_edit);
		setTitle("创建话题");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The radio buttons are not set from these values here, so a value read from the intent
		// holds until the user changes the matching pair.
		isOpen=getIntent().getIntExtra("isOpen", 1);
		participantType=getIntent().getIntExtra("participantType", 99);
		forceImage=getIntent().getBooleanExtra("forceImage",false);
		forceAnonymous=getIntent().getBooleanExtra("forceAnonymous",false);
		etTitle = (EditText) findViewById(R.id.et_title);
		etContent = (EditText) findViewById(R.id.et_content);
		TextView tvCnt = (TextView) findViewById(R.id.tv_cnt);
		TextView tvContentCnt = (TextView) findViewById(R.id.tv_content_cnt);
		mLimitEditText = new TweetEdit(etTitle, tvCnt);
		// The counters cap the title at 11 characters and the intro at 50.
		mLimitEditText.setMax_tweet_length(11);
		tweetEdit = new TweetEdit(etContent, tvContentCnt);
		tweetEdit.setMax_tweet_length(50);
		
		// Replaces the base dialog with one carrying its own text.
		loadingDialog = Utility.createLoadingDialog(context, "提交中..");
		rbCity = (RadioButton) findViewById(R.id.rb_city);
		rbContry = (RadioButton) findViewById(R.id.rb_contry);
		// Only one button of each pair has a listener; its unchecked branch covers the other
		// button being chosen. For example, picking rbContry unchecks rbCity, which sets type back
		// to 0.
		rbCity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					type = 2;
					rbCity.setTextColor(
							getResources().getColor(R.color.white));
					rbContry.setTextColor(
							getResources().getColor(R.color.home_tab_text_color_press));
				} else {
					type = 0;
					rbCity.setTextColor(
							getResources().getColor(R.color.home_tab_text_color_press));
					rbContry.setTextColor(getResources()
							.getColor(R.color.white));
				}
			}
		});
		rbMe = (RadioButton) findViewById(R.id.rb_me);
		rbAll = (RadioButton) findViewById(R.id.rb_all);
		// Checked gives 99 (anyone may take part); unchecked, meaning rbMe was chosen, gives 1
		// (peers only).
		rbAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					participantType = 99;
					rbAll.setTextColor(
							getResources().getColor(R.color.white));
					rbMe.setTextColor(
							getResources().getColor(R.color.home_tab_text_color_press));
				} else {
					participantType = 1;
					rbAll.setTextColor(
							getResources().getColor(R.color.home_tab_text_color_press));
					rbMe.setTextColor(getResources()
							.getColor(R.color.white));
				}
			}
		});
		rbOpen = (RadioButton) findViewById(R.id.rb_open);
		rbClose = (RadioButton) findViewById(R.id.rb_close);
		// Checked gives 1 (public); unchecked, meaning rbClose was chosen, gives 0.
		rbOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					isOpen = 1;
					rbOpen.setTextColor(
							getResources().getColor(R.color.white));
					rbClose.setTextColor(
							getResources().getColor(R.color.home_tab_text_color_press));
				} else {
					isOpen = 0;
					rbOpen.setTextColor(
							getResources().getColor(R.color.home_tab_text_color_press));
					rbClose.setTextColor(getResources()
							.getColor(R.color.white));
				}
			}
		});
		View btnCreate = findViewById(R.id.btn_create_topic);
		btnCreate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String title = etTitle.getText().toString();
				String content = etContent.getText().toString();
				// TextUtils.isEmpty rejects only empty text, so whitespace passes. The title is
				// checked first, so if both fields are empty only the title toast shows.
				if (TextUtils.isEmpty(title)) {
					showToastCenter("话题名称为空");
				} else if (TextUtils.isEmpty(content)) {
					showToastCenter("话题简介为空");
				} else {
					createTopic(title,content);
				}

			}
		});

	}
	
	/**
	 * 创建话题
	 * @param title
	 * @param content
	 */
	private void createTopic(String title,String content){
		// Only title and content go in the Topic; type, isOpen, the two flags and participantType
		// are passed to the request separately.
		Topic topic = new Topic(title);
		topic.setContent(content);
		try {
			HttpRequestHelper
			.getInstance(context)
			.createTopic(type, isOpen,
					forceAnonymous, forceImage,
					participantType, topic,
							new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode,
								Header[] headers, byte[] responseBody) {
							try {
								Message msg = new Message(getJsonObject(responseBody));
								// A false result keeps the user on the form with the server's
								// message, so they can edit and send again.
								if(msg.isResult()){
									startActivity(new Intent(context, MyCreateTopicListActivity.class));
									finish();
								}else{
									showToastCenter(msg.getMsg());
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, byte[] responseBody,
								Throwable error) {

						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// Runs the same checks as the create button, so both paths send the same request.
			case R.id.action_menu_send:
				String title = etTitle.getText().toString();
				String content = etContent.getText().toString();
				if (TextUtils.isEmpty(title)) {
					showToastCenter("话题名称为空");
				} else if (TextUtils.isEmpty(content)) {
					showToastCenter("话题简介为空");
				} else {
					createTopic(title,content);
				}
				break;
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
