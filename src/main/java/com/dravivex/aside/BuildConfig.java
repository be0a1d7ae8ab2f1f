package com.dravivex.aside;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
