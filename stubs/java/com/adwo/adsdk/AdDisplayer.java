// Stand-in of the Adwo ad SDK (not served by any registry): one full-screen ad at a time, which
// is received and loaded for a publisher id (a failure, code 36, for an empty one) and shown as
// a dialog that tells its dismissal.
package com.adwo.adsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdDisplayer {
	private static AdDisplayer instance = null;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Activity activity;
	private String pid;
	private FullScreenAdListener listener;
	private Dialog dialog = null;

	public static AdDisplayer getInstance(Activity activity) {
		if (instance == null) {
			instance = new AdDisplayer();
		}
		instance.activity = activity;
		return instance;
	}

	public void initParems(String pid, boolean testMode, FullScreenAdListener listener) {
		this.pid = pid;
		this.listener = listener;
	}

	public void setDesireAdForm(byte form) {
	}

	public void setDesireAdType(byte type) {
	}

	public void requestFullScreenAd() {
		final FullScreenAdListener requester = listener;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (TextUtils.isEmpty(pid)) {
					requester.onFailedToReceiveAd(new ErrorCode(ErrorCode.NO_AD));
				} else {
					requester.onReceiveAd();
				}
			}
		});
	}

	public void preLoadFullScreenAd() {
		final FullScreenAdListener requester = listener;
		handler.post(new Runnable() {
			@Override
			public void run() {
				requester.onLoadAdComplete();
			}
		});
	}

	public void displayFullScreenAd(View anchor) {
		final FullScreenAdListener shown = listener;
		TextView creative = new TextView(activity);
		creative.setText("Adwo");
		creative.setTextColor(Color.BLACK);
		creative.setBackgroundColor(Color.rgb(255, 200, 0));
		creative.setGravity(Gravity.CENTER);
		dialog = new Dialog(activity);
		dialog.setContentView(creative);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				shown.onAdDismiss();
			}
		});
		dialog.show();
	}

	public void dismissDisplayer() {
		if (dialog != null) {
			dialog.setOnDismissListener(null);
			dialog.dismiss();
			dialog = null;
		}
	}
}
