/*
 * The handler thread starts when the singleton is first made and is never stopped here. Every
 * module posting to handler shares one queue, so their jobs run one at a time in post order.
 */
package com.jallatix.android;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * The SDK's entry: it fills the app and device info once, and owns the background thread that
 * the SDK's tasks, requests and config work run on.
 */
public class JallaTixManager {
	private static JallaTixManager instance = null;
	/** Runs on the SDK's own background thread. */
	public final Handler handler;
	private boolean isInited = false;

	private JallaTixManager() {
		HandlerThread thread = new HandlerThread("JallaTix");
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	public static synchronized JallaTixManager getInstance() {
		if (instance == null) {
			instance = new JallaTixManager();
		}
		return instance;
	}

	public synchronized void initJallaTixManager(Context context) {
		// Later calls and calls with a null context do nothing, so the first non-null context
		// wins.
		if (isInited || context == null) {
			return;
		}
		JallaTixAppInfo.init(context.getApplicationContext());
		JallaTixDeviceInfo.init(context);
		isInited = true;
	}
}
