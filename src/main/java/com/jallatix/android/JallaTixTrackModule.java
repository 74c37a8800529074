/*
 * Builds one GET request per track and hands it to JallaTixNetModule with no callback, so the
 * result is never read.
 */
package com.jallatix.android;

import android.net.Uri;

/**
 * Sends the SDK's tracks: 2011 calls the action's "trackUrl"; any other type (2009: a video
 * event) goes to the track server with the type and the action's params in the query.
 */
public class JallaTixTrackModule {
	private static JallaTixTrackModule instance = null;

	public static synchronized JallaTixTrackModule getInstance() {
		if (instance == null) {
			instance = new JallaTixTrackModule();
		}
		return instance;
	}

	public void pushJallaTixAction(int type, JallaTixAction action) {
		JallaTixMessage msg = new JallaTixMessage();
		if (type == 2011) {
			// The track URL is used as given; a missing "trackUrl" leaves the request URL null.
			msg.params.putString("url", action.params.getString("trackUrl"));
		} else {
			Uri.Builder builder = Uri.parse(JallaTixConfigureModule.getInstance().getSVRUrl("tracksvr")).buildUpon();
			builder.appendQueryParameter("type", String.valueOf(type));
			for (String key : action.params.keySet()) {
				// Example: type 2009 with params {vid=7} gives the tracksvr URL plus
				// ?type=2009&vid=7. Each value is turned into text with String.valueOf and encoded
				// by the builder.
				builder.appendQueryParameter(key, String.valueOf(action.params.get(key)));
			}
			msg.params.putString("url", builder.build().toString());
		}
		JallaTixNetModule.getInstance().pushJallaTixMessage(msg);
	}
}
