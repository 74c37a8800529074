/*
 * Small helpers for the aggregator: turning a null string into an empty one, making one-off tokens
 * and reading an activity's screen density.
 */
package com.jallatix.android.agg.utils;

import android.app.Activity;

import java.util.UUID;

public class AdSageAggUtils {
	public static String nvl(String s) {
		return s == null ? "" : s;
	}

	/** A new token for each call: the seed (the device's mac) with the time, hashed to 32 hex digits. */
	public static String createToken(String seed) {
		// nameUUIDFromBytes gives a name-based UUID, and dropping its four dashes leaves 32 hex
		// digits. Adding nanoTime makes two calls with the same seed give different tokens.
		return UUID.nameUUIDFromBytes((seed + System.nanoTime()).getBytes()).toString().replace("-", "");
	}

	public static double getDensity(Activity activity) {
		return activity.getResources().getDisplayMetrics().density;
	}
}
