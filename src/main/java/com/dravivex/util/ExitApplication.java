/*
 * A process-wide singleton that tracks activities through weak references, so a tracked activity
 * can still be collected. addActivity and isRunning first drop entries whose activity is gone or
 * finishing, so the list holds only live ones. exit finishes every live activity and empties the
 * list. All these methods synchronize on the one instance.
 */
package com.dravivex.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 记录打开过的Activity，用于退出应用和判断应用是否已在运行。只保存弱引用，Activity不需要注销。
 */
public class ExitApplication {

	private static ExitApplication instance;
	private List<WeakReference<Activity>> activityList = new ArrayList<WeakReference<Activity>>();

	private ExitApplication() {
	}

	public static synchronized ExitApplication getInstance() {
		if (instance == null) {
			instance = new ExitApplication();
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		removeFinished();
		activityList.add(new WeakReference<Activity>(activity));
	}

	/**
	 * 调用者自己已经登记过，所以除它之外还有存活的Activity时才算应用在运行
	 */
	public synchronized boolean isRunning() {
		removeFinished();
		// With only the calling activity registered, the size is 1 and this returns false. For
		// example, a first screen plus an open detail screen gives 2, so it returns true.
		return activityList.size() > 1;
	}

	/**
	 * 关闭所有登记的Activity
	 */
	public synchronized void exit() {
		for (WeakReference<Activity> ref : activityList) {
			Activity activity = ref.get();
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		activityList.clear();
	}

	private void removeFinished() {
		Iterator<WeakReference<Activity>> it = activityList.iterator();
		while (it.hasNext()) {
			Activity activity = it.next().get();
			if (activity == null || activity.isFinishing()) {
				it.remove();
			}
		}
	}
}
