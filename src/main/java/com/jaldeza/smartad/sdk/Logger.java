/*
 * Thin wrappers over android.util.Log under one shared tag, each writing only if the platform
 * reports that level as loggable for the tag. The class also holds a static context and has an
 * uptime-based elapsed-time helper.
 */
package com.jaldeza.smartad.sdk;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

public class Logger {
	protected static String TAG = "SmartAd";

	protected static long mTime;

	protected static Context mContext;

	Logger(Context context) {
		// The field is static, so each new Logger replaces the context that all of them see.
		mContext = context;
	}

	protected Context getContext() {
		return mContext;
	}

	protected static void vtrace(String message) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, message);
		}
	}

	protected static void dtrace(String message) {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, message);
		}
	}

	public static void itrace(String message) {
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, message);
		}
	}

	protected static void wtrace(String message) {
		if (Log.isLoggable(TAG, Log.WARN)) {
			Log.w(TAG, message);
		}
	}

	protected static void etrace(String message) {
		if (Log.isLoggable(TAG, Log.ERROR)) {
			Log.e(TAG, message);
		}
	}

	protected static void etrace(String message, Exception e) {
		if (Log.isLoggable(TAG, Log.ERROR)) {
			Log.e(TAG, message);
			// The stack trace goes to standard error, not through the tag.
			e.printStackTrace();
		}
	}

	protected static long getDuration() {
		// Milliseconds of device uptime since mTime; uptime does not count deep sleep.
		return SystemClock.uptimeMillis() - mTime;
	}
}
