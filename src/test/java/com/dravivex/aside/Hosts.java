/*
 * Starts two servers once per class loader: an HTTP server from StubServer and an in-process MQTT
 * broker on a free loopback port. On every call it also rewrites the app's static host fields in
 * HttpRequestHelper, PushService and LocationClient to point at them. Tests then drive the app and
 * pump the Robolectric main looper with await or settle while replies arrive on other threads.
 * call and newDevice reach the same HTTP server directly, acting as other devices. start must run
 * before the others, because they all read server.
 */
package com.dravivex.aside;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.location.LocationClient;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.push.PushService;
import com.dravivex.stub.server.StubServer;

import io.moquette.broker.Server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * The host's part for tests and the start: the backend stand-in and the MQTT broker on loopback,
 * the app's host settings pointed at them, a fixed device position, and waiting for replies.
 */
public final class Hosts {
	/**
	 * The position LocationClient reports, and the position TopicTest sends as "lon,lat" with the
	 * topics and posts it creates, so those are made where the app's device is.
	 */
	public static final double LAT = 39.9087;
	public static final double LON = 116.3975;

	/**
	 * Set by the first start call and kept for the life of the class loader; null before that.
	 */
	public static StubServer server;
	public static Server broker;

	private Hosts() {
	}

	/** Starts both servers once per class loader and points the app at them. */
	public static synchronized void start() throws Exception {
		// A null server is the only guard, so each test's setUp can call start and get the same
		// servers back. synchronized keeps two callers from both starting them.
		if (server == null) {
			server = StubServer.start(0);
			int port;
			// Binding port 0 makes the OS pick a free port. The socket is closed at the end of the
			// block so the broker can bind the same port just after.
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			Properties p = new Properties();
			p.setProperty("host", "127.0.0.1");
			p.setProperty("port", String.valueOf(port));
			// allow_anonymous lets the app's MQTT client connect without credentials, and turning
			// persistence off keeps no broker store between runs.
			p.setProperty("websocket_port", "disabled");
			p.setProperty("allow_anonymous", "true");
			p.setProperty("persistence_enabled", "false");
			// A first connect loads Paho's classes in the test class loader: slow on a busy machine.
			p.setProperty("netty.channel_timeout.seconds", "120");
			broker = new Server();
			broker.startServer(p);
			// Only the port is fixed once; the host fields below are reset on every call, because
			// a test may change them (TopicTest points BASE_URL at a failing path).
			PushService.PUSH_PORT = port;
		}
		HttpRequestHelper.BASE_URL = server.url();
		HttpRequestHelper.GEO_URL = server.url();
		HttpRequestHelper.GEO_URL_DEV = server.url();
		HttpRequestHelper.UPLOAD_URL = server.url();
		PushService.PUSH_DOMAIN = "127.0.0.1";
		PushService.PUSH_DOMAIN_DEV = "127.0.0.1";
		// The broker here speaks plain MQTT; the app's own push host takes TLS.
		PushService.PUSH_URL_FORMAT = "tcp://%s:%d";
		// Every test sees the same device position, whatever an earlier test set.
		LocationClient.FIXED_LAT = LAT;
		LocationClient.FIXED_LON = LON;
		// The helper keeps the context of the first application it met; each test has a new one.
		Field f = HttpRequestHelper.class.getDeclaredField("mDataApi");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Runs the main looper until the condition holds: loopj replies arrive from its own threads. */
	public static void await(Callable<Boolean> done) throws Exception {
		// Each round first runs every due main-looper task, so callbacks posted from loopj's
		// threads have run before done is checked. The deadline is tested after the condition, so
		// a condition that turns true on the last round still passes. Rounds are 20 ms apart, for
		// up to 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** Lets replies already on their way arrive, for the given time. */
	public static void settle(long millis) throws Exception {
		// There is no condition, so this always spends the full time. A last idle after the loop
		// runs whatever was posted during the final sleep; with millis of 0 or less it only idles
		// once.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Another user's device, as the server knows it after registration: its "keys". */
	public static String newDevice() throws Exception {
		// No keys header and an empty JSON body; the new device's keys come back inside
		// resultuser.
		return call(null, "account/registerandroid", new JSONObject()).getJSONObject("resultuser").getString("keys");
	}

	/** A request to the backend as another device would send it (JSON body, "keys" header), its reply. */
	public static JSONObject call(String keys, String path, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
		// A null body means GET; otherwise the JSON is sent as a UTF-8 POST body.
		c.setRequestMethod(body == null ? "GET" : "POST");
		if (keys != null)
			c.setRequestProperty("keys", keys);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// HttpURLConnection throws on an HTTP error status here, so a refused request fails the
		// test instead of returning the error body. The whole body is read before it is parsed as
		// one JSON object.
		try (InputStream in = c.getInputStream()) {
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
		}
		return new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
	}
}
