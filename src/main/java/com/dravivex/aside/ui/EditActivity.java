package com.dravivex.aside.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.poi.Place;
import com.dravivex.aside.poi.PlaceActivity;
import com.dravivex.qiniu.QiNiuResult;
import com.dravivex.qiniu.QiNiuToken;
import com.dravivex.util.DirUtil;
import com.dravivex.util.DraftUtil;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.dravivex.widget.TweetEdit;
import com.dravivex.widget.photo.adapter.AlbumGridViewAdapter;
import com.dravivex.widget.photo.adapter.ShowAdapter;
import com.dravivex.widget.photo.util.ImageBucket;
import com.dravivex.widget.photo.util.ImageItem;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.http.Header;

/**
 * 发言编辑 <br>
 * Text, up to 4 photos, a place and anonymity. Without extras the post goes to the timeline;
 * "is_topic" with "topic_id"/"topic_title" posts into that topic, and "is_msg_bord" with "id"
 * ("me" or a user id) posts onto that message board. A successful post ends with result 200.
 * Photos are uploaded one by one with the tokens from getUploadTokens before the post is sent.
 */
public class EditActivity extends BaseActivity {

	private static final int REQUEST_CAMERA = 108;
	private static final int MAX_IMG = 4;

	private EditText etContent;
	private TextView tvAddress;
	private View ivDelAddress;
	private ImageView ivStealthPost;
	private View llContent;
	/** 已选的照片，最后一格是添加按钮 */
	private ShowAdapter showAdapter;
	/** 相册，选照片时盖住编辑区 */
	private GridView gvAlbum;
	private AlbumGridViewAdapter albumAdapter;
	private boolean isAlbumShow = false;
	private MenuItem finishItem;

	private boolean isMsgBord;
	private String boardUserId;
	private int topicId;
	private boolean isAnonymous = false;
	private Place place;
	private File cameraFile;
	private DraftUtil draftUtil;
	private boolean isSpeak = true;
	private String isSpeakMsg = "";
	private String title;

	private String content;
	private ArrayList<ImageItem> images;
	private ArrayList<QiNiuToken> tokens;
	private ArrayList<QiNiuResult> results;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ExitApplication.getInstance().addActivity(this);

		isMsgBord = getIntent().getBooleanExtra("is_msg_bord", false);
		boardUserId = getIntent().getStringExtra("id");
		boolean isTopic = getIntent().getBooleanExtra("is_topic", false);
		topicId = getIntent().getIntExtra("topic_id", 0);
		title = isMsgBord ? "留言" : "发言";
		setTitle(title);

		loadingDialog = Utility.createLoadingDialog(context, "发送中..");
		// Read the posting permission once per screen, as the reply screens do for comments.
		isSpeak = Preferences.isAlowThread();
		isSpeakMsg = Preferences.getNotAllThreadMsg();

		llContent = findViewById(R.id.ll_content);
		TextView tvTopic = (TextView) findViewById(R.id.tv_topic);
		if (isTopic) {
			tvTopic.setVisibility(View.VISIBLE);
			tvTopic.setText("#" + getIntent().getStringExtra("topic_title") + "#");
		} else {
			tvTopic.setVisibility(View.GONE);
		}

		etContent = (EditText) findViewById(R.id.et_content);
		TweetEdit tweetEdit = new TweetEdit(etContent, (TextView) findViewById(R.id.tv_et_cnt));
		tweetEdit.setMax_tweet_length(140);

