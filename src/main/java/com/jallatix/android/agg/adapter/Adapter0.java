/*
 * Gives every ad network's adapter a shared flow: getAdapter picks the subclass by ration.type,
 * and handle starts its request. A request timer and the network's own callbacks race to be first,
 * and isFirstReceiveOrFail lets only the first of them act. That first step either shows the
 * banner, tracks the impression and moves the rotation on, or makes the layout roll over to
 * another network. The layout is held weakly, so each step does nothing once the layout has been
 * collected, and every track carries the ration's type with both tokens.
 */
package com.jallatix.android.agg.adapter;

import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.jallatix.android.JallaTixTask;
import com.jallatix.android.JallaTixTaskModule;
import com.jallatix.android.agg.bean.AdSageAggRation;
import com.jallatix.android.agg.service.AdSageAggTrackService;
import com.jallatix.android.agg.utils.AdSageAggLog;
import com.jallatix.android.agg.view.AdSageLayout;
import com.jallatix.android.agg.view.AdSageListener;
import com.jallatix.android.agg.view.AdSageSize;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The base of each network's adapter: it makes the adapter of a ration, times its request and
 * turns the network's first answer into the layout's next step (show and rotate, or roll over).
 */
public abstract class Adapter0 {
	/**
	 * Weak, so an adapter still waiting on a network or a timer does not keep the layout alive.
	 */
	protected WeakReference<AdSageLayout> adLayoutReference;
	protected AdSageAggRation ration;
	/** The network's banner view, null for the other sizes. */
	protected ViewGroup adView = null;
	/** The screen's width in pixels and its density. */
	protected int adMaxWidth;
	protected float density;
	/** Set until the network's first answer, or until its request timer runs out. */
	protected boolean isFirstReceiveOrFail = true;
	protected boolean isFirstShowFullScreenAd = true;
	protected boolean mIsBeClicked = false;
	/**
	 * Given at creation; aggToken stays null until setAggToken is called.
	 */
	private final String token;
	private String aggToken = null;

	/** Builds nothing of the network's: filterRationListBySize makes one only to ask hasViewSize. */
	public Adapter0(AdSageLayout adLayout, AdSageAggRation ration, String token) {
		adLayoutReference = new WeakReference<AdSageLayout>(adLayout);
		this.ration = ration;
		this.token = token;
		DisplayMetrics metrics = adLayout.getResources().getDisplayMetrics();
		adMaxWidth = metrics.widthPixels;
		density = metrics.density;
	}

	/** Asks the network for an ad of the layout's size. */
	protected abstract void handle() throws Exception;

	protected abstract void willDestroy();

	public abstract boolean hasViewSize(AdSageSize size);

	public abstract void showFullAd();

	/** Takes back a request that timed out; the adapters whose view sits in the layout remove it. */
	public void cancelHandle() {
	}

	/** The adapter of the ration's network, or null for a network this build does not hold. */
	public static Adapter0 getAdapter(AdSageLayout adLayout, AdSageAggRation ration, String token) {
		// Only types 0, 2, 3 and 28 have adapters, the same set as getLocalTotalNetwork; any other
		// type gives null.
		switch (ration.type) {
		case 0:
			return new Adapter00(adLayout, ration, token);
		case 2:
			return new Adapter02(adLayout, ration, token);
		case 3:
			return new Adapter03(adLayout, ration, token);
		case 28:
			return new Adapter28YJF(adLayout, ration, token);
		default:
			return null;
		}
	}

	public static Adapter0 handle(AdSageLayout adLayout, AdSageAggRation ration, String token) throws Exception {
		Adapter0 adapter = getAdapter(adLayout, ration, token);
		// Any exception from the network's own request setup reaches the caller.
		adapter.handle();
		return adapter;
	}

	/** A ration of each network this build holds. */
	public static List<AdSageAggRation> getLocalTotalNetwork() {
		List<AdSageAggRation> list = new ArrayList<AdSageAggRation>();
		// Keep this list in step with the switch in getAdapter.
		for (int type : new int[] { 0, 2, 3, 28 }) {
			AdSageAggRation ration = new AdSageAggRation();
			ration.type = type;
			list.add(ration);
		}
		return list;
	}

