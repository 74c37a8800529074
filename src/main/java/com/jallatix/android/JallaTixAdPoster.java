/*
 * Shows a poster by handing itself to JallaTixAdPosterActivity through the static sAdViewMap. It
 * is keyed by its hashCode, which is also sent as the "adview" extra so the activity can find it.
 */
package com.jallatix.android;

import android.app.Activity;
import android.content.Intent;

/** A full-screen (type 5) or interstitial (type 3) ad, shown in JallaTixAdPosterActivity. */
public class JallaTixAdPoster extends JallaTixAdView {
	public JallaTixAdPoster(Activity activity, int type, String publisherID, String keyword, String customData) {
		super(activity, type, publisherID, keyword, customData);
	}

	public void startRequestAd() {
		sendADRequest();
	}

	public void show() {
		JallaTixAdPosterActivity.PosterEntity entity = new JallaTixAdPosterActivity.PosterEntity();
		entity.mAdView = this;
		// The entry stays in the map after show; destoryAdView looks it up again to finish the
		// activity.
		JallaTixAdPosterActivity.sAdViewMap.put(hashCode(), entity);
		Intent intent = new Intent(getContext(), JallaTixAdPosterActivity.class);
		intent.putExtra("adview", hashCode());
		getContext().startActivity(intent);
	}
}
