// Stand-in of the Adwo ad SDK (not served by any registry): a banner that answers its listener
// with an ad for a publisher id and a failure for an empty one.
package com.adwo.adsdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdwoAdView extends FrameLayout {
	private AdListener listener = null;

	public AdwoAdView(Activity activity, String pid, boolean testMode, int refreshSeconds) {
		super(activity);
		setClickable(true);
		final boolean fills = !TextUtils.isEmpty(pid);
		if (fills) {
			TextView creative = new TextView(activity);
			creative.setText(testMode ? "Adwo (test)" : "Adwo");
			creative.setTextColor(Color.BLACK);
			creative.setBackgroundColor(Color.rgb(255, 200, 0));
			creative.setGravity(Gravity.CENTER);
			creative.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
			addView(creative);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (fills) {
					listener.onReceiveAd(AdwoAdView.this);
				} else {
					listener.onFailedToReceiveAd(AdwoAdView.this, new ErrorCode(ErrorCode.NO_AD));
				}
			}
		});
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}
}
