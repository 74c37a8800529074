/*
 * Lists the banner sizes, Auto among them, and the interstitial, full-screen and splash kinds that
 * a layout is built with.
 */
package com.jallatix.android.agg.view;

/** The kinds of ad an AdSageLayout shows. */
public enum AdSageSize {
	AdSageSize_Auto,
	AdSageSize_320X50,
	AdSageSize_468X60,
	AdSageSize_480X75,
	AdSageSize_640X100,
	AdSageSize_728X90,
	AdSageSize_300X250,
	AdSageSize_Interstitial,
	AdSageSize_FullScreen,
	AdSageSize_SplashScreen
}
