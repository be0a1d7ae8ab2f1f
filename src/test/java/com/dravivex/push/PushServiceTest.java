/*
 * Tests PushService from the moment the network comes up to the notifications and in-app signals
 * it produces. An interceptor on the test broker records every subscription, disconnect and
 * publish, each as "client id topic" or as a client id. The device's topics are read from the
 * service's preference file. deliver hands each start intent the app sends to a single
 * ServiceController, the way the system would, and publish acts as the backend with its own MQTT
 * client. wallClockAt moves the default time zone so that the receiver's hour rules can be tested.
 * tearDown restores the zone, destroys the service and removes the interceptor.
 */
package com.dravivex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.SystemMessageAdapter;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.ui.BrowserActivity;
import com.dravivex.aside.ui.MainActivity;
import com.dravivex.aside.ui.PrivateMessageActivity;
import com.dravivex.aside.ui.SettingActivity;
import com.dravivex.aside.ui.SplashActivity;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;

import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The receiver starts PushService, which subscribes on the broker; what the backend publishes becomes a notification or an in-app signal. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	private Application app;
	private TimeZone zone;
	private ServiceController<PushService> push;
	/**
	 * Broker threads add entries to these lists while the test thread reads them, so each one is a
	 * CopyOnWriteArrayList.
	 */
	private final List<String> subscribed = new CopyOnWriteArrayList<>(), left = new CopyOnWriteArrayList<>(), published = new CopyOnWriteArrayList<>();
	/** Tells when the device's client has subscribed, published or gone, as the broker sees it. */
	private final AbstractInterceptHandler watch = new AbstractInterceptHandler() {
		@Override
		public String getID() {
			return "push-test";
		}

		@Override
		public void onSubscribe(InterceptSubscribeMessage m) {
			subscribed.add(m.getClientID() + " " + m.getTopicFilter());
		}

		@Override
		public void onDisconnect(InterceptDisconnectMessage m) {
			left.add(m.getClientID());
		}

		@Override
		public void onPublish(InterceptPublishMessage m) {
			published.add(m.getClientID() + " " + m.getTopicName());
			// The overridden handler still calls the base handler after recording the publish.
			super.onPublish(m);
		}

		@Override
		public void onSessionLoopError(Throwable error) {
		}
	};

	@Before
	public void setUp() throws Exception {
		Hosts.start();
		// The interceptor is added for each test and removed in tearDown, so the lists only ever
		// hold events from the current test.
		Hosts.broker.addInterceptHandler(watch);
		// The default zone is saved because wallClockAt replaces it.
		zone = TimeZone.getDefault();
		app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(SplashActivity.class).setup();
		Hosts.await(() -> Utility.loadObj("share_config", app) != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Activities started during startup are cleared, so getNextStartedActivity later returns
		// only what a push opened.
		shadowOf(app).clearNextStartedActivities();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		if (push != null)
			push.destroy();
		Hosts.broker.removeInterceptHandler(watch);
	}

	/** The receiver reads the wall clock: the default zone is set so that it now reads hour:30. */
	private static void wallClockAt(int hour) {
		// The offset moves the current time of day to hour:30 and is kept within plus or minus
		// twelve hours. At 23:00 UTC with hour 12, (12:30 - 23:00 + 24h) mod 24h = 13.5h. That is
		// more than half a day, so the offset becomes -10.5h, and 23:00 - 10:30 gives 12:30.
		long day = 24 * 3600 * 1000L, now = System.currentTimeMillis() % day;
		long offset = (hour * 3600 * 1000L + 30 * 60 * 1000L - now + day) % day;
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "wall"));
	}

	private String topic(String key) {
		// Returns null until the service has saved the key.
		return app.getSharedPreferences("push_service_preference", Context.MODE_PRIVATE).getString(key, null);
	}

	/** The network comes up: what the receiver starts, or null. */
	private Intent networkUp() {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper runs the receiver. If the receiver started no service, the result
		// is null.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	/** Runs a start/stop intent the app sent in the service, as the system would. */
	private void deliver(Intent intent) {
		assertEquals(PushService.class.getName(), intent.getComponent().getClassName());
		// The first intent creates the service and runs it with start id 1. Later intents go to
		// the same controller with start id 2.
		if (push == null)
			push = Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
		else
			push.withIntent(intent).startCommand(0, 2);
	}

	private void awaitSubscribed(int times) throws Exception {
		String id = topic("push_topic");
		// The device's client id equals its push_topic value. A connection is complete when that
		// client has subscribed to its own topic and to the public topic, which is two
		// subscriptions for each of the `times` connections.
		Callable<Boolean> done = () -> subscribed.contains(id + " " + id) && subscribed.contains(id + " " + topic("push_public_topic"))
				&& subscribed.size() >= 2 * times;
		// The wait is tried up to four times, and the fourth failure is thrown.
		for (int i = 0; !done.call(); i++) { // a first connection also loads the client's and the broker's classes
			try {
				Hosts.await(done);
			} catch (AssertionError e) {
				if (i == 3)
					throw e;
			}
		}
		Hosts.settle(300); // the service sets its callback right after the subscription is acknowledged
	}

	/** Publishes as the backend would: its own client, QoS 2, in order. */
	private static void publish(String topic, JSONObject... payloads) throws Exception {
		// A new client id from nanoTime keeps each backend connection apart from the device's
		// client, and MemoryPersistence keeps no files.
		MqttClient backend = new MqttClient("tcp://127.0.0.1:" + PushService.PUSH_PORT, "backend" + System.nanoTime(), new MemoryPersistence());
		backend.connect();
		for (JSONObject p : payloads)
			backend.publish(topic, p.toString().getBytes(StandardCharsets.UTF_8), 2, false);
		backend.disconnect();
		backend.close();
	}

	/** The keep-alive alarm goes off. */
	private void ping() {
		// actionPing only sends the start intent. deliver runs it in the service.
		PushService.actionPing(app);
		deliver(shadowOf(app).getNextStartedService());
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Started on a network change, the service gets a private-message push whose tap opens the chat; a public 200 refreshes the new-message tip. */
	@Test
	public void pushesBecomeNotificationsAndSignals() throws Exception {
		String keys = Preferences.getKey(), other = Hosts.newDevice();
		// The other device opens a conversation with this account and sends a message that the
		// chat is expected to show later.
		int cid = Hosts.call(other, "privatemessage/getconversation/" + Preferences.getAccountId(), null).getJSONObject("data").getInt("id");
		Hosts.call(other, "privatemessage/" + cid + "/send", new JSONObject().put("content", "在吗"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView tip = (TextView) ((ViewPager) main.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.tv_new_msg);
		Hosts.settle(500);
		// Before any push, the new-message tip is hidden.
		assertEquals(View.GONE, tip.getVisibility());

		// At 12:30 the receiver's night rule does not apply. The second test shows that it starts
		// nothing at 3:30.
		wallClockAt(12);
		deliver(networkUp());
		awaitSubscribed(1);
		publish(topic("push_topic"), new JSONObject().put("message", "有人给你发了私信").put("uxid", 2).put("ref", cid));
		Hosts.await(() -> notifications().size() == 1);
		Notification n = notifications().get(0);
		assertEquals("有人给你发了私信", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		n.contentIntent.send();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(PrivateMessageActivity.class.getName(), open.getComponent().getClassName());
		// The chat is opened with the action "ACTION.ASIDE.PUSH".
		assertEquals("ACTION.ASIDE.PUSH", open.getAction());
		PrivateMessageActivity chat = Robolectric.buildActivity(PrivateMessageActivity.class, open).setup().get();
		ListView rows = ((PullToRefreshListView) chat.findViewById(R.id.listview)).getRefreshableView();
		// The chat's rows must have loaded before the first item is compared.
		Hosts.await(() -> rows.getAdapter().getCount() > 1);
		assertEquals("在吗", ((SystemMessageAdapter) ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter()).getItem(0).getContent());

		int thread = Hosts.call(keys, "thread/post", new JSONObject().put("content", "我的帖子")).getJSONObject("data").getInt("id");
		Hosts.call(other, "thread/" + thread + "/postcomment", new JSONObject().put("content", "顶"));
		// The public push comes after the comment exists, and the tip must then show the server's
		// unread-comment display_text.
		publish(topic("push_public_topic"), new JSONObject().put("uxid", 200));
		Hosts.await(() -> tip.getVisibility() == View.VISIBLE);
		assertEquals(Hosts.call(keys, "message/unreadcomment", null).getJSONObject("data").getString("display_text"), tip.getText().toString());
	}

	/** The receiver keeps quiet at night and when push is off; the sound switch restarts the service, whose next notification is silent; a web push needs its url. */
	@Test
	public void receiverRulesAndTheSoundSwitchRestart() throws Exception {
		wallClockAt(3);
		// At 3:30 the receiver starts no service.
		assertNull(networkUp());
		wallClockAt(12);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_push", false).commit();
		// With enable_push false, the receiver starts no service even at noon.
		assertNull(networkUp());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_push", true).commit();
		deliver(networkUp());
		awaitSubscribed(1);

		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.btn_switch_sound).performClick();
		assertFalse(Preferences.isOpenSound());
		// The sound switch first sends an intent that stops the service. The wait checks that the
		// broker saw the client leave and that push_last_connection was removed.
		deliver(shadowOf(app).getNextStartedService());
		Hosts.await(() -> left.contains(topic("push_topic")) && !app.getSharedPreferences("push_service_preference", Context.MODE_PRIVATE)
				.contains("push_last_connection")); // the stop has run on the service's own thread
		// The second intent, which starts the service again, appears only after the main looper's
		// delayed work has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		deliver(shadowOf(app).getNextStartedService());
		// The count reaches two connections now that the service has subscribed again.
		awaitSubscribed(2);

		// Two payloads in one publish, and only the one with a url may produce a notification. The
		// settle makes sure no second notification follows.
		publish(topic("push_topic"), new JSONObject().put("message", "没有地址").put("uxid", 0),
				new JSONObject().put("message", "看看这个").put("uxid", 0).put("url", Hosts.server.url() + "page/other/about"));
		Hosts.await(() -> notifications().size() > 0);
		Hosts.settle(300);
		assertEquals(1, notifications().size());
		Notification n = notifications().get(0);
		assertEquals("看看这个", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// With sound switched off, the notification carries no sound.
		assertNull(n.sound);
		n.contentIntent.send();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Hosts.server.url() + "page/other/about", open.getDataString());
	}

	/** After a lost connection is made again, the keep-alive goes out on the new one and the service stays connected. */
	@Test
	public void aKeepAliveAfterAReconnectUsesTheNewConnection() throws Exception {
		wallClockAt(12);
		deliver(networkUp());
		awaitSubscribed(1);
		String id = topic("push_topic");
		ping();
		// A ping shows up at the broker as the device's client publishing to its own topic.
		Hosts.await(() -> published.contains(id + " " + id));

		// The broker drops the device's client. The service reconnects by itself, and its
		// subscriptions bring the count to two connections.
		Hosts.broker.disconnectClient(id);
		awaitSubscribed(2);
		published.clear();
		// The lists are cleared so that the checks after the second ping only see the new
		// connection.
		left.clear();
		ping();
		Hosts.await(() -> published.contains(id + " " + id));
		Hosts.settle(300);
		// The ping on the new connection must not end in a disconnect.
		assertFalse(left.contains(id));
	}

	/** A service the system starts afresh after its process died connects again by itself, once the five-minute reconnect guard is over. */
	@Test
	public void aServiceRestartedAfterItsProcessDiedConnectsAgain() throws Exception {
		wallClockAt(12);
		deliver(networkUp());
		awaitSubscribed(1);
		// the process dies: its connection goes while there is no network, so the dead service stays quiet
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The network is removed before the connection is dropped, so the old service does not
		// reconnect.
		shadowOf(cm).setActiveNetworkInfo(null);
		Hosts.broker.disconnectClient(topic("push_topic"));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Hosts.await(() -> shadowOf(alarms).getNextScheduledAlarm() == null); // its lost connection stopped the keep-alives
		shadowOf(cm).setActiveNetworkInfo(network);
		// The old controller is kept, and it is destroyed only after the new service has
		// subscribed.
		ServiceController<PushService> dead = push;

		// the system starts it again six minutes later: the last connection, on the wall clock, lies that far back
		SharedPreferences prefs = app.getSharedPreferences("push_service_preference", Context.MODE_PRIVATE);
		// Moves the stored connection time six minutes back, past the five-minute guard. A stored
		// time t becomes t - 360000 ms.
		prefs.edit().putLong("push_last_connection", prefs.getLong("push_last_connection", 0) - 6 * 60 * 1000).commit();
		// Created with no intent and no start command, the way the system restarts a service whose
		// process died.
		push = Robolectric.buildService(PushService.class).create();
		awaitSubscribed(2);
		dead.destroy();
	}
}