		GridView gvImg = (GridView) findViewById(R.id.noScrollgridview);
		showAdapter = new ShowAdapter(context);
		gvImg.setAdapter(showAdapter);
		gvImg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The last cell is the add button; every other cell offers to remove its photo.
				if ("add".equals(showAdapter.getItem(position).getThumbnailPath())) {
					choosePhoto();
				} else {
					new AlertDialog.Builder(context).setItems(R.array.edit_items_del,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == 0) {
										showAdapter.del(position);
									}
								}
							}).show();
				}
			}
		});
		findViewById(R.id.ll_insert_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (showAdapter.getSelectImages().size() >= MAX_IMG) {
					showToast("你最多只能选择" + MAX_IMG + "张照片");
				} else {
					choosePhoto();
				}
			}
		});

		gvAlbum = (GridView) findViewById(R.id.myGrid);

		tvAddress = (TextView) findViewById(R.id.tv_address);
		ivDelAddress = findViewById(R.id.iv_del_address);
		findViewById(R.id.ll_add_location).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(context, PlaceActivity.class), PlaceActivity.REQUEST_POI_INFO);
			}
		});
		ivDelAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				place = null;
				tvAddress.setText("添加地点");
				ivDelAddress.setVisibility(View.GONE);
			}
		});

		ivStealthPost = (ImageView) findViewById(R.id.iv_stealth_post);
		ivStealthPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isAnonymous = !isAnonymous;
				ivStealthPost.setImageResource(isAnonymous ? R.drawable.ic_img_checked : R.drawable.ic_img_uncheck);
			}
		});

		draftUtil = new DraftUtil(this);
		draftUtil.loadDraft(etContent, new DraftUtil.LoadDraftListener() {
			@Override
			public void result(Uri uri, int ptype) {
				if (uri != null) {
					addImage(uri.getPath());
				}
			}
		});
	}

	private void addImage(String path) {
		ImageItem item = new ImageItem();
		item.setImagePath(path);
		ArrayList<ImageItem> list = new ArrayList<ImageItem>();
		list.add(item);
		showAdapter.loadMore(list);
	}

	private void choosePhoto() {
		new AlertDialog.Builder(context).setItems(R.array.edit_pic_items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							// 拍照
							cameraFile = new File(DirUtil.getStoragePath(DirUtil.PHOTO_PATH), System.currentTimeMillis() + ".jpg");
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
							startActivityForResult(intent, REQUEST_CAMERA);
						} else {
							chooseAlbum();
						}
					}
				}).show();
	}

	/**
	 * Groups the phone's pictures by folder, newest first. With one folder its pictures open at
	 * once; otherwise the user picks the folder.
	 */
	private void chooseAlbum() {
		final ArrayList<ImageBucket> buckets = getImageBuckets();
		if (buckets.size() == 0) {
			showToast("没有找到图片");
		} else if (buckets.size() == 1) {
			showAlbum(buckets.get(0));
		} else {
			String[] names = new String[buckets.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = buckets.get(i).bucketName + "(" + buckets.get(i).count + ")";
			}
			new AlertDialog.Builder(context).setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showAlbum(buckets.get(which));
				}
			}).show();
		}
	}

	private ArrayList<ImageBucket> getImageBuckets() {
		LinkedHashMap<String, ImageBucket> map = new LinkedHashMap<String, ImageBucket>();
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
				null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				String name = cursor.getString(1);
				ImageBucket bucket = map.get(name);
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketName = name;
					bucket.imageList = new ArrayList<ImageItem>();
					map.put(name, bucket);
				}
				ImageItem item = new ImageItem();
				item.setImagePath(path);
				bucket.imageList.add(item);
				bucket.count++;
			}
			cursor.close();
		}
		return new ArrayList<ImageBucket>(map.values());
	}

	/**
	 * The album grid starts with the photos already chosen checked, so finishing replaces the
	 * chosen photos with the album's checked list.
	 */
	private void showAlbum(ImageBucket bucket) {
		albumAdapter = new AlbumGridViewAdapter(context);
		albumAdapter.setOnItemClickListener(new AlbumGridViewAdapter.OnItemClickListener() {
			@Override
			public void onItemClick() {
				if (finishItem != null) {
					finishItem.setTitle("完成(" + albumAdapter.getCheckedList().size() + "/" + MAX_IMG + ")");
				}
			}
		});
		albumAdapter.setCheckItems(showAdapter.getSelectImages());
		albumAdapter.refresh(bucket.imageList);
		gvAlbum.setAdapter(albumAdapter);
		gvAlbum.setVisibility(View.VISIBLE);
		llContent.setVisibility(View.GONE);
		isAlbumShow = true;
		setTitle(bucket.bucketName);
		invalidateOptionsMenu();
	}

	private void closeAlbum() {
		gvAlbum.setVisibility(View.GONE);
		llContent.setVisibility(View.VISIBLE);
		isAlbumShow = false;
		setTitle(title);
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (isAlbumShow) {
			getMenuInflater().inflate(R.menu.photo, menu);
			finishItem = menu.findItem(R.id.action_finish);
			finishItem.setTitle("完成(" + albumAdapter.getCheckedList().size() + "/" + MAX_IMG + ")");
		} else {
			getMenuInflater().inflate(R.menu.edit, menu);
			finishItem = null;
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
			case R.id.action_finish:
				showAdapter.refresh(albumAdapter.getCheckedList());
				closeAlbum();
				break;
			case R.id.action_menu_send:
				// Checks run before anything is sent: permission, then empty text, then length.
				if (!isSpeak) {
					Toast.makeText(context, isSpeakMsg, Toast.LENGTH_LONG).show();
					break;
				}
				content = etContent.getText().toString();
				if (content.replace("\n", "").trim().length() == 0) {
					showToast(getString(R.string.send_msg_no_content));
					break;
				}
				float overtop = Utility.charCount(content) - 140;
				if (overtop > 0) {
					showToast(MessageFormat.format(getString(R.string.overtop_edit_limited), overtop));
				} else {
					send();
				}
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

	/**
	 * Leaves the album first. Leaving the editor goes through the draft check, which finishes the
	 * screen itself, at once or after asking whether to keep the text.
	 */
	private void back() {
		if (isAlbumShow) {
			closeAlbum();
		} else {
			ArrayList<ImageItem> selected = showAdapter.getSelectImages();
			String imgPath = selected.size() > 0 ? selected.get(0).getImagePath() : "";
			draftUtil.saveDraft(etContent.getText().toString(), imgPath, selected.size() > 0 ? 1 : 0);
		}
	}

	private void send() {
		loadingDialog.show();
		images = showAdapter.getSelectImages();
		results = new ArrayList<QiNiuResult>();
		if (images.size() == 0) {
			postThread();
		} else {
			getUploadTokens();
		}
	}

	/**
	 * One token per photo; the extensions go as one comma-separated list, in photo order.
	 */
	private void getUploadTokens() {
		StringBuilder exts = new StringBuilder();
		for (int i = 0; i < images.size(); i++) {
			String path = images.get(i).getImagePath();
			String ext = path.lastIndexOf('.') > 0 ? path.substring(path.lastIndexOf('.') + 1).toLowerCase() : "jpg";
			if (i > 0) {
				exts.append(",");
			}
			exts.append(ext);
		}
		HttpRequestHelper.getInstance(context).getUploadTokens(exts.toString(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					Message msg = new Message(getJsonObject(responseBody));
					if (msg.isResult()) {
						tokens = QiNiuToken.getTokens(msg.getDataArray());
						if (tokens.size() >= images.size()) {
							upload(0);
							return;
						}
					}
					loadingDialog.dismiss();
					showToast("图片上传失败");
				} catch (Exception e) {
					loadingDialog.dismiss();
					showToast("图片上传失败");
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

	/**
	 * Uploads photo index, then the next one; the post is sent after the last upload.
	 */
	private void upload(final int index) {
		final QiNiuToken token = tokens.get(index);
		try {
			HttpRequestHelper.getInstance(context).uploadPicture(token.getResKey(), token.getUploadToken(),
					new File(images.get(index).getImagePath()), new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							results.add(new QiNiuResult(token));
							if (index + 1 < images.size()) {
								upload(index + 1);
							} else {
								postThread();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							loadingDialog.dismiss();
							showToast("图片上传失败");
						}
					});
		} catch (Exception e) {
			// The photo file is gone or unreadable.
			loadingDialog.dismiss();
			showToast("图片不存在");
			e.printStackTrace();
		}
	}

	private void postThread() {
		HttpRequestHelper.getInstance(context).postImagesThread(topicId, boardUserId, content, results, place,
				isAnonymous, isMsgBord, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						loadingDialog.dismiss();
						try {
							Message msg = new Message(getJsonObject(responseBody));
							showToast(msg.getMsg());
							if (msg.isResult()) {
								// The text is posted, so a draft of it is no longer needed.
								draftUtil.deleteDraftFromPf();
								// The callers refresh their lists on result 200.
								setResult(200);
								finish();
							}
						} catch (Exception e) {
							showToast(getString(R.string.send_msg_error));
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == PlaceActivity.REQUEST_POI_INFO && data != null) {
			place = (Place) data.getSerializableExtra("poi");
			tvAddress.setText(place.getName());
			ivDelAddress.setVisibility(View.VISIBLE);
		} else if (requestCode == REQUEST_CAMERA) {
			addImage(cameraFile.getPath());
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
