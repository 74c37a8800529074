/*
 * Made by a caller, filled by JallaTixNetModule.send on the background thread, then handed to its
 * callback on that same thread.
 */
package com.jallatix.android;

import android.os.Bundle;

/**
 * One HTTP request for JallaTixNetModule: its params, the result it fills ("StatusCode" and
 * "ResponseBody") and the callback told when it is done.
 */
public class JallaTixMessage {
	public Bundle params = new Bundle();
	public Bundle result = new Bundle();
	public IJallaTixMessageCallback callback = null;

	/** The URL to ask; by default the "url" param. */
	public String getUrl() {
		return params.getString("url");
	}
}
