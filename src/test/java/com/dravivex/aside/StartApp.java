/*
 * start runs restore, the launch, the splash wait, show and save, in that order. restore copies
 * the last run's preference files and top-level files into the fresh application before any
 * activity reads them. The launcher activity is found through the package manager, and each later
 * screen is built from the intent the previous one started. show pumps the looper in both real and
 * virtual time, collects the visible text and draws the decor view into a PNG. save is the last
 * step, so a run that throws leaves the previous saved data as it was.
 */
package com.dravivex.aside;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravivex.aside.common.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (the host's part, not a test): starts the backend stand-in and the broker, launches the
 * manifest's LAUNCHER activity through the real MApplication, lets the splash run out, then prints
 * the visible text of the screen it reached and writes target/start-<screen>.png; a first use goes
 * on through the guide to the main screen. The app's data is kept in
 * target/start-data, so a second run starts as a returning user.
 * Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	/**
	 * A relative path, resolved against the working directory of the test run.
	 */
	private static final File DATA = new File("target/start-data");

	@Test
	public void start() throws Exception {
		Hosts.start();
		Application app = RuntimeEnvironment.getApplication();
		// Must come before the activity is built, so the app's first reads already see the saved
		// account.
		restore(app);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Takes the first activity answering MAIN/LAUNCHER in the app's own package; an empty
		// result throws IndexOutOfBoundsException.
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(app, info.activityInfo.name);
		Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup();
		// Waits until the stored key is no longer "none", the value PreferencesTest allows for a
		// device without a key.
		Hosts.await(() -> !"none".equals(Preferences.getKey()));
		Hosts.settle(1000);
		// idleFor advances the looper's virtual clock by 3 seconds, which runs the splash's
		// delayed tasks so it starts its next screen; real waiting alone would not reach them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Activity screen = show(app, shadowOf(app).getNextStartedActivity());
		if (screen instanceof com.dravivex.aside.ui.GuideActivity) {
			// A first use: page through the guide and enter, as a person does.
			ViewGroup pages = (ViewGroup) screen.findViewById(R.id.pager);
			((android.support.v4.view.ViewPager) pages).setCurrentItem(1);
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < pages.getChildCount(); i++) {
				View enter = pages.getChildAt(i).findViewById(R.id.iv_enter);
				if (enter.getVisibility() == View.VISIBLE)
					enter.performClick();
			}
			show(app, shadowOf(app).getNextStartedActivity());
		}
		save(app);
	}

	/** Starts the activity, lets its requests finish, prints its visible text and writes its PNG. */
	private static Activity show(Application app, Intent next) throws Exception {
		// The activity class is loaded by the name in the intent's component, so whatever screen
		// the app started can be shown.
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// Real time first for network replies, then 3 virtual seconds for delayed tasks, then real
		// time again for requests those tasks sent.
		Hosts.settle(3000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Hosts.settle(1000);
		View decor = screen.getWindow().getDecorView();
		StringBuilder text = new StringBuilder();
		collect(decor, text);
		String name = screen.getClass().getSimpleName();
		System.out.println("== " + name + " ==");
		System.out.println(text);
		// The size is the decor view's size after setup and layout; a width or height of 0 would
		// make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/start-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + png.getPath());
		return screen;
	}

	/**
	 * Depth-first over the view tree. A view that is not VISIBLE hides its whole subtree. Only
	 * non-empty TextView text is kept, one line each, and that includes buttons and edit fields,
	 * which are TextViews.
	 */
	private static void collect(View v, StringBuilder text) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			text.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), text);
	}

	/**
	 * The index in this array is the key in prefs.ser, so save and restore depend on the same
	 * order here. A new array is built on each call.
	 */
	private static SharedPreferences[] prefs() {
		return new SharedPreferences[] { MApplication.mDefaultPref, MApplication.mCheckUpdatePref,
				MApplication.mPushPref, MApplication.mAppBadgesPref };
	}

	private static void save(Application app) throws Exception {
		DATA.mkdirs();
		HashMap<Integer, HashMap<String, Object>> all = new HashMap<Integer, HashMap<String, Object>>();
		for (int i = 0; i < prefs().length; i++)
			all.put(i, new HashMap<String, Object>(prefs()[i].getAll()));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(DATA, "prefs.ser")))) {
			out.writeObject(all);
		}
		File files = new File(DATA, "files");
		files.mkdirs();
		// Only plain files at the top of filesDir are copied; folders are skipped.
		for (File f : app.getFilesDir().listFiles())
			if (f.isFile())
				Files.copy(f.toPath(), new File(files, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@SuppressWarnings("unchecked")
	private static void restore(Application app) throws Exception {
		File saved = new File(DATA, "prefs.ser");
		// Without a saved copy the run starts as a first use, with the new environment's empty
		// data.
		if (!saved.exists())
			return;
		HashMap<Integer, HashMap<String, Object>> all;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(saved))) {
			all = (HashMap<Integer, HashMap<String, Object>>) in.readObject();
		}
		for (int i = 0; i < prefs().length; i++) {
			// clear first, so keys missing from the saved copy don't survive from this run's own
			// startup writes.
			SharedPreferences.Editor e = prefs()[i].edit().clear();
			for (Map.Entry<String, Object> v : all.get(i).entrySet()) {
				Object o = v.getValue();
				// SharedPreferences holds only these value types, so whatever is not one of the
				// others must be a String. A Set is put back as a string set.
				if (o instanceof Boolean)
					e.putBoolean(v.getKey(), (Boolean) o);
				else if (o instanceof Integer)
					e.putInt(v.getKey(), (Integer) o);
				else if (o instanceof Long)
					e.putLong(v.getKey(), (Long) o);
				else if (o instanceof Float)
					e.putFloat(v.getKey(), (Float) o);
				else if (o instanceof Set)
					e.putStringSet(v.getKey(), (Set<String>) o);
				else
					e.putString(v.getKey(), (String) o);
			}
			// commit writes synchronously, so the launch that follows reads the restored values.
			e.commit();
		}
		File[] files = new File(DATA, "files").listFiles();
		if (files != null)
			for (File f : files)
				Files.copy(f.toPath(), new File(app.getFilesDir(), f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
