package com.dordaren.overwatch;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
