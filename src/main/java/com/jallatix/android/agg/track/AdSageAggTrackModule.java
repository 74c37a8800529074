/*
 * Turns a bundle of track fields into one GET URL on the track server and queues it on the SDK's
 * network module. The track is dropped when the aggregator's config has tracking off. A single
 * instance, created on first use, serves every caller.
 */
package com.jallatix.android.agg.track;

import android.net.Uri;
import android.os.Bundle;

import com.jallatix.android.JallaTixConfigureModule;
import com.jallatix.android.JallaTixMessage;
import com.jallatix.android.JallaTixNetModule;
import com.jallatix.android.agg.utils.AdSageAggLog;
import com.jallatix.android.agg.view.AdSageManager;

/** Sends the aggregator's tracks to the track server, while the config keeps tracking on. */
public class AdSageAggTrackModule {
	private static AdSageAggTrackModule instance = null;

	/**
	 * synchronized so that two threads asking at the same moment can't each create an instance.
	 */
	public static synchronized AdSageAggTrackModule getInstance() {
		if (instance == null) {
			instance = new AdSageAggTrackModule();
		}
		return instance;
	}

	public void pushTrack(Bundle params) {
		// This is checked on every push, so a refreshed config that turns tracking off stops later
		// tracks at once.
		if (!AdSageManager.getInstance().isTrackOn()) {
			AdSageAggLog.d("[track] track_on为0，不发送track：" + params, "pushTrack");
			return;
		}
		Uri.Builder builder = Uri.parse(JallaTixConfigureModule.getInstance().getSVRUrl("juhetracksvr")).buildUpon();
		for (String key : params.keySet()) {
			// Each key becomes one query parameter, and its value is read with getString, so every
			// value is expected to be a string.
			builder.appendQueryParameter(key, params.getString(key));
		}
		JallaTixMessage msg = new JallaTixMessage();
		// The message carries only the url param and gets no callback, so the reply is not read
		// here.
		msg.params.putString("url", builder.build().toString());
		JallaTixNetModule.getInstance().pushJallaTixMessage(msg);
	}
}
