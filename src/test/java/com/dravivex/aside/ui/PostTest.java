/*
 * Drives the post editor end to end against the test server. setUp registers a ContentProvider
 * under MediaStore's authority, and fillAlbum backs it with real JPEG files, which is how the
 * editor's photo album is filled. startMain walks the splash and main screen, then drains their
 * queued starts so later lookups see only the test's own. Each test opens EditActivity from the
 * intent its caller started, fills in text, photos or a place, and sends through the menu. It then
 * checks the result on screen, or by reading the server as another device. The draft tests find
 * the editor's prompts through draftDialog.
 */
package com.dravivex.aside.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.GlobalSwitch;
import com.dravivex.aside.entity.Thread;
import com.dravivex.aside.poi.PlaceActivity;
import com.dravivex.aside.topic.TopicTimelineActivity;
import com.dravivex.util.Utility;
import com.dravivex.widget.photo.util.ImageItem;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Posting from the editor (text, album photos, place, anonymity; topic and boards) and drafts. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {

	/** Stands in for the device's media store (MediaStore.Images): the rows the media scanner adds for pictures. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * A new in-memory database per provider, created in onCreate and closed in shutdown, so
		 * each test starts with an empty album.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// Only these four columns exist. A projection or selection naming any other MediaStore
			// column makes the query throw.
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT, date_added INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Every URI is answered from the one table: the uri argument is ignored and no
			// grouping is applied.
			return db.query("images", projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row's id is appended to the caller's URI, giving the row's content URI.
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}

		@Override
		public void shutdown() {
			// Called from tearDown; the provider is not used after it.
			db.close();
		}

		/**
		 * The album needs none of these: there is no type, and deletes and updates change nothing.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private Application app;
	/**
	 * Kept from setUp so tearDown can close its database.
	 */
	private MediaProvider media;
	/**
	 * DATE_ADDED counter that carries across fillAlbum calls within a test. Each picture gets the
	 * next value, so later pictures and later folders sort as newer. For example, a first
	 * fillAlbum of three gives 1001, 1002 and 1003.
	 */
	private long added = 1000;

	@Before
	public void setUp() throws Exception {
		Hosts.start();
		app = RuntimeEnvironment.getApplication();
		// Creates the provider, runs its onCreate and registers it under MediaStore.AUTHORITY, so
		// the app's resolver queries on media URIs reach it.
		media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	@After
	public void tearDown() {
		media.shutdown();
	}

	/** The start as a user goes through it: the splash registers the device, the main screen fetches login_info. */
	private MainActivity startMain() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		Hosts.await(() -> Utility.loadObj("share_config", app) != null);
		// Runs the splash's main-looper work that falls due within three seconds of fake time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Stored searchTabs is taken as the sign that the main screen's startup loading has
		// finished.
		Hosts.await(() -> Utility.loadObj("searchTabs", app) != null);
		// Drains every start queued so far, so a test's next() or getNextStartedActivity sees only
		// the starts it causes.
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		return main;
	}

	/** Pictures in a folder, newest last, each a real JPEG of its own colour, and their media rows. */
	private List<File> fillAlbum(String folder, int n) throws Exception {
		// Folders are created under the public DCIM directory, and each media row points at the
		// real file path.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder);
		dir.mkdirs();
		List<File> files = new ArrayList<File>();
		for (int i = 0; i < n; i++) {
			// Width 16 + i and colour (40i, 200 - 40i, 90) make every file's bytes differ; for
			// example, i = 1 gives 17x12 in (40, 160, 90). n must stay at most 6, because at i = 6
			// the green value is -40 and Color throws.
			BufferedImage img = new BufferedImage(16 + i, 12, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = img.getGraphics();
			g.setColor(new Color(40 * i, 200 - 40 * i, 90));
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			File f = new File(dir, "IMG_" + i + ".jpg");
			ImageIO.write(img, "jpg", f);
			ContentValues v = new ContentValues();
			v.put(MediaStore.Images.Media.DATA, f.getPath());
			v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder);
			// Pre-incrementing gives this row a larger DATE_ADDED than every earlier row in the
			// test.
			v.put(MediaStore.Images.Media.DATE_ADDED, ++added);
			// Goes through the resolver to MediaProvider; a file without such a row is not listed
			// in the album.
			app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
			files.add(f);
		}
		return files;
	}

	/**
	 * Unlike People.next, it drops starts of other classes until one of cls appears, and fails
	 * once the queue is empty.
	 */
	private static Intent next(Application app, Class<?> cls) {
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null)
			if (i.getComponent().getClassName().equals(cls.getName()))
				return i;
		throw new AssertionError("not started: " + cls.getSimpleName());
	}

	/**
	 * Reads a URL's whole body. Used to compare an uploaded picture with its file byte for byte.
	 */
	private static byte[] get(String url) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = new URL(url).openStream()) {
			byte[] b = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop. Each chunk is copied
			// up to the count actually read.
			for (int n; (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}

	private static void idle() {
		// A short step of fake time for clicks whose effects are posted to the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The thread texts a timeline screen shows, top first. */
	private static List<String> shown(Activity a) {
		ListView l = ((PullToRefreshListView) a.findViewById(R.id.lv_timeline)).getRefreshableView();
		List<String> out = new ArrayList<String>();
		// The adapter is checked on every pass because a screen may not have set one yet. Items
		// that are not a Thread, such as header or footer rows, are skipped, so positions here
		// need not match adapter positions.
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) instanceof Thread)
				out.add(((Thread) l.getAdapter().getItem(i)).getContent());
		return out;
	}

	/** Opens the editor from the intent its caller started, types the text and sends it. */
	private EditActivity post(Intent start, String text) throws Exception {
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, start).setup().get();
		((EditText) edit.findViewById(R.id.et_content)).setText(text);
		// Sends through the same menu item that the action bar shows.
		shadowOf(edit).clickMenuItem(R.id.action_menu_send);
		// The pause comes first so that the wait below does not pass before the loading dialog has
		// been shown.
		Hosts.settle(300);
		// Returns once the dialog has closed. The editor may then have finished or stayed open,
		// which each caller checks.
		Hosts.await(() -> !edit.loadingDialog.isShowing());
		return edit;
	}

	private static String userId(String keys) throws Exception {
		// Same lookup as People.id: the server's user id of a device, read with its keys.
		return Hosts.call(keys, "user_info/me", null).getJSONObject("data").getString("user_id");
	}

	@Test
	public void postFromTheMainScreenWithPhotosAPlaceAndAnonymity() throws Exception {
		MainActivity main = startMain();
		// Three pictures, IMG_0 the oldest and IMG_2 the newest by DATE_ADDED.
		List<File> files = fillAlbum("Camera", 3);
		shadowOf(main).clickMenuItem(R.id.action_edit);
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, next(app, EditActivity.class)).setup().get();
		((EditText) edit.findViewById(R.id.et_content)).setText("今天的晚霞");

		// two of the album's three pictures: the oldest, then the middle one (the album lists the newest first)
		edit.findViewById(R.id.ll_insert_photo).performClick();
		// Item 1 of the insert-photo dialog opens the album grid.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		GridView album = (GridView) edit.findViewById(R.id.myGrid);
		assertEquals(3, album.getAdapter().getCount());
		// With the newest first, grid child 2 is IMG_0 and child 1 is IMG_1, picked in that order.
		// The server must return them in the same order.
		album.getChildAt(2).findViewById(R.id.cb_select_img).performClick();
		album.getChildAt(1).findViewById(R.id.cb_select_img).performClick();
		shadowOf(edit).clickMenuItem(R.id.action_finish);
		idle();
		assertEquals(View.VISIBLE, edit.findViewById(R.id.ll_content).getVisibility());
		// Two picks plus the add cell make three.
		assertEquals(3, ((GridView) edit.findViewById(R.id.noScrollgridview)).getAdapter().getCount());

		// a place from the picker's first tab
		edit.findViewById(R.id.ll_add_location).performClick();
		// The picker is started for a result, and its intent is kept to hand the result back
		// below.
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		PlaceActivity place = Robolectric.buildActivity(PlaceActivity.class, pick).setup().get();
		// The list turns visible once places arrive, and idling then lays out its rows so
		// getChildAt(0) exists.
		Hosts.await(() -> place.findViewById(R.id.listview).getVisibility() == View.VISIBLE);
		idle();
		ListView places = (ListView) place.findViewById(R.id.listview);
		String placeName = ((TextView) places.getChildAt(0).findViewById(R.id.tv_name)).getText().toString();
		places.performItemClick(places.getChildAt(0), 0, 0);
		assertTrue(place.isFinishing());
		// Clicking the first row finishes the picker with a result, which is delivered to the
		// editor here with receiveResult.
		shadowOf(edit).receiveResult(pick, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
		assertEquals(placeName, ((TextView) edit.findViewById(R.id.tv_address)).getText().toString());

		// Turns anonymous posting on, which the server later reports as is_anonymous.
		edit.findViewById(R.id.iv_stealth_post).performClick();
		shadowOf(edit).clickMenuItem(R.id.action_menu_send);
		Hosts.await(() -> edit.isFinishing());
		// 200 is the result code the editor finishes with after a successful send.
		assertEquals(200, shadowOf(edit).getResultCode());

		// another user's feed shows it, anonymous, at the place, with both photos served back
		String other = Hosts.newDevice();
		// Read as a new device, so the post is checked from another user's latest feed, where
		// index 0 is the newest thread.
		JSONObject t = Hosts.call(other, "timeline/latest", null).getJSONObject("data").getJSONArray("list").getJSONObject(0);
		assertEquals("今天的晚霞", t.getString("content"));
		assertTrue(t.getBoolean("is_anonymous"));
		assertEquals(placeName, t.getJSONObject("poi").getString("name"));
		JSONArray imgs = t.getJSONArray("imgs");
		assertEquals(2, imgs.length());
		// The originals come back byte for byte. Images 0 and 1 match files 0 and 1, so the upload
		// order follows the pick order.
		assertArrayEquals(Files.readAllBytes(files.get(0).toPath()), get(imgs.getJSONObject(0).getString("img_originalurl")));
		assertArrayEquals(Files.readAllBytes(files.get(1).toPath()), get(imgs.getJSONObject(1).getString("img_originalurl")));
	}

	@Test
	public void postIntoATopicFromItsTimeline() throws Exception {
		startMain();
		String owner = Hosts.newDevice();
		// The topic's creator is logged in by phone before creating it.
		Hosts.call(owner, "user/phonenumber/login", new JSONObject().put("phone_number", "13800000001").put("country_code", "86"));
		int topicId = Hosts.call(owner, "forum/create", new JSONObject().put("title", "周末去哪").put("note", "说说").put("type", 0)
				.put("is_open", 1).put("participant_type", 99).put("location", Hosts.LON + "," + Hosts.LAT)).getJSONObject("data").getInt("id");
		// One thread is already in the topic, so the timeline's first load shows exactly one row.
		Hosts.call(owner, "forum/" + topicId + "/thread/post", new JSONObject().put("content", "先占个座").put("location", "").put("poi", ""));

		TopicTimelineActivity topic = Robolectric.buildActivity(TopicTimelineActivity.class,
				new Intent(app, TopicTimelineActivity.class).putExtra("topicId", topicId)).setup().get();
		Hosts.await(() -> shown(topic).size() == 1);
		topic.findViewById(R.id.v_menu).performClick();
		// v_menu starts the editor for this topic, which is why tv_topic later shows the topic
		// title between # marks.
		Intent start = next(app, EditActivity.class);
		EditActivity edit = post(start, "去爬山");
		assertTrue(edit.isFinishing());
		assertEquals("#周末去哪#", ((TextView) edit.findViewById(R.id.tv_topic)).getText().toString());
		// The editor's result is handed back to the topic screen. The new post then shows first.
		shadowOf(topic).receiveResult(start, shadowOf(edit).getResultCode(), null);
		Hosts.await(() -> shown(topic).size() == 2);
		assertEquals("去爬山", shown(topic).get(0));
	}

	@Test
	public void postOnMyBoardAndOnAnotherUsersBoard() throws Exception {
		startMain();
		MyboardActivity mine = Robolectric.buildActivity(MyboardActivity.class).setup().get();
		// Lets the board screen load before its button is used.
		Hosts.settle(500);
		mine.findViewById(R.id.btn_go_msg).performClick();
		// The board button starts the editor for a result, so the start is read from the board
		// screen's own for-result queue.
		Intent start = shadowOf(mine).getNextStartedActivityForResult().intent;
		EditActivity edit = post(start, "给自己留个言");
		// The editor titles itself for board messages.
		assertEquals("留言", edit.getTitle().toString());
		assertTrue(edit.isFinishing());
		shadowOf(mine).receiveResult(start, shadowOf(edit).getResultCode(), null);
		Hosts.await(() -> shown(mine).contains("给自己留个言"));

		String other = Hosts.newDevice();
		UserTimelineActivity user = Robolectric.buildActivity(UserTimelineActivity.class,
				new Intent(app, UserTimelineActivity.class).putExtra("userId", userId(other)).putExtra("index", 1)).setup().get();
		// The board button is awaited because it shows only after the user's screen has loaded.
		Hosts.await(() -> user.findViewById(R.id.btn_go_msg).getVisibility() == View.VISIBLE);
		user.findViewById(R.id.btn_go_msg).performClick();
		start = shadowOf(user).getNextStartedActivityForResult().intent;
		edit = post(start, "你好呀");
		assertTrue(edit.isFinishing());
		shadowOf(user).receiveResult(start, shadowOf(edit).getResultCode(), null);
		Hosts.await(() -> shown(user).contains("你好呀"));
		// The other user's board, read with that user's own keys, holds exactly the one message.
		JSONArray board = Hosts.call(other, "user_message_board/threadlist", null).getJSONObject("data").getJSONArray("list");
		assertEquals(1, board.length());
		assertEquals("你好呀", board.getJSONObject(0).getString("content"));
	}

	/** Opens the editor as the main screen's edit action does. */
	private EditActivity openEditor(MainActivity main) {
		// The same path as the first test: the menu item, then the queued start of EditActivity.
		shadowOf(main).clickMenuItem(R.id.action_edit);
		return Robolectric.buildActivity(EditActivity.class, next(app, EditActivity.class)).setup().get();
	}

	/** The draft dialog on screen, if the latest one is still showing, else null. */
	private static AlertDialog draftDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The draft prompts are alert dialogs whose custom view is a TextView, and other alert
		// dialogs fail that check. A dismissed dialog counts as none.
		return d != null && d.isShowing() && shadowOf(d).getView() instanceof TextView ? d : null;
	}

	private static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	private static String text(AlertDialog d) {
		// Whitespace around the dialog's text is dropped before it is compared.
		return ((TextView) shadowOf(d).getView()).getText().toString().trim();
	}

	@Test
	public void anUnsentPostIsKeptAsADraftAndOfferedAgain() throws Exception {
		MainActivity main = startMain();
		EditActivity edit = openEditor(main);
		// A new editor with no saved draft offers nothing.
		assertEquals(null, draftDialog());
		((EditText) edit.findViewById(R.id.et_content)).setText("没写完的话");
		// android.R.id.home is the up button. With unsent text it asks to save a draft instead of
		// closing.
		shadowOf(edit).clickMenuItem(android.R.id.home);
		AlertDialog ask = draftDialog();
		assertEquals("是否保存草稿?", text(ask));
		// The positive button saves the draft and closes the editor.
		press(ask, AlertDialog.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());

		EditActivity again = openEditor(main);
		// The next editor finds the saved draft and offers it as soon as it opens.
		AlertDialog offer = draftDialog();
		assertEquals("发现草稿,是否加载?", text(offer));
		press(offer, AlertDialog.BUTTON_POSITIVE);
		assertEquals("没写完的话", ((EditText) again.findViewById(R.id.et_content)).getText().toString());

		// once it is posted the draft is gone
		shadowOf(again).clickMenuItem(R.id.action_menu_send);
		// The editor finishing marks a successful send. The next editor then finds no draft.
		Hosts.await(() -> again.isFinishing());
		openEditor(main);
		assertEquals(null, draftDialog());
	}

	@Test
	public void leavingTheEditorAsksOnlyForNewTextAndADraftCanBeDropped() throws Exception {
		MainActivity main = startMain();
		// nothing written: it closes without asking
		EditActivity edit = openEditor(main);
		// Empty text: home closes the editor at once with no dialog.
		shadowOf(edit).clickMenuItem(android.R.id.home);
		assertTrue(edit.isFinishing());
		assertEquals(null, draftDialog());

		// "不保存" closes and keeps nothing
		edit = openEditor(main);
		((EditText) edit.findViewById(R.id.et_content)).setText("算了");
		shadowOf(edit).clickMenuItem(android.R.id.home);
		// The neutral button on the save prompt closes the editor without keeping the text.
		press(draftDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(edit.isFinishing());
		edit = openEditor(main);
		assertEquals(null, draftDialog());

		// a saved draft loaded and left unchanged closes without asking again
		((EditText) edit.findViewById(R.id.et_content)).setText("留着");
		shadowOf(edit).clickMenuItem(android.R.id.home);
		press(draftDialog(), AlertDialog.BUTTON_POSITIVE);
		edit = openEditor(main);
		// Loads the saved draft. Home then closes without a prompt, because the text is unchanged
		// from the draft.
		press(draftDialog(), AlertDialog.BUTTON_POSITIVE);
		shadowOf(edit).clickMenuItem(android.R.id.home);
		assertTrue(edit.isFinishing());
		assertEquals(null, draftDialog());

		// "删除" on the offer drops it for good
		edit = openEditor(main);
		// The neutral button on the offer deletes the draft and leaves the field empty; the next
		// editor is offered nothing.
		press(draftDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("", ((EditText) edit.findViewById(R.id.et_content)).getText().toString());
		openEditor(main);
		assertEquals(null, draftDialog());
	}

	/** A picture alone is kept as a draft too, and comes back with it. */
	@Test
	public void aPictureIsKeptInTheDraft() throws Exception {
		MainActivity main = startMain();
		List<File> files = fillAlbum("Camera", 1);
		EditActivity edit = openEditor(main);
		edit.findViewById(R.id.ll_insert_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		((GridView) edit.findViewById(R.id.myGrid)).getChildAt(0).findViewById(R.id.cb_select_img).performClick();
		shadowOf(edit).clickMenuItem(R.id.action_finish);
		idle();
		shadowOf(edit).clickMenuItem(android.R.id.home);
		// A picture alone counts as unsent content, so home asks instead of closing.
		assertFalse(edit.isFinishing());
		press(draftDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());

		EditActivity again = openEditor(main);
		press(draftDialog(), AlertDialog.BUTTON_POSITIVE);
		GridView chosen = (GridView) again.findViewById(R.id.noScrollgridview);
		// Two cells: the restored picture and the add cell.
		assertEquals(2, chosen.getAdapter().getCount());
		// The restored item points at the original file's path.
		assertEquals(files.get(0).getPath(), ((ImageItem) chosen.getAdapter().getItem(0)).getImagePath());
	}

	@Test
	public void postingNeedsLoginOnlyWhenTheSwitchSaysSo() throws Exception {
		MainActivity main = startMain();
		// the switch as the splash keeps it from config/app_config
		new GlobalSwitch(new JSONObject().put("post_thread_require_login", true), app);
		shadowOf(main).clickMenuItem(R.id.action_edit);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
		// Only the login start is queued, so the editor was not started.
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		// log in by phone, then the same action opens the editor
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, i).setup().get();
		login.findViewById(R.id.btn_phone_login).performClick();
		// The sign-in form is the first child of the dialog's content: its child 1 takes the
		// number and its child 2 submits.
		ViewGroup page = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		((EditText) page.getChildAt(1)).setText("13900000002");
		page.getChildAt(2).performClick();
		Hosts.await(() -> Preferences.isLogin());
		shadowOf(main).clickMenuItem(R.id.action_edit);
		// The same action now starts the editor, and next() fails if it does not.
		next(app, EditActivity.class);
	}

	@Test
	public void aUserBannedFromPostingIsToldWhyAndNothingIsSent() throws Exception {
		MainActivity main = startMain();
		// three of my posts each reported by three others: the stand-in's report limit (config.json)
		String me = Preferences.getKey();
		List<String> others = new ArrayList<String>();
		for (int i = 0; i < 3; i++)
			others.add(Hosts.newDevice());
		for (int i = 0; i < 3; i++) {
			// Each of my three posts gets one report of type 1 from each of the three other
			// devices.
			int id = Hosts.call(me, "thread/post", new JSONObject().put("content", "第" + i + "帖").put("location", "").put("poi", ""))
					.getJSONObject("data").getInt("id");
			for (String o : others)
				Hosts.call(o, "thread/" + id + "/accuse", new JSONObject().put("type", 1));
		}
		// The server's own explanation, compared later with the toast.
		String why = Hosts.call(me, "user_info/my_privilege", null).getJSONObject("data").getString("thread_message");
		// the push that tells the app its privileges changed
		app.sendBroadcast(new Intent(MainActivity.REFRESH_PRIVILEGE));
		// isAlowThread turning false shows the app has reloaded its privileges after the
		// broadcast.
		Hosts.await(() -> !Preferences.isAlowThread());

		EditActivity edit = openEditor(main);
		((EditText) edit.findViewById(R.id.et_content)).setText("还能发吗");
		shadowOf(edit).clickMenuItem(R.id.action_menu_send);
		// told at once, without sending
		assertEquals(why, ShadowToast.getTextOfLatestToast());
		assertFalse(edit.loadingDialog.isShowing());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void theEditorChecksTextAndPhotosAndShowsTheServersRefusal() throws Exception {
		MainActivity main = startMain();
		fillAlbum("Camera", 5);
		// Screenshots is filled after Camera, so its one picture is the newest.
		fillAlbum("Screenshots", 1);
		EditActivity edit = openEditor(main);
		EditText et = (EditText) edit.findViewById(R.id.et_content);

		// blank text, then text over 140
		et.setText("  \n ");
		// Text of whitespace only counts as empty.
		shadowOf(edit).clickMenuItem(R.id.action_menu_send);
		assertEquals(edit.getString(R.string.send_msg_no_content), ShadowToast.getTextOfLatestToast());
		StringBuilder longText = new StringBuilder();
		// 141 characters, one over the limit, so the toast reports 141 - 140 = 1.
		for (int i = 0; i < 141; i++)
			longText.append('字');
		et.setText(longText);
		shadowOf(edit).clickMenuItem(R.id.action_menu_send);
		assertEquals(MessageFormat.format(edit.getString(R.string.overtop_edit_limited), 1), ShadowToast.getTextOfLatestToast());

		// the folders, newest first, then the album takes four photos at most
		edit.findViewById(R.id.ll_insert_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog folders = ShadowAlertDialog.getLatestAlertDialog();
		// Folders are listed newest first, each with its picture count.
		assertEquals("[Screenshots(1), Camera(5)]", Arrays.asList(shadowOf(folders).getItems()).toString());
		// Item 1 of the folder list is Camera, with its five pictures.
		shadowOf(folders).clickOnItem(1);
		idle();
		GridView album = (GridView) edit.findViewById(R.id.myGrid);
		// All five are tried: the fifth is refused with the toast and four stay chosen.
		for (int i = 0; i < 5; i++)
			album.getChildAt(i).findViewById(R.id.cb_select_img).performClick();
		assertEquals("你最多只能选择4张照片", ShadowToast.getTextOfLatestToast());
		shadowOf(edit).clickMenuItem(R.id.action_finish);
		idle();
		GridView chosen = (GridView) edit.findViewById(R.id.noScrollgridview);
		// Four photos fill the grid, and no add cell follows them.
		assertEquals(4, chosen.getAdapter().getCount());
		// Clearing the record of dialogs means the null below proves that no new dialog opened.
		ShadowAlertDialog.reset();
		edit.findViewById(R.id.ll_insert_photo).performClick();
		// At four photos the insert button repeats the limit toast instead of opening the dialog.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("你最多只能选择4张照片", ShadowToast.getTextOfLatestToast());
		// removing one brings the add cell back as the fourth
		chosen.performItemClick(chosen.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// With three photos left, the add cell, whose thumbnail path is the word add, is back at
		// position 3.
		assertEquals("add", ((ImageItem) chosen.getAdapter().getItem(3)).getThumbnailPath());

		// a board whose owner has blacklisted me refuses the post: the editor stays with the text
		String other = Hosts.newDevice();
		// The other user blacklists me by my user id.
		Hosts.call(other, "blackuser/add?base_id=" + userId(Preferences.getKey()), null);
		// is_msg_bord together with id opens the editor straight onto that user's board.
		EditActivity board = post(new Intent(app, EditActivity.class).putExtra("is_msg_bord", true).putExtra("id", userId(other)), "在吗");
		assertFalse(board.isFinishing());
		// The refused text stays in the field.
		assertEquals("在吗", ((EditText) board.findViewById(R.id.et_content)).getText().toString());
		assertEquals(0, Hosts.call(other, "user_message_board/threadlist", null).getJSONObject("data").getJSONArray("list").length());
		// The same post sent directly returns the server's refusal message, and the editor's toast
		// must match it.
		String refusal = Hosts.call(Preferences.getKey(), "user_message_board/" + userId(other) + "/thread/post",
				new JSONObject().put("content", "在吗").put("location", "").put("poi", "")).getString("msg");
		assertEquals(refusal, ShadowToast.getTextOfLatestToast());
	}
}
