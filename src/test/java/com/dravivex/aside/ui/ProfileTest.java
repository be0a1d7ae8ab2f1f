/*
 * Drives the profile screen through its own views and dialogs and checks every change twice:
 * against the server's user_info/me record and against the copy kept in Preferences. setUp
 * registers, logs in under a name from People.unique, clicks the login row on the Me tab and
 * builds UserInfoSettingActivity from the intent People.next returns. The first test has to run
 * avatar, nickname, signature and log out in that order, because logging out replaces the key that
 * me() reads. The second test checks that a refused nickname leaves both the screen and the server
 * unchanged.
 */
package com.dravivex.aside.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.common.Preferences;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Editing my profile from the Me tab: avatar upload, nickname, signature, log out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	private UserInfoSettingActivity screen;

	@Before
	public void setUp() throws Exception {
		People.register();
		People.login(People.unique("135"));
		// The click has to come first, because the next line builds the screen from the intent
		// People.next returns for UserInfoSettingActivity.
		People.meTab().findViewById(R.id.ll_login_info).performClick();
		screen = Robolectric.buildActivity(UserInfoSettingActivity.class, People.next(UserInfoSettingActivity.class)).setup().get();
	}

	private JSONObject me() throws Exception {
		// The key is read from Preferences on every call, so after log out this reads whichever
		// account Preferences then holds; the last assertion of the first test depends on that.
		return Hosts.call(Preferences.getKey(), "user_info/me", null).getJSONObject("data");
	}

	private void rename(String name) {
		screen.findViewById(R.id.ll_nick_name).performClick();
		// getLatestAlertDialog is only the nickname dialog because the click above has just opened
		// it, and the first EditText in that dialog is the one that gets typed into.
		EditText field = People.views(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).get(0);
		field.setText(name);
		People.press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void avatarNicknameSignatureAndLogOutReachTheServer() throws Exception {
		assertEquals(me().getString("user_name"), People.text(screen, R.id.tv_nickname));

		File file = File.createTempFile("avatar", ".png");
		// The assertion below compares the bytes served back from the avatar URL with these bytes
		// one for one, so the upload path must store the file unchanged.
		byte[] photo = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 26, '\n', 7, 1 };
		Files.write(file.toPath(), photo);
		screen.findViewById(R.id.ll_avatar).performClick();
		Intent pick;
		// Clicking the avatar can start more than one activity for result, so the loop skips them
		// until it reaches the ACTION_PICK one.
		do
			pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		while (!Intent.ACTION_PICK.equals(pick.getAction()));
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// The upload finishes asynchronously, so the test waits until the server reports a
		// non-empty avatar before it fetches that avatar.
		Hosts.await(() -> !me().getString("user_avatar").isEmpty());
		String avatar = me().getString("user_avatar");
		try (InputStream in = new URL(avatar).openStream()) {
			assertArrayEquals(photo, in.readAllBytes());
		}
		// Preferences is updated separately from the server, so it gets its own wait.
		Hosts.await(() -> avatar.equals(Preferences.getUserAvatar()));

		String name = People.unique("新名字");
		rename(name);
		Hosts.await(() -> name.equals(People.text(screen, R.id.tv_nickname)));
		assertEquals(name, me().getString("user_name"));
		assertEquals(name, Preferences.getUserName());

		screen.findViewById(R.id.ll_signature).performClick();
		((EditText) screen.findViewById(R.id.et_signature)).setText("今天天气不错");
		shadowOf(screen).clickMenuItem(R.id.action_compled);
		// The save is treated as done once tv_signature can be found again in the screen's layout.
		Hosts.await(() -> screen.findViewById(R.id.tv_signature) != null);
		assertEquals("今天天气不错", People.text(screen, R.id.tv_signature));
		assertEquals("今天天气不错", me().getString("user_intro"));

		// The account is read before log out so the id the server reports afterwards can be
		// compared with it.
		String account = Preferences.getAccountId();
		screen.findViewById(R.id.btn_logout).performClick();
		People.press(DialogInterface.BUTTON_POSITIVE);
		Hosts.await(() -> screen.isFinishing());
		assertFalse(Preferences.isLogin());
		assertEquals(200, shadowOf(screen).getResultCode());
		assertNotEquals(account, me().getString("user_id"));
	}

	@Test
	public void anEmptyOrTakenNicknameIsRefused() throws Exception {
		String before = People.text(screen, R.id.tv_nickname);
		// A name of only spaces is refused on the device, so the toast is already there and no
		// wait is needed.
		rename("  ");
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());

		String taken = People.unique("有人用了");
		// People.user takes the name first, so the server refuses it; that refusal arrives
		// asynchronously, which is why the toast is awaited below.
		People.user(taken);
		rename(taken);
		Hosts.await(() -> "这个昵称已经有人用了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before, People.text(screen, R.id.tv_nickname));
		assertEquals(before, me().getString("user_name"));
	}
}
