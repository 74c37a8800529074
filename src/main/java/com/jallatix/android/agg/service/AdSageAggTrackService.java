/*
 * Builds one parameter bundle per event, with the publisher and device IDs, and hands it to
 * AdSageAggTrackModule.pushTrack.
 */
package com.jallatix.android.agg.service;

import android.content.Context;
import android.os.Bundle;

import com.jallatix.android.JallaTixDeviceInfo;
import com.jallatix.android.agg.track.AdSageAggTrackModule;
import com.jallatix.android.agg.utils.AdSageAggUtils;

/** Builds the aggregator's tracks: the app's start and end, and each ad's impression, click and failure. */
public class AdSageAggTrackService {
	public static void pushSystemBeginTrack(Context context, String publisherID) {
		// App start and end carry no network, so -1 leaves out nt, token and aggtoken.
		track("begin", publisherID, -1, null, null);
	}

	public static void pushSystemEndTrack(Context context, String publisherID) {
		track("end", publisherID, -1, null, null);
	}

	/** event: begin, end, imp, fsimp, fullimp, click or fail; networkType -1 for none. */
	public static void track(String event, String publisherID, int networkType, String token, String aggToken) {
		Bundle params = new Bundle();
		params.putString("event", event);
		params.putString("pid", AdSageAggUtils.nvl(publisherID));
		params.putString("did", AdSageAggUtils.nvl(JallaTixDeviceInfo.deviceID));
		// Example: an impression on network 3 adds nt=3 plus both tokens, while -1 adds none; 0
		// still counts as a network.
		if (networkType >= 0) {
			params.putString("nt", String.valueOf(networkType));
			params.putString("token", AdSageAggUtils.nvl(token));
			params.putString("aggtoken", AdSageAggUtils.nvl(aggToken));
		}
		AdSageAggTrackModule.getInstance().pushTrack(params);
	}
}
