// Stand-in of Umeng's update agent (not served by any registry): an update check that finds no
// newer version.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
	public static void update(Context context) {
		// Only logs; Umeng's agent asks its server for a newer version.
		Log.i("UmengUpdateAgent", "no update for " + context.getPackageName());
	}
}
