/*
 * Fetches an HTML creative from the "adsvr" server on the SDK's background thread. Back on the
 * main thread, it loads the creative into frontWebView with a fresh JavaScript agent, tells the
 * listener, and schedules the next request when a refresh interval is set. The main-thread handler
 * carries both the posted results and the refresh timer, so clearing it in destoryAdView stops the
 * cycle. After destoryAdView, frontWebView is null, and later results and script calls return at
 * once.
 */
package com.jallatix.android;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.nio.charset.StandardCharsets;

/**
 * The SDK's own ad: it asks the ad server for a creative and shows it in frontWebView, with a
 * JallaTixJavascriptAgent as the page's "jallatix" object, and tells its listener.
 */
public class JallaTixAdView extends FrameLayout {
	public WebView frontWebView;
	/** -1 once the creative stopped the refreshing (requestControl 0). */
	public int adViewState = 0;
	/**
	 * Read each time a result arrives, so a change applies from the next creative on.
	 */
	protected int refreshInterval = 0;
	protected int animeType = 0;
	private final int adSize;
	private final String publisherID;
	private final String keyword;
	private final String customData;
	private IJallaTixAdViewListener listener = null;
	private JallaTixJavascriptAgent agent = null;
	/**
	 * Bound to the main looper, so results and refreshes touch views on the UI thread whichever
	 * thread asked.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public JallaTixAdView(Activity activity, int adSize, String publisherID, String keyword, String customData) {
		super(activity);
		this.adSize = adSize;
		this.publisherID = publisherID;
		this.keyword = keyword;
		this.customData = customData;
		frontWebView = new WebView(activity);
		frontWebView.getSettings().setJavaScriptEnabled(true);
		addView(frontWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setJallaTixAdViewListener(IJallaTixAdViewListener listener) {
		this.listener = listener;
	}

	public void sendADRequest() {
		JallaTixMessage msg = new JallaTixMessage();
		// Gives the adsvr URL with pid, size and keyword added, for example size=38, and a null
		// keyword is sent as an empty value. customData is not sent; it only goes to the agent.
		msg.params.putString("url", Uri.parse(JallaTixConfigureModule.getInstance().getSVRUrl("adsvr")).buildUpon()
				.appendQueryParameter("pid", publisherID)
				.appendQueryParameter("size", String.valueOf(adSize))
				.appendQueryParameter("keyword", keyword == null ? "" : keyword)
				.build().toString());
		msg.callback = new IJallaTixMessageCallback() {
			@Override
			public void onJallaTixMessageFinish(final JallaTixMessage msg) {
				// The callback runs on the SDK's background thread, so the result is posted to the
				// main thread before any view is touched.
				handler.post(new Runnable() {
					@Override
					public void run() {
						onAdResult(msg);
					}
				});
			}
		};
		JallaTixNetModule.getInstance().pushJallaTixMessage(msg);
	}

	private void onAdResult(JallaTixMessage msg) {
		// A result that arrives after destoryAdView is dropped here.
		if (frontWebView == null) {
			return;
		}
		byte[] body = msg.result.getByteArray("ResponseBody");
		// A failed connection gives status 0 and an empty body and ends up here. Since this path
		// schedules no refresh, one error stops the refreshing.
		if (msg.result.getInt("StatusCode") != 200 || body.length == 0) {
			if (listener != null) {
				listener.onJallaTixAdViewError(this);
			}
			return;
		}
		// Each creative gets a new agent that carries the publisher ID and custom data to the
		// page.
		agent = new JallaTixJavascriptAgent(getContext(), this, listener);
		agent.publisherID = publisherID;
		agent.customData = customData;
		frontWebView.addJavascriptInterface(agent, "jallatix");
		// The request URL is used as the base, so relative links in the creative resolve against
		// the ad server.
		frontWebView.loadDataWithBaseURL(msg.getUrl(), new String(body, StandardCharsets.UTF_8), "text/html", "UTF-8", null);
		if (animeType == 1) {
			AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(500);
			frontWebView.startAnimation(fadeIn);
		}
		if (listener != null) {
			listener.onJallaTixAdViewShow(this);
		}
		// Example: with refreshInterval 30 the next request goes out 30000 ms later, unless the
		// creative has set adViewState to -1.
		if (refreshInterval > 0 && adViewState != -1) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendADRequest();
				}
			}, refreshInterval * 1000L);
		}
	}

	public void runJavascript(String script) {
		if (frontWebView != null) {
			// Runs the script in the current page through a javascript: URL.
			frontWebView.loadUrl("javascript:" + script);
		}
	}

	/** The color is one that Color.parseColor reads, such as "#ff0000". */
	public void setWindowColor(String color) {
		// A string that Color.parseColor cannot read makes it throw IllegalArgumentException.
		setBackgroundColor(Color.parseColor(color));
	}

	/**
	 * Stops the ad, closes the poster screen that shows it and tells the listener it closed;
	 * a second call does nothing.
	 */
	public void destoryAdView() {
		if (frontWebView == null) {
			return;
		}
		// The listener is taken and cleared first, so nothing is reported during teardown and the
		// close is reported once at the end.
		IJallaTixAdViewListener closedListener = listener;
		listener = null;
		// Drops pending refreshes and any results still queued on this handler.
		handler.removeCallbacksAndMessages(null);
		// The entry is null when nothing was registered under this view's hashCode; mActivity is
		// null when the activity has not set it.
		JallaTixAdPosterActivity.PosterEntity entity = JallaTixAdPosterActivity.sAdViewMap.get(hashCode());
		if (entity != null && entity.mActivity != null) {
			entity.mActivity.finish();
		}
		if (agent != null) {
			agent.destoryJavascriptAgent();
		}
		removeView(frontWebView);
		frontWebView.destroy();
		// Nulling this marks the view destroyed, which the guards here and in onAdResult check.
		frontWebView = null;
		if (closedListener != null) {
			closedListener.onJallaTixAdViewClose(this);
		}
	}
}
