// Stand-in of the Adwo ad SDK (not served by any registry): just what the aggregator calls.
package com.adwo.adsdk;

public interface AdListener {
	void onReceiveAd(AdwoAdView adView);

	void onFailedToReceiveAd(AdwoAdView adView, ErrorCode errorCode);
}
