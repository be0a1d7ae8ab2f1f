/*
 * Helpers that the thread tests share. They start the app against the test hosts until a device
 * key exists, act as other devices by calling the server directly, and reach into the detail
 * screen's comment list. Every call goes through Hosts, so Hosts must be running first: startApp
 * starts it, and the other helpers take a key that startApp or Hosts.newDevice returned. open
 * builds the detail screen from the server's own thread info and returns only after loaded sees
 * the comments drawn.
 */
package com.dravivex.aside.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.CommentAdapter;
import com.dravivex.aside.common.Preferences;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test side of the thread jobs: the app's start, other users acting through the server, the comment list. */
final class Threads {
	private Threads() {
	}

	/** Starts the hosts and runs the splash, so the app's device is registered; its "keys". */
	static String startApp() throws Exception {
		Hosts.start();
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Polls until the saved key is no longer "none", the value it holds before the splash has
		// registered the device.
		Hosts.await(() -> !"none".equals(Preferences.getKey()));
		// After registering, the splash still has delayed work on the main looper. Settling and
		// then idling the looper for three seconds lets that work run before a test goes on.
		Hosts.settle(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return Preferences.getKey();
	}

	/** A thread posted by that device (path e.g. "thread/post"), as the server renders it. */
	static JSONObject post(String keys, String path, String content, String... imgs) throws Exception {
		// With no images given, the array stays empty, so the request always carries an
		// upload_images field.
		JSONArray a = new JSONArray();
		for (String i : imgs)
			a.put(i);
		// The location is written longitude first, "LON,LAT", the order every request in these
		// tests uses.
		return Hosts.call(keys, path, new JSONObject().put("content", content).put("upload_images", a)
				.put("location", Hosts.LON + "," + Hosts.LAT)).getJSONObject("data");
	}

	static int comment(String keys, int threadId, String content) throws Exception {
		// Returns the id the server gave the new comment, read from data.id.
		return Hosts.call(keys, "thread/" + threadId + "/postcomment", new JSONObject().put("content", content)
				.put("location", Hosts.LON + "," + Hosts.LAT)).getJSONObject("data").getInt("id");
	}

	/** The contents of the thread's comments as the server lists them to that device. */
	static String serverComments(String keys, int threadId) throws Exception {
		// A '|' goes after every comment, the last one included, so two comments "a" and "b" give
		// "a|b|".
		JSONArray l = Hosts.call(keys, "thread/" + threadId + "/comments", null).getJSONObject("data").getJSONArray("list");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < l.length(); i++)
			b.append(l.getJSONObject(i).getString("content")).append('|');
		return b.toString();
	}

	static ListView list(DetailActivity a) {
		// The comment list is a pull-to-refresh wrapper, and getRefreshableView returns the
		// ListView inside it.
		return ((PullToRefreshListView) a.findViewById(R.id.lv_comment)).getRefreshableView();
	}

	static CommentAdapter comments(DetailActivity a) {
		// The list's adapter is a HeaderViewListAdapter because the list has header views. The
		// CommentAdapter is the adapter it wraps.
		return (CommentAdapter) ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter();
	}

	/** The drawn row of comment i (adapter row i + 1). */
	static View row(DetailActivity a, int i) {
		// Passing a null convertView makes the adapter build a new row instead of reusing one.
		return comments(a).getView(i + 1, null, list(a));
	}

	/** Waits until the detail screen has loaded its comments and the loading dialog is gone. */
	static DetailActivity loaded(DetailActivity a) throws Exception {
		// The screen counts as loaded only when tv_content can be found and the activity's
		// loadingDialog is no longer showing.
		Hosts.await(() -> a.findViewById(R.id.tv_content) != null && !a.loadingDialog.isShowing());
		return a;
	}

	/** Opens the detail screen as a feed row does, handing over the thread as the server lists it. */
	static DetailActivity open(String keys, int id) throws Exception {
		// The entity class is written out in full because a plain Thread here would mean
		// java.lang.Thread.
		com.dravivex.aside.entity.Thread t = new com.dravivex.aside.entity.Thread(Hosts.call(keys, "thread/" + id + "/info", null).getJSONObject("data"));
		// setup() takes the activity through create, start and resume before loaded starts waiting
		// on it.
		return loaded(Robolectric.buildActivity(DetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("thread", t)).setup().get());
	}
}
