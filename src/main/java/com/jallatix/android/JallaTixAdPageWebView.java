/*
 * Turns JavaScript on and loads the "lpg" extra in its constructor, so the intent must already
 * carry that extra when the view is made.
 */
package com.jallatix.android;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The landing page of an ad: it opens the intent's "lpg" and keeps the links it follows inside. */
public class JallaTixAdPageWebView extends WebView {
	public JallaTixAdPageWebView(Activity activity, Intent intent) {
		super(activity);
		getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient makes followed links load in this view rather than in a browser
		// app.
		setWebViewClient(new WebViewClient());
		loadUrl(intent.getStringExtra("lpg"));
	}
}