	/** A network that has not answered after this many seconds is cancelled and counts as failed. */
	protected void addRequestTimer(int seconds) {
		// Runs once on the SDK's background thread through JallaTixTaskModule, since isRate stays
		// false.
		JallaTixTask timer = new JallaTixTask() {
			@Override
			public void run() {
				// If the network answered first, the flag is already false and the timer does
				// nothing.
				if (isFirstReceiveOrFail) {
					AdSageAggLog.i("[timer] 平台type=" + ration.type + "请求超时", "addRequestTimer");
					// The adapter is taken back before the failure is reported, so it is withdrawn
					// before the layout rolls over.
					cancelHandle();
					onAdapterFailedToReceiveAd();
				}
			}
		};
		// Example: addRequestTimer(8) checks the flag once, 8000 ms after registration.
		timer.delayTime = seconds;
		JallaTixTaskModule.getInstance().registerJallaTixTask(timer);
	}

	protected void onAdapterReceiveAd() {
		AdSageLayout adLayout = adLayoutReference.get();
		// Only the first answer or timeout counts, so a success that arrives after a timeout is
		// dropped and never shows a banner after the rollover.
		if (!isFirstReceiveOrFail || adLayout == null) {
			return;
		}
		isFirstReceiveOrFail = false;
		// The view is added later through the layout's handler, while tracking, the listener call
		// and the rotation happen right away on the calling thread.
		adLayout.getHandler().post(new AdSageLayout.ViewAdRunnable(adLayout, adView));
		track("imp");
		if (adLayout.getAdListener() != null) {
			adLayout.getAdListener().onReceiveAd();
		}
		adLayout.tryNextRotate();
	}

	protected void onAdapterFailedToReceiveAd() {
		AdSageLayout adLayout = adLayoutReference.get();
		if (!isFirstReceiveOrFail || adLayout == null) {
			return;
		}
		isFirstReceiveOrFail = false;
		// No "fail" track is sent here; that is the separate public trackAggOnFailedToReceiveAd.
		adLayout.addRollOverTask();
	}

	/**
	 * Unlike a banner, a full-screen success shows nothing and tracks nothing here; it only moves
	 * the rotation on.
	 */
	protected void onAdapterReceiveFullScreenAd() {
		AdSageLayout adLayout = adLayoutReference.get();
		if (!isFirstReceiveOrFail || adLayout == null) {
			return;
		}
		isFirstReceiveOrFail = false;
		adLayout.tryNextRotate();
	}

	protected void onAdapterFailedToReceiveFullScreenAd() {
		// Full-screen failures share the banner path, so they too clear the flag and roll over.
		onAdapterFailedToReceiveAd();
	}

	private AdSageListener listener() {
		AdSageLayout adLayout = adLayoutReference.get();
		// Null when the layout was collected or has no listener, so each notify method quietly
		// skips.
		return adLayout == null ? null : adLayout.getAdListener();
	}

	protected void notifyOnFullScreenReadyed() {
		if (listener() != null) {
			listener().onFullScreenReadyed();
		}
	}

	protected void notifyOnPresentScreen() {
		if (listener() != null) {
			listener().onPresentScreen();
		}
	}

	protected void notifyOnDismissScreen() {
		if (listener() != null) {
			listener().onDismissScreen();
		}
	}

	protected void notifyOnSplshScreenNoReady() {
		if (listener() != null) {
			listener().onSplshScreenNoReady();
		}
	}

	protected void notifyOnSplashLoadFailed() {
		if (listener() != null) {
			listener().onSplashLoadFailed();
		}
	}

	protected void notifyOnSplshScreenDismissScreen() {
		if (listener() != null) {
			listener().onSplshScreenDismissScreen();
		}
	}

	public void trackOnClickAd() {
		track("click");
	}

	protected void trackAggimpression4FullScreenAd() {
		track("fsimp");
	}

	protected void trackAggimpression4FullAd() {
		track("fullimp");
	}

	public void trackAggOnFailedToReceiveAd() {
		track("fail");
	}

	private void track(String event) {
		AdSageLayout adLayout = adLayoutReference.get();
		// A collected layout passes null as the publisher ID.
		AdSageAggTrackService.track(event, adLayout == null ? null : adLayout.getPublishId(), ration.type, token, aggToken);
	}

	public void setAggToken(String aggToken) {
		this.aggToken = aggToken;
	}

	public AdSageAggRation getRation() {
		return ration;
	}

	public void adapterWillDestroy() {
		willDestroy();
	}
}
