/*
 * When set as the default handler, it writes a crash report file and then passes the exception on.
 * The constructor captures whatever default handler is in place at that moment. It unwraps an
 * earlier instance of this class, so installing it twice never builds a chain. uncaughtException
 * saves the report first and then delegates, or prints the stack trace when there was no earlier
 * handler.
 */
package com.dravivex.util;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃记录：把异常写到日志目录下的crash文件，再交给原来的默认处理器。
 */
public class UncaughtExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {

	private Context context;
	private java.lang.Thread.UncaughtExceptionHandler mDefaultHandler;

	public UncaughtExceptionHandler(Context context) {
		// Keeps the application context, so a handler that lives as long as the process does not
		// keep an activity alive.
		this.context = context.getApplicationContext();
		java.lang.Thread.UncaughtExceptionHandler current = java.lang.Thread
				.getDefaultUncaughtExceptionHandler();
		// 多次安装时不重复包装，始终交给最初的处理器
		if (current instanceof UncaughtExceptionHandler) {
			mDefaultHandler = ((UncaughtExceptionHandler) current).mDefaultHandler;
		} else {
			mDefaultHandler = current;
		}
	}

	@Override
	public void uncaughtException(java.lang.Thread thread, Throwable ex) {
		// The report is saved before delegating, because the earlier handler normally ends the
		// process.
		saveCrashInfo(thread, ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			ex.printStackTrace();
		}
	}

	private void saveCrashInfo(java.lang.Thread thread, Throwable ex) {
		PrintWriter pw = null;
		try {
			Date now = new Date();
			File dir = new File(DirUtil.getStoragePath(DirUtil.LOG_PATH));
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// The name carries the current time to the second. Two crashes in the same second
			// share a name, and FileWriter without append lets the later one overwrite the file.
			String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now) + ".log";
			pw = new PrintWriter(new FileWriter(new File(dir, name)));
			pw.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
			pw.println("version: " + Utility.getAppVersionName(context) + "(" + Utility.getAppVersionCode(context) + ")");
			pw.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
			pw.println("thread: " + thread.getName());
			ex.printStackTrace(pw);
		} catch (Exception e) {
			// Any failure while writing the report is only printed, so the crash still reaches the
			// earlier handler.
			e.printStackTrace();
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}
}
