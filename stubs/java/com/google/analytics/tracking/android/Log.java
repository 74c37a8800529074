// Stand-in of Google Analytics' Android log (not served by any registry): just what the aggregator calls.
package com.google.analytics.tracking.android;

public class Log {
	public static void e(String msg) {
		android.util.Log.e("GAV2", msg);
	}
}
