package com.dravivex.aside.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.common.Preferences;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J28: editing my profile from the Me tab: avatar upload, nickname, signature, log out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	private ActivityController<UserInfoSettingActivity> c;
	private UserInfoSettingActivity screen;

	@Before
	public void setUp() throws Exception {
		People.register();
		People.login("135" + System.nanoTime() % 100000000L);
		MainActivity main = People.meTab();
		View me = main.getWindow().getDecorView();
		Hosts.await(() -> me.findViewById(R.id.ll_login_info).getVisibility() == View.VISIBLE);
		me.findViewById(R.id.ll_login_info).performClick();
		c = Robolectric.buildActivity(UserInfoSettingActivity.class, People.next(UserInfoSettingActivity.class)).setup();
		screen = c.get();
	}

	private JSONObject me() throws Exception {
		return Hosts.call(Preferences.getKey(), "user_info/me", null).getJSONObject("data");
	}

	private void rename(String name) {
		screen.findViewById(R.id.ll_nick_name).performClick();
		EditText field = People.views(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).get(0);
		field.setText(name);
		People.press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void avatarNicknameSignatureAndLogOutReachTheServer() throws Exception {
		assertEquals(me().getString("user_name"), People.text(screen, R.id.tv_nickname));

		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		img.setRGB(1, 1, 0xff0000);
		File file = File.createTempFile("avatar", ".png");
		ImageIO.write(img, "png", file);
		screen.findViewById(R.id.ll_avatar).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Hosts.await(() -> !me().getString("user_avatar").isEmpty());
		String avatar = me().getString("user_avatar");
		try (InputStream in = new URL(avatar).openStream()) {
			ByteArrayOutputStream served = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0;)
				served.write(b);
			assertArrayEquals(Files.readAllBytes(file.toPath()), served.toByteArray());
		}
		Hosts.await(() -> avatar.equals(Preferences.getUserAvatar()));

		String name = "新名字" + System.nanoTime() % 100000L;
		rename(name);
		Hosts.await(() -> name.equals(People.text(screen, R.id.tv_nickname)));
		assertEquals(name, me().getString("user_name"));
		assertEquals(name, Preferences.getUserName());

		screen.findViewById(R.id.ll_signature).performClick();
		((EditText) screen.findViewById(R.id.et_signature)).setText("今天天气不错");
		shadowOf(screen).clickMenuItem(R.id.action_compled);
		Hosts.await(() -> screen.findViewById(R.id.tv_signature) != null);
		assertEquals("今天天气不错", People.text(screen, R.id.tv_signature));
		assertEquals("今天天气不错", me().getString("user_intro"));

		String account = Preferences.getAccountId();
		screen.findViewById(R.id.btn_logout).performClick();
		People.press(DialogInterface.BUTTON_POSITIVE);
		Hosts.await(() -> screen.isFinishing());
		assertFalse(Preferences.isLogin());
		assertEquals(200, shadowOf(screen).getResultCode());
		assertTrue(!account.equals(me().getString("user_id")));
	}

	@Test
	public void anEmptyOrTakenNicknameIsRefused() throws Exception {
		String before = People.text(screen, R.id.tv_nickname);
		rename("  ");
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());

		String taken = "有人用了" + System.nanoTime() % 100000L;
		People.user(taken);
		rename(taken);
		Hosts.await(() -> "这个昵称已经有人用了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before, People.text(screen, R.id.tv_nickname));
		assertEquals(before, me().getString("user_name"));
	}
}
