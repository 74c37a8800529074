// Stand-in of the escore (Yjf) ad SDK (not served by any registry): it keeps the app's keys,
// which PlaqueSDK needs to show an ad.
package com.qiang.escore.sdk;

import android.app.Activity;
import android.util.Log;

import com.qiang.escore.sdk.widget.UpdateScordNotifier;

public class YjfSDK {
	private static final YjfSDK instance = new YjfSDK();
	private String appId = null;

	public static YjfSDK getInstance(Activity activity, UpdateScordNotifier notifier) {
		return instance;
	}

	public void initInstance(String appId, String appKey, String devId, String channel) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public void recordAppClose() {
		Log.i("YjfSDK", "app closed: " + appId);
	}
}
