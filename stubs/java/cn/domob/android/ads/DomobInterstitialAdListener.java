// Stand-in of the Domob ad SDK (not served by any registry): just what the aggregator calls.
package cn.domob.android.ads;

public interface DomobInterstitialAdListener {
	void onInterstitialAdReady();

	void onInterstitialAdFailed(DomobAdManager.ErrorCode errorCode);

	void onInterstitialAdPresent();

	void onInterstitialAdDismiss();

	void onInterstitialAdClicked(DomobInterstitialAd ad);

	void onInterstitialAdLeaveApplication();

	void onLandingPageOpen();

	void onLandingPageClose();
}
