/*
 * Holds one track event's parameters, which JallaTixTrackModule turns into a request URL.
 */
package com.jallatix.android;

import android.os.Bundle;

/** One event for JallaTixTrackModule. */
public class JallaTixAction {
	public Bundle params = new Bundle();
}
