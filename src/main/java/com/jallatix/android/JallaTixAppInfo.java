/*
 * Static app facts for the SDK, filled once by JallaTixManager with the application context and
 * the app's label.
 */
package com.jallatix.android;

import android.content.Context;

public class JallaTixAppInfo {
	public static Context appContext;
	public static String packageName;
	public static String appName;

	static void init(Context context) {
		appContext = context;
		packageName = context.getPackageName();
		appName = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
