/*
 * Stores request log entries and the set of logged days in a SQLite database reached through
 * DBHelper. Each method gets the database from the helper, runs one statement and closes it before
 * returning, so no connection is held between calls. Each log row carries its day string. The day
 * table lets callers check for a day and list all days. Neither insert checks for duplicates, so
 * callers use isDayExist to avoid repeating a day.
 */
package com.dravivex.aside.log;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class LogDao {
	private static LogDao dao;
	DBHelper helper = null;

	public LogDao(Context cxt) {
		helper = DBHelper.getInstance(cxt);
	}

	/**
	 * Builds its own DBHelper with the given version instead of using the shared one that
	 * getInstance relies on.
	 */
	public LogDao(Context cxt, int version) {
		helper = new DBHelper(cxt, version);
	}

	/**
	 * Lazily creates one shared instance from the first context passed; contexts given on later
	 * calls are ignored.
	 */
	public static LogDao getInstance(Context context) {
		if (dao == null)
			dao = new LogDao(context);
		return dao;
	}

	/**
	 * 添加log到数据库
	 * @param log
     */
	public void insertLogData(Log log) {
		String sql = "insert into log (time,info,day) values(?,?,?)";
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL(sql, new Object[] { log.getTime(), log.getInfo(),log.getDay() });
		db.close();
	}

	/**
	 * 添加day到日期数据库
	 * @param day
     */
	public void insertDayData(String day) {
		String sql = "insert into day (day) values(?)";
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL(sql, new Object[] { day });
		db.close();
	}

	/**
	 * 日期是否已经存在
	 * @param day
	 * @return
     */
	public boolean isDayExist(String day) {
		boolean result = false;
		String sql = "select * from day d where d.day = ?";
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] { day });
		// Any matching row, even several repeats of the same day, makes the day count as existing.
		if (cursor.getCount() > 0) {
			result = true;
		}
		cursor.close();
		db.close();
		return result;
	}

	/**
	 * 分页查询数据库
	 * @param day
	 * @param page
     * @return
     */
	public ArrayList<Log> getLogData(String day,int page) {
		// With page 2 the offset is 40, so the query returns that day's rows 41 to 60, newest id
		// first; a page past the end gives an empty list.
		String sql = "select * from log l where l.day = ? order by id desc limit ?,?";
		SQLiteDatabase db = helper.getWritableDatabase();
		// limit offset,count: 20 rows per page
		Cursor cursor = db.rawQuery(sql, new String[] {day,"" + page*20,"20" });
		ArrayList<Log> list = new ArrayList<Log>();
		while (cursor.moveToNext()) {
			Log log = new Log();
			log.setInfo(cursor.getString(cursor.getColumnIndex("info")));
			log.setDay(cursor.getString(cursor.getColumnIndex("day")));
			log.setTime(cursor.getString(cursor.getColumnIndex("time")));
			list.add(log);
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * 获取日期数据库中所有的日期
	 * @return
     */
	public ArrayList<String> getDayData() {
		// Returns days in the table's stored order, including any repeated day that was inserted
		// twice.
		String sql = "select * from day";
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		ArrayList<String> list = new ArrayList<String>();
		while (cursor.moveToNext()) {
			list.add(cursor.getString(cursor.getColumnIndex("day")));
		}
		cursor.close();
		db.close();
		return list;
	}
}
