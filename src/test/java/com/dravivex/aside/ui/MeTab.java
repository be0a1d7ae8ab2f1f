/*
 * Holds steps that several screen tests share: reaching a registered main screen, opening settings
 * from the Me tab, reading which activities were started, and starting the push service. main()
 * runs the splash until the configuration is stored, lets its delayed work finish, and clears the
 * queue of started activities, so later reads see only what the test itself triggered. push()
 * builds PushService, hands it its start intent through deliver, and waits until the broker lists
 * a client whose id is the stored push topic.
 */
package com.dravivex.aside.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.MApplication;
import com.dravivex.aside.R;
import com.dravivex.push.PushService;
import com.dravivex.util.Utility;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Steps the settings tests share: a registered device on the main screen, its Me tab, the screens started. */
final class MeTab {

	private MeTab() {
	}

	/** The splash registers the device and stores the configuration; then the main screen. */
	static MainActivity main() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(SplashActivity.class).setup();
		Hosts.await(() -> Utility.loadObj("share_config", app) != null);
		// Three seconds of looper time let the splash's delayed work run, so that whatever it
		// starts is queued before the queue is cleared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		shadowOf(app).clearNextStartedActivities();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** "设置" on the Me tab, as the user taps it: the started SettingActivity. */
	static SettingActivity settings(MainActivity main) throws Exception {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
		// Page 3 of the pager is the Me tab. ll_setting exists only once that page has been
		// inflated, so the test waits for it before clicking.
		Hosts.await(() -> main.findViewById(R.id.ll_setting) != null);
		main.findViewById(R.id.ll_setting).performClick();
		return Robolectric.buildActivity(SettingActivity.class, started(SettingActivity.class)).setup().get();
	}

	/** The next activity the app started for the given screen (others started meanwhile are skipped), or null. */
	static Intent next(Class<?> screen) {
		Application app = RuntimeEnvironment.getApplication();
		// Each intent read here is consumed, so non-matching ones are dropped for later callers
		// too. Intents with no component are skipped.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
				return i;
		return null;
	}

	static Intent started(Class<?> screen) {
		Intent i = next(screen);
		// started turns a missing intent into a failure naming the screen, where next would only
		// return null.
		assertNotNull(screen.getSimpleName() + " not started", i);
		return i;
	}

	/** The push service, started as the app starts it, once it is connected to the broker. */
	static ServiceController<PushService> push() throws Exception {
		ServiceController<PushService> push = Robolectric.buildService(PushService.class).create();
		// actionStart only queues a start intent on the shadow application, and deliver then
		// passes that intent to the service created above.
		PushService.actionStart(RuntimeEnvironment.getApplication());
		deliver(push);
		// The stored push topic is used as the client id to look for among the broker's connected
		// clients.
		String topic = MApplication.mPushPref.getString("push_topic", null);
		Hosts.await(() -> connected(topic));
		return push;
	}

	/** Hands the next intent the app sent to the push service over to it, as the system would. */
	static void deliver(ServiceController<PushService> push) {
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			if (i.getComponent().getClassName().equals(PushService.class.getName())) {
				// The intent is handed to onStartCommand with flags 0 and start id 1. Only the
				// first intent addressed to PushService is delivered, and other queued service
				// intents are consumed and dropped.
				push.get().onStartCommand(i, 0, 1);
				return;
			}
		// Reaching the end of the queue without a PushService intent fails the test.
		throw new AssertionError("nothing sent to the push service");
	}

	static boolean connected(String clientId) {
		return Hosts.broker.listConnectedClients().stream().anyMatch(c -> clientId.equals(c.getClientID()));
	}
}
