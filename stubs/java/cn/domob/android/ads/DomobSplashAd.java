// Stand-in of the Domob ad SDK (not served by any registry): just what the aggregator calls.
package cn.domob.android.ads;

import android.app.Activity;
import android.view.ViewGroup;

public class DomobSplashAd extends DomobSplash {
	public enum DomobSplashMode {
		DomobSplashModeFullScreen,
		DomobSplashModeSmallScreen
	}

	private DomobSplashAdListener listener = null;

	public DomobSplashAd(Activity activity, String publisherId, String placementId, DomobSplashMode mode) {
		super(publisherId);
	}

	public void setSplashAdListener(DomobSplashAdListener listener) {
		this.listener = listener;
	}

	public boolean isSplashAdReady() {
		return isReady();
	}

	public void splash(Activity activity, ViewGroup container) {
		show(activity, container);
	}

	public void closeSplash() {
		close();
	}

	@Override
	void onPresent() {
		if (listener != null) {
			listener.onSplashPresent();
		}
	}

	@Override
	void onDismiss() {
		if (listener != null) {
			listener.onSplashDismiss();
		}
	}

	@Override
	void onLoadFailed() {
		if (listener != null) {
			listener.onSplashLoadFailed();
		}
	}
}
