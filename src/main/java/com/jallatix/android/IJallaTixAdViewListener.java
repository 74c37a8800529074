/*
 * Callbacks that JallaTixAdView sends its listener; each one gets the ad view as a plain Object.
 */
package com.jallatix.android;

public interface IJallaTixAdViewListener {
	void onJallaTixAdViewShow(Object adView);

	void onJallaTixAdViewError(Object adView);

	void onJallaTixAdViewClick(Object adView);

	void onJallaTixAdViewHide(Object adView);

	void onJallaTixAdViewClose(Object adView);
}
