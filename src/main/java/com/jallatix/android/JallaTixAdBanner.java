/*
 * Sets a banner's minimum size to 320 by 50 density-independent pixels and sends its first ad
 * request from the constructor. JallaTixAdView reads refreshInterval and animeType only when a
 * result reaches the main thread, so setting them right after construction still covers the first
 * creative.
 */
package com.jallatix.android;

import android.app.Activity;

/** A banner of the SDK's own; it asks for its creative as soon as it is made. */
public class JallaTixAdBanner extends JallaTixAdView {
	public JallaTixAdBanner(Activity activity, String publisherID, String keyword, String customData) {
		this(activity, 0, publisherID, keyword, customData);
	}

	/** adSize is the SDK's size code (38 for 320x50 ...), 0 for the screen's own. */
	public JallaTixAdBanner(Activity activity, int adSize, String publisherID, String keyword, String customData) {
		super(activity, adSize, publisherID, keyword, customData);
		// Example: at density 2 the minimum is 640 by 100 pixels.
		float density = activity.getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (320 * density));
		setMinimumHeight((int) (50 * density));
		sendADRequest();
	}

	/** Seconds between two creatives; 0 keeps the first. */
	public void setAdRefreshInterval(int seconds) {
		refreshInterval = seconds;
	}

	/** 1 fades each new creative in; 0 shows it at once. */
	public void setAnimeType(int type) {
		animeType = type;
	}
}
