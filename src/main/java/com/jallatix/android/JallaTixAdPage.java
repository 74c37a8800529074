/*
 * Adds nothing to JallaTixAdPageWebView; the page loads the intent's "lpg" URL as soon as it is
 * built.
 */
package com.jallatix.android;

import android.app.Activity;
import android.content.Intent;

/** The landing page of an ad of the SDK's own ("type" ad). */
public class JallaTixAdPage extends JallaTixAdPageWebView {
	public JallaTixAdPage(Activity activity, Intent intent) {
		super(activity, intent);
	}
}
