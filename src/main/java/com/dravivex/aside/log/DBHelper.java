/*
 * Creates and versions the SQLite file behind the request log. getInstance hands every caller one
 * shared helper, onCreate builds both tables on first open, and onUpgrade drops and rebuilds them
 * when DB_VERSION rises.
 */
package com.dravivex.aside.log;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The request log database: table log holds one row per request (time, info = URL, day) and
 * table day the days that have rows, for the day list of the log viewer.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "log.db";
	private static final int DB_VERSION = 1;
	private static DBHelper helper;

	public DBHelper(Context context, int version) {
		super(context, DB_NAME, null, version);
	}

	/**
	 * The first context passed in is the one kept, as in LogDao.getInstance.
	 */
	public static DBHelper getInstance(Context context) {
		if (helper == null)
			helper = new DBHelper(context, DB_VERSION);
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists log (id integer primary key autoincrement, time text, info text, day text)");
		// day has no key or unique constraint, so the schema itself does not stop the same day
		// from being stored twice.
		db.execSQL("create table if not exists day (day text)");
	}

	/**
	 * The log is only a debugging aid, so a new version starts it afresh.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists log");
		db.execSQL("drop table if exists day");
		onCreate(db);
	}
}
