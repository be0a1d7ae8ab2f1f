package com.dravivex.aside;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.location.LocationClient;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.push.PushService;
import com.dravivex.stub.server.StubServer;

import io.moquette.broker.Server;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * The host's part for tests and the start: the backend stand-in and the MQTT broker on loopback,
 * the app's host settings pointed at them, a fixed device position, and waiting for replies.
 */
public final class Hosts {
	public static final double LAT = 39.9087;
	public static final double LON = 116.3975;

	public static StubServer server;
	public static Server broker;

	private Hosts() {
	}

	/** Starts both servers once per class loader and points the app at them. */
	public static synchronized void start() throws Exception {
		if (server == null) {
			server = StubServer.start(0);
			int port;
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			Properties p = new Properties();
			p.setProperty("host", "127.0.0.1");
			p.setProperty("port", String.valueOf(port));
			p.setProperty("websocket_port", "disabled");
			p.setProperty("allow_anonymous", "true");
			p.setProperty("persistence_enabled", "false");
			broker = new Server();
			broker.startServer(p);
			PushService.PUSH_PORT = port;
		}
		HttpRequestHelper.BASE_URL = server.url();
		HttpRequestHelper.GEO_URL = server.url();
		HttpRequestHelper.GEO_URL_DEV = server.url();
		HttpRequestHelper.UPLOAD_URL = server.url();
		PushService.PUSH_DOMAIN = "127.0.0.1";
		PushService.PUSH_DOMAIN_DEV = "127.0.0.1";
		LocationClient.FIXED_LAT = LAT;
		LocationClient.FIXED_LON = LON;
		// The helper keeps the context of the first application it met; each test has a new one.
		Field f = HttpRequestHelper.class.getDeclaredField("mDataApi");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Runs the main looper until the condition holds: loopj replies arrive from its own threads. */
	public static void await(Callable<Boolean> done) throws Exception {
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
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
