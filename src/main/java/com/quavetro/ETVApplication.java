/*
 * Sets a process-wide debug flag once in onCreate from the debuggable bit of the build's
 * ApplicationInfo; the static log method reads that flag, so verbose logging appears in debuggable
 * builds only.
 */
package com.quavetro;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The application: its debug switch, taken from the debuggable flag of the build, and its log.
 */
public class ETVApplication extends Application {

	/**
	 * The app's preferences, shared with the SDK (the download service reads "lastAppOpen" there).
	 */
	public static final String PREFERENCES = "com_quavetro_sdk";

	/**
	 * The test group whose download limit the configuration gives.
	 */
	public static final int TEST_GROUP = 0;

	/**
	 * False until onCreate has run, so log calls made before then are dropped.
	 */
	private static boolean mDebugMode;

	@Override
	public void onCreate() {
		super.onCreate();
		// The mask test is nonzero only when the build is marked debuggable.
		mDebugMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean getDebugMode() {
		return mDebugMode;
	}

	/**
	 * Logs the message in debug mode only.
	 */
	public static void log(String pTag, String pMessage) {
		if (mDebugMode) {
			Log.v(pTag, pMessage);
		}
	}
}
