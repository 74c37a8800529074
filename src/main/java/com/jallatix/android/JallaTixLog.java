/*
 * Logs under the tag "JallaTix", putting the calling class's simple name before each message.
 */
package com.jallatix.android;

import android.util.Log;

public class JallaTixLog {
	public static void i(Class<?> c, String msg) {
		Log.i("JallaTix", c.getSimpleName() + ": " + msg);
	}

	public static void e(Class<?> c, String msg) {
		Log.e("JallaTix", c.getSimpleName() + ": " + msg);
	}
}
