/*
 * Callbacks an app implements to follow its banner, full-screen and splash ads: receipt, failure,
 * clicks, readiness, showing and closing. Two of the methods return answers instead of only being
 * told something.
 */
package com.jallatix.android.agg.view;

/** What the app that shows an AdSageLayout hears of its ads (setAdListener). */
public interface AdSageListener {
	void onReceiveAd();

	void onFailedReceiveAd();

	void onClickAd();

	void onCloseBannerAd();

	void onFullScreenReadyed();

	void onFailedReceiveFullScreenAd();

	void onFullScreenNoReadyed();

	void onPresentScreen();

	void onDismissScreen();

	/** Seconds to wait before the next full-screen ad, asked when one is closed. */
	int onCloseFullAd();

	boolean isAutoRequestNextRotateFullAd();

	void onSplashLoadFailed();

	void onSplshScreenNoReady();

	void onSplshScreenDismissScreen();
}
