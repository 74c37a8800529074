// Stand-in of the DoitAll SDK (not served by any registry): it keeps what the app gives it.
package com.priteza.doit.all;

import android.content.Context;

public class DoitAll {
	private static DoitAll instance = null;
	private String appId;
	private String appSecret;
	private int iconId;

	public static synchronized DoitAll getInstance(Context context) {
		if (instance == null) {
			instance = new DoitAll();
		}
		return instance;
	}

	public void setAppId(String appId, String appSecret) {
		this.appId = appId;
		this.appSecret = appSecret;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}
}
