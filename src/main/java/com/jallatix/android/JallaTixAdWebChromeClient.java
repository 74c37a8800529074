/*
 * Puts a page's full-screen custom view on top of the activity's decor view using
 * JallaTixActivity.COVER_SCREEN_PARAMS. It keeps the view and its callback between the show and
 * hide calls, and isCustomViewShowing lets the activity ask whether one is up.
 */
package com.jallatix.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/** Shows a page's full-screen view (a playing video) over the activity until it is hidden. */
public class JallaTixAdWebChromeClient extends WebChromeClient {
	private final Activity activity;
	private View customView = null;
	private CustomViewCallback customViewCallback = null;

	public JallaTixAdWebChromeClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		customView = view;
		customViewCallback = callback;
		((ViewGroup) activity.getWindow().getDecorView()).addView(view, JallaTixActivity.COVER_SCREEN_PARAMS);
	}

	@Override
	public void onHideCustomView() {
		// A hide with nothing shown is ignored, and customView is cleared before the callback, so
		// the callback is told only once per show.
		if (customView == null) {
			return;
		}
		((ViewGroup) activity.getWindow().getDecorView()).removeView(customView);
		customView = null;
		customViewCallback.onCustomViewHidden();
	}

	public boolean isCustomViewShowing() {
		return customView != null;
	}
}
