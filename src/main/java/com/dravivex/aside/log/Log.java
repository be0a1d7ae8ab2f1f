/*
 * A plain holder for one row of the log table: three strings with getters and setters, and no
 * parsing or checks of its own.
 */
package com.dravivex.aside.log;

/**
 * One logged request: when it was sent, its URL, and the day it is listed under. Not
 * android.util.Log.
 */
public class Log {
	private String time;
	private String info;
	private String day;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}
}
