/*
 * Tests the about screen and the in-app update path under Robolectric by clicking views and then
 * building the next activity or service from the intent each click started. Expected update fields
 * are read straight from the stub server's release/checkupdate endpoint, so the assertions follow
 * whatever that server's config offers. The download tests run DownloadAppService against local
 * HTTP servers and check the file handed to the installer by recomputing its MD5. The helpers pop
 * intents off the shadow application's queues of started services and activities, so each intent
 * can be read only once and in start order.
 */
package com.dravivex.aside.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.stub.server.StubServer;
import com.dravivex.util.DownloadAppService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** About, help, rate, check for updates and the update download. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		Hosts.start();
		app = RuntimeEnvironment.getApplication();
		// Every test runs with external storage reported as mounted, the state the download and
		// install steps here are checked under.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void aboutShowsThePagesRatesAndDownloadsTheUpdate() throws Exception {
		// The about entry is clicked on the settings screen, and the AboutActivity is then built
		// from the intent that click started rather than created directly.
		SettingActivity s = MeTab.settings(MeTab.main());
		s.findViewById(R.id.ll_about).performClick();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, MeTab.started(AboutActivity.class)).setup().get();
		// The badge is visible before any manual check, because the stub server's default config
		// offers an update.
		assertEquals(View.VISIBLE, about.findViewById(R.id.iv_new_version).getVisibility());

		about.findViewById(R.id.ll_help).performClick();
		BrowserActivity help = Robolectric.buildActivity(BrowserActivity.class, MeTab.started(BrowserActivity.class)).setup().get();
		assertEquals("帮助", help.getTitle().toString());
		// The help page URL is built from the stub server's base URL, so it follows whatever port
		// that server got.
		assertEquals(Hosts.server.url() + "page/other/help", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());

		about.findViewById(R.id.ll_rate).performClick();
		Intent rate = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), rate.getData());

		// The offer is fetched before the click so the dialog text and the download extras are
		// compared with the same server answer.
		JSONObject offer = offer(Hosts.server.url());
		about.findViewById(R.id.ll_checkupdate).performClick();
		// The badge goes away as soon as the check is clicked, before the answer arrives; the
		// dialog itself comes later and must be awaited.
		assertEquals(View.INVISIBLE, about.findViewById(R.id.iv_new_version).getVisibility());
		Hosts.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(offer.getString("update_message"), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the button, so the service start is
		// recorded before downloadStarted looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = downloadStarted();
		assertEquals(offer.getString("download_url"), download.getStringExtra("apkUrl"));
		assertEquals(offer.getString("md5"), download.getStringExtra("md5"));

		// Flags 0 and start id 1 give the first start of a freshly created service.
		Robolectric.buildService(DownloadAppService.class, download).create().startCommand(0, 1);
		Intent install = awaitInstaller();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Matching the offered MD5 shows that the file handed to the installer holds exactly the
		// offered bytes.
		assertEquals(offer.getString("md5"), md5(Files.readAllBytes(Paths.get(install.getData().getPath()))));
		assertEquals("下载完成,请安装!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rateWithoutAnAppStoreTellsAndAnUpdateAnswerAfterLeavingShowsNothing() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// With checkActivities on, starting an activity that nothing resolves throws, which is the
		// case the app reports with a toast.
		shadowOf(app).checkActivities(true); // no app on this device opens a market link
		about.findViewById(R.id.ll_rate).performClick();
		assertEquals("您还没有安装应用市场", ShadowToast.getTextOfLatestToast());

		about.findViewById(R.id.ll_checkupdate).performClick();
		// The screen is finished before the update answer can arrive, and the 1500 ms settle gives
		// that answer time to land; no dialog may appear.
		about.finish();
		Hosts.settle(1500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** A forced update in login_info's app_update comes up at start-up, and its download is the one offered. */
	@Test
	public void aForcedUpdateComesAtStartUp() throws Exception {
		String config = new String(Files.readAllBytes(Paths.get(StubServer.DEFAULT_CONFIG)), StandardCharsets.UTF_8);
		File forced = File.createTempFile("forced", ".json");
		// The forced variant is made by plain text replacement, so the default config must contain
		// this exact spelling and spacing for the flag to flip.
		Files.write(forced.toPath(), config.replace("\"force_update\": false", "\"force_update\": true").getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the OS pick a free port, which server.url() then reports.
		StubServer server = StubServer.start(0, forced.getPath());
		try {
			HttpRequestHelper.BASE_URL = server.url();
			// the start-up check is skipped on 2G (Robolectric's default network): this device is on Wi-Fi
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			MeTab.main();
			Hosts.await(() -> {
				// Each poll advances the main looper by 500 ms so the delayed start-up work gets
				// to run between checks.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			});
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// A forced update dialog cannot be dismissed, leaving the download as the only way on.
			assertFalse(shadowOf(dialog).isCancelable());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent download = downloadStarted();
			JSONObject offer = offer(server.url());
			assertEquals(offer.getString("download_url"), download.getStringExtra("apkUrl"));
			assertEquals(offer.getString("md5"), download.getStringExtra("md5"));
		} finally {
			server.stop();
		}
	}

	/** A download whose md5 differs is fetched once more; a good second copy is installed, a bad one is given up. */
	@Test
	public void aMismatchedDownloadIsFetchedOnceMore() throws Exception {
		byte[] good = "the release package".getBytes(StandardCharsets.UTF_8);
		AtomicInteger fetches = new AtomicInteger();
		// A one-slot array lets the handler read a limit that the test changes later: fetches
		// numbered up to this value get the broken body, later ones the good body.
		int[] badFetches = {1};
		HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		files.createContext("/", ex -> {
			// With the limit at 1, fetch 1 returns "broken" and fetch 2 the good package, so one
			// retry is enough to install.
			byte[] body = fetches.incrementAndGet() <= badFetches[0] ? "broken".getBytes(StandardCharsets.UTF_8) : good;
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		files.start();
		try {
			Intent download = new Intent(app, DownloadAppService.class).putExtra("apkName", "app_update.apk")
					.putExtra("apkUrl", "http://127.0.0.1:" + files.getAddress().getPort() + "/aside.apk").putExtra("md5", md5(good));

			Robolectric.buildService(DownloadAppService.class, download).create().startCommand(0, 1);
			Intent install = awaitInstaller();
			assertEquals(2, fetches.get());
			assertEquals(md5(good), md5(Files.readAllBytes(Paths.get(install.getData().getPath()))));

			fetches.set(0);
			// With the limit at Integer.MAX_VALUE every fetch is broken, so both the first try and
			// the retry fail the MD5 check.
			badFetches[0] = Integer.MAX_VALUE;
			ServiceController<DownloadAppService> given = Robolectric.buildService(DownloadAppService.class, download).create().startCommand(0, 1);
			Hosts.await(() -> fetches.get() == 2);
			// The extra second of waiting is what would expose a third fetch if the service
			// retried more than once.
			Hosts.settle(1000);
			assertEquals(2, fetches.get());
			assertNull(shadowOf(app).getNextStartedActivity());
			assertTrue(shadowOf(given.get()).isStoppedBySelf());
		} finally {
			files.stop(0);
		}
	}

	/** A download that cannot reach its host ends the service, which then takes the next request. */
	@Test
	public void aDownloadThatCannotStartEndsTheService() throws Exception {
		int closed;
		// The socket is bound and closed again only to learn a free port, so connecting to it
		// later is expected to be refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		JSONObject offer = offer(Hosts.server.url());
		Intent download = new Intent(app, DownloadAppService.class).putExtra("apkName", "app_update.apk").putExtra("md5", offer.getString("md5"));
		ServiceController<DownloadAppService> service = Robolectric.buildService(DownloadAppService.class,
				new Intent(download).putExtra("apkUrl", "http://127.0.0.1:" + closed + "/aside.apk")).create().startCommand(0, 1);
		Hosts.await(() -> shadowOf(service.get()).isStoppedBySelf());
		// The same controller is started again with start id 2, showing the service still takes a
		// request after stopping itself.
		service.withIntent(new Intent(download).putExtra("apkUrl", offer.getString("download_url"))).startCommand(0, 2);
		Intent install = awaitInstaller();
		assertEquals(offer.getString("md5"), md5(Files.readAllBytes(Paths.get(install.getData().getPath()))));
	}

	/** What the server offers to a client that sends no version. */
	private static JSONObject offer(String base) throws Exception {
		// Setting doOutput and writing a body makes HttpURLConnection send a POST; the body is an
		// empty JSON object, with no version in it.
		HttpURLConnection c = (HttpURLConnection) new URL(base + "release/checkupdate").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write("{}".getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			// Only the "data" object of the reply is returned, the part holding update_message,
			// download_url and md5.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
		}
	}

	private Intent downloadStarted() {
		// Started services are popped one by one and any that are not DownloadAppService are
		// thrown away; if none is found the test fails.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			if (i.getComponent().getClassName().equals(DownloadAppService.class.getName()))
				return i;
		throw new AssertionError("no download started");
	}

	private Intent awaitInstaller() throws Exception {
		Intent[] found = new Intent[1];
		// The array slot lets the lambda keep the activity it popped; each poll pops one started
		// activity, so this is the next one started after anything consumed earlier.
		Hosts.await(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, found[0].getAction());
		// Besides being a VIEW intent, its data path must name a file that really exists on disk.
		assertTrue(new File(found[0].getData().getPath()).exists());
		return found[0];
	}

	private static String md5(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Each digest byte becomes two lowercase hex digits, e.g. byte 0x0a gives "0a", so the 16
		// bytes make a 32-character string in the form the server's md5 field is compared with.
		for (byte b : MessageDigest.getInstance("MD5").digest(data))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
