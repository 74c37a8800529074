// Stand-in of the Adwo ad SDK (not served by any registry): just what the aggregator calls.
package com.adwo.adsdk;

public interface FullScreenAdListener {
	void onReceiveAd();

	void onFailedToReceiveAd(ErrorCode errorCode);

	void onLoadAdComplete();

	void onAdDismiss();
}
