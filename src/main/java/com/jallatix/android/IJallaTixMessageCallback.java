/*
 * Called on the SDK's background thread once a JallaTixMessage's request has finished.
 */
package com.jallatix.android;

public interface IJallaTixMessageCallback {
	void onJallaTixMessageFinish(JallaTixMessage msg);
}
