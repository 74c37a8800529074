// Stand-in of the Domob ad SDK (not served by any registry): just what the aggregator calls.
package cn.domob.android.ads;

import android.app.Activity;
import android.view.ViewGroup;

public class DomobRTSplashAd extends DomobSplash {
	private DomobRTSplashAdListener listener = null;

	public DomobRTSplashAd(Activity activity, String publisherId, String placementId, DomobSplashAd.DomobSplashMode mode) {
		super(publisherId);
	}

	public void setRTSplashAdListener(DomobRTSplashAdListener listener) {
		this.listener = listener;
	}

	public void splash(Activity activity, ViewGroup container) {
		show(activity, container);
	}

	public void closeRTSplash() {
		close();
	}

	@Override
	void onPresent() {
		if (listener != null) {
			listener.onRTSplashPresent();
		}
	}

	@Override
	void onDismiss() {
		if (listener != null) {
			listener.onRTSplashDismiss();
		}
	}

	@Override
	void onLoadFailed() {
		if (listener != null) {
			listener.onRTSplashLoadFailed();
		}
	}
}
