// Stand-in of the Domob ad SDK (not served by any registry): an interstitial that is ready for
// a publisher id, fails for an empty one, and shows as a dialog that tells its dismissal.
package cn.domob.android.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

public class DomobInterstitialAd {
	public static final String INTERSITIAL_SIZE_FULL_SCREEN = "full_screen";
	private final Activity activity;
	private final boolean fills;
	private final String size;
	private boolean ready = false;
	private DomobInterstitialAdListener listener = null;

	public DomobInterstitialAd(Activity activity, String publisherId, String placementId, String size) {
		this.activity = activity;
		this.fills = DomobStandIn.fills(publisherId);
		this.size = size;
	}

	public void setInterstitialAdListener(DomobInterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadInterstitialAd() {
		DomobStandIn.MAIN.post(new Runnable() {
			@Override
			public void run() {
				ready = fills;
				if (listener == null) {
					return;
				}
				if (fills) {
					listener.onInterstitialAdReady();
				} else {
					listener.onInterstitialAdFailed(DomobAdManager.ErrorCode.INVALID_PUBLISHER_ID);
				}
			}
		});
	}

	public boolean isInterstitialAdReady() {
		return ready;
	}

	public void showInterstitialAd(Activity context) {
		ready = false;
		Dialog dialog = new Dialog(context);
		dialog.setContentView(DomobStandIn.creative(context, "Domob " + size));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (listener != null) {
					listener.onInterstitialAdDismiss();
				}
			}
		});
		dialog.show();
		if (listener != null) {
			listener.onInterstitialAdPresent();
		}
	}
}
