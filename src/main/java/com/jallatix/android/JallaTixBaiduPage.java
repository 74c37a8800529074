/*
 * Adds nothing to JallaTixAdPageWebView; it loads the intent's "lpg" URL when built.
 */
package com.jallatix.android;

import android.app.Activity;
import android.content.Intent;

/** The landing page of a search ad ("type" baidu). */
public class JallaTixBaiduPage extends JallaTixAdPageWebView {
	public JallaTixBaiduPage(Activity activity, Intent intent) {
		super(activity, intent);
	}
}
