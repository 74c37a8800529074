/*
 * Writes every line through android.util.Log under the one fixed tag. When a place is given, " @"
 * and the place are appended, so a line reads like "msg @pushTrack".
 */
package com.jallatix.android.agg.utils;

import android.util.Log;

/**
 * The aggregator's log: each line goes to logcat under one tag, with the place it comes from.
 */
public class AdSageAggLog {
	private static final String TAG = "AdSageAgg";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String msg, String where) {
		Log.d(TAG, msg + " @" + where);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void i(String msg, String where) {
		Log.i(TAG, msg + " @" + where);
	}

	public static void w(String msg, String where) {
		Log.w(TAG, msg + " @" + where);
	}

	public static void e(String msg, String where) {
		Log.e(TAG, msg + " @" + where);
	}

	/** Logs a named value, such as a ration list. */
	public static void s(String name, Object value) {
		// Logs at debug level: s("rations", list) writes "rations = " followed by the list's
		// toString.
		Log.d(TAG, name + " = " + value);
	}
}
