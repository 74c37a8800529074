/*
 * Stores the JSON text in the private "jallatix_ad" preferences, keyed by package name, so a later
 * save for the same package replaces it. JallaTixAppInfo.appContext must be set first.
 */
package com.jallatix.android;

import android.content.Context;

import org.json.JSONObject;

/** Keeps what an ad click says of an advertised package, under that package's name. */
public class JallaTixAdModuleHelper {
	public static void saveJSON(String packageName, JSONObject json) {
		JallaTixAppInfo.appContext.getSharedPreferences("jallatix_ad", Context.MODE_PRIVATE).edit()
				.putString(packageName, json.toString()).commit();
	}
}
