/*
 * Connects a JallaTix ad SDK to the AdSage aggregation layout. handle() builds a poster for
 * full-screen and interstitial sizes or a banner for the other sizes, registers this adapter as
 * its listener, and arms a request timer. The SDK callbacks then report show, error, click and
 * close back through the Adapter0 hooks, and each callback branches on the layout's current size.
 * The poster lives in adverFull and the banner in the inherited adView; showFullAd acts only after
 * onJallaTixAdViewShow has marked the layout ready. willDestroy and cancelHandle post teardown and
 * view removal onto the layout's Handler.
 */
package com.jallatix.android.agg.adapter;

import android.app.Activity;
import android.os.Handler;

import com.jallatix.android.IJallaTixAdViewListener;
import com.jallatix.android.JallaTixAdBanner;
import com.jallatix.android.JallaTixAdPoster;
import com.jallatix.android.agg.bean.AdSageAggRation;
import com.jallatix.android.agg.utils.AdSageAggLog;
import com.jallatix.android.agg.view.AdSageLayout;
import com.jallatix.android.agg.view.AdSageSize;

public class Adapter00 extends Adapter0 implements IJallaTixAdViewListener {
	
	/**
	 * Built by handle() only for full-screen and interstitial sizes and stays null for banner
	 * sizes, which is why showFullAd and willDestroy test it before use.
	 */
	private JallaTixAdPoster adverFull = null;
	
	public Adapter00(AdSageLayout tmpLayout, AdSageAggRation r,String nwType) {
		super(tmpLayout,r,nwType);
	}

	@Override
	public void handle() {
		// handle() needs the layout and its activity to still be referenced, because both weak
		// references are dereferenced here without a null check.
		AdSageLayout adLayout = adLayoutReference.get();
		Activity context = adLayout.getActivityReference().get();
		AdSageSize sizeType = adLayout.getAdSageSize();
		if (sizeType == AdSageSize.AdSageSize_FullScreen) {
			adverFull = new JallaTixAdPoster(context, 5, ration.key, null, null);
	        if (adverFull != null) {
	        	adverFull.setJallaTixAdViewListener(this);
	            adverFull.startRequestAd();
	            AdSageAggLog.i("(jallatix)开始请求mobiSage全屏/插屏广告handle"); 
	            // A non-positive requestTime is replaced with 3 before the timer is armed, and the
	            // value is written back into the ration, so a ration with 0 keeps 3 for later
	            // requests.
	            if (ration.requestTime <= 0) {
					ration.requestTime = 3;
				}
	            addRequestTimer(ration.requestTime);
	        }
			return;
		} else if (sizeType == AdSageSize.AdSageSize_Interstitial) {
			// Interstitial follows the same flow as full screen and differs only in the poster
			// type argument.
			adverFull = new JallaTixAdPoster(context, 3, ration.key, null, null);
	        if (adverFull != null) {
	        	adverFull.setJallaTixAdViewListener(this);
	            adverFull.startRequestAd();
	            AdSageAggLog.i("(jallatix)开始请求mobiSage全屏/插屏广告handle");
	            if (ration.requestTime <= 0) {
					ration.requestTime = 3;
				}
	            addRequestTimer(ration.requestTime);
	        }
			return;
		}
		// Auto uses the banner constructor that takes no size code; any size not listed in the
		// switch leaves adSize at 0.
		boolean isAutoSize = false;
		// JallaTix banner size codes
		int adSize = 0;
		switch (sizeType) {
		case AdSageSize_Auto:
			isAutoSize = true;
			break;
		case AdSageSize_320X50:
			adSize = 38;
			break;
		case AdSageSize_640X100:
			adSize = 48;
			break;
		case AdSageSize_728X90:
			adSize = 42;
			break;
		case AdSageSize_468X60:
			adSize = 41;
			break;
		case AdSageSize_300X250:
			adSize = 40;
			break;
		case AdSageSize_480X75:
			adSize = 46;
			break;
		default:
			break;
		}
		if (isAutoSize) {
			adView = new JallaTixAdBanner(context, ration.key, null, null);
		} else {
			adView = new JallaTixAdBanner(context, adSize, ration.key, null, null);
		}
		((JallaTixAdBanner) adView).setAdRefreshInterval(0);
		((JallaTixAdBanner) adView).setAnimeType(1);
		((JallaTixAdBanner) adView).setJallaTixAdViewListener(this);
		// Banners always arm a fixed timer of 20 and ignore ration.requestTime.
		addRequestTimer(20);
	}
	
	@Override
	protected void willDestroy() {

		if (adView != null) {
			((JallaTixAdBanner)adView).setJallaTixAdViewListener(null);
			((JallaTixAdBanner)adView).destoryAdView();
		}
		// Listeners are cleared before destruction so that SDK callbacks no longer reach this
		// adapter once it is being torn down.
		AdSageLayout adLayout = adLayoutReference.get();
		if (adLayout != null) {
			if (adLayout.getAdSageSize() == AdSageSize.AdSageSize_FullScreen || adLayout.getAdSageSize() == AdSageSize.AdSageSize_Interstitial) {
				if (adverFull != null) {
					adverFull.setJallaTixAdViewListener(null);
					Handler handler = adLayout.getHandler();
					// The poster teardown is posted to the layout's Handler, so it runs on that
					// handler's thread rather than inline.
					handler.post(new JallatixDestroyTask(adverFull));
					adverFull.destoryAdView();
				}
			} else {
				((JallaTixAdBanner)adView).setJallaTixAdViewListener(null);	
				Handler handler = adLayout.getHandler();
				handler.post(new JallatixDestroyTask((JallaTixAdBanner) adView));
			}
		}
	}
	
	@Override
	public void cancelHandle() {
		AdSageLayout adLayout = adLayoutReference.get();
		if (adLayout != null) {
			// No view removal is needed for poster sizes, because handle() never adds a poster to
			// the layout.
			if (adLayout.getAdSageSize() == AdSageSize.AdSageSize_FullScreen || adLayout.getAdSageSize() == AdSageSize.AdSageSize_Interstitial) {
				// 无需处理
			} else {
				Handler handler = adLayout.getHandler();
				handler.post(new AdSageLayout.RemoveViewRunnable(adLayout, adView));
			}
		}
	}
	
	@Override
	public boolean hasViewSize(AdSageSize viewSizeType) {
		boolean isSupport = false;
		switch (viewSizeType) {
		case AdSageSize_Auto:
			isSupport = true;
			break;
		case AdSageSize_320X50:
			isSupport = true;
			break;
		case AdSageSize_640X100:
			if (this.adMaxWidth == 640 || this.adMaxWidth == 720 || this.adMaxWidth == 800) {
				isSupport = true;
			} else {
				isSupport = false;
			}
			break;
		case AdSageSize_728X90:
			if (this.adMaxWidth == 320 || this.adMaxWidth == 480 || this.adMaxWidth == 540) {
				isSupport = false;
			} else {
				isSupport = true;
			}
			break;
		case AdSageSize_468X60:
			if (this.adMaxWidth == 320) {
				isSupport = false;
			} else {
				isSupport = true;
			}
			break;
		case AdSageSize_300X250:
			isSupport = true;
			break;
		case AdSageSize_Interstitial:
			isSupport = true;
			break;
		case AdSageSize_FullScreen:
			isSupport = true;
			break;
		case AdSageSize_480X75:
			if(this.adMaxWidth == 320) {
				isSupport = false;
			} else {
				isSupport = true;
			}
			break;
		default:
			break;
		}
		return isSupport;
	}

	@Override
	public void onJallaTixAdViewShow(Object adView) {
		AdSageLayout adLayout = adLayoutReference.get();
		// For poster sizes this marks the layout ready, which is the gate showFullAd checks.
		// Banners are instead posted into the layout behind the current view before the receive is
		// reported.
		if (adLayout != null && (adLayout.getAdSageSize() == AdSageSize.AdSageSize_FullScreen || adLayout.getAdSageSize() == AdSageSize.AdSageSize_Interstitial)) {
			adLayout.setIsReadyedFullScreenAd(true);
			onAdapterReceiveFullScreenAd();
			notifyOnFullScreenReadyed();
		} else {
			if (adLayout != null && this.adView != null) {
				adLayout.getHandler().post(new AdSageLayout.ViewAdRunnable(
						adLayout, this.adView,
						AdSageLayout.ViewAdRunnable.PushSubViewType.PushSubViewTypeBehind));
			}
			onAdapterReceiveAd();
		}
	}

	@Override
	public void onJallaTixAdViewError(Object adView) {
		AdSageLayout adLayout = adLayoutReference.get();
		AdSageSize sizeType = adLayout != null ? adLayout.getAdSageSize() : null;
		AdSageAggLog.d("(jallatix)广告获取失败", "onJallaTixAdViewError");
		// The banner is removed only while isFirstReceiveOrFail holds. Poster failure is reported
		// below whenever the layout is still alive, because sizeType stays null once the layout
		// has been collected.
		if (isFirstReceiveOrFail && adLayout != null) {
			if (adLayout.getAdSageSize() == AdSageSize.AdSageSize_FullScreen
					|| adLayout.getAdSageSize() == AdSageSize.AdSageSize_Interstitial) {
			} else {
				adLayout.getHandler().post(new AdSageLayout.RemoveViewRunnable(adLayout, this.adView));
				onAdapterFailedToReceiveAd();
			}
		}
		if (sizeType == AdSageSize.AdSageSize_Interstitial || sizeType == AdSageSize.AdSageSize_FullScreen) {
			onAdapterFailedToReceiveFullScreenAd();
		}
	}



	@Override
	public void onJallaTixAdViewClick(Object adView) {
		AdSageLayout adLayout = adLayoutReference.get();
		if (adLayout != null) {
			Activity activity = adLayout.getActivityReference().get();
			// mIsBeClicked limits click tracking to one click per adapter instance, and a click
			// counts only while the activity is still referenced.
			if (activity != null && !mIsBeClicked) {
				trackOnClickAd();
				mIsBeClicked = true;
			}
		}
	}
	@Override
	public void onJallaTixAdViewHide(Object adView) {
		
	}

	@Override
	public void onJallaTixAdViewClose(Object adView) {
		AdSageLayout adLayout = adLayoutReference.get();
		if (adLayout != null) {
			// Closing an ad moves the layout on to its next full-screen ad.
			adLayout.rotateFullAd();
		}
		if (adLayout != null && adLayout.getAdSageSize() != AdSageSize.AdSageSize_FullScreen) {
			if (adLayout.getAdSageSize() == AdSageSize.AdSageSize_Auto) {
				return;
			}
		}
	}
	
	/**
	 * Set on the first tracked click and never reset in this class.
	 */
	private boolean mIsBeClicked = false;

	@Override
	public void showFullAd() {
		AdSageLayout adLayout = adLayoutReference.get();
		// A poster is shown at most once, and only after onJallaTixAdViewShow has marked the
		// layout ready.
		if (adLayout != null && isFirstShowFullScreenAd && this.adverFull != null && adLayout.getIsReadyedFullScreenAd()) {
			this.adverFull.show();
			this.isFirstShowFullScreenAd = false;
			super.trackAggimpression4FullScreenAd();
		}
	}

	/**
	 * Holds either a banner or a poster, depending on which constructor was used. run() destroys
	 * whichever one is set and then nulls it, so a second run does nothing.
	 */
	class JallatixDestroyTask implements Runnable {
		private JallaTixAdBanner banner = null;
		private JallaTixAdPoster fullScreen = null;

		public JallatixDestroyTask(JallaTixAdBanner banner) {
			this.banner = banner;
		}

		public JallatixDestroyTask(JallaTixAdPoster fullScreen) {
			this.fullScreen = fullScreen;
		}

		public void run() {
			if (banner != null) {
				banner.destoryAdView();
				banner = null;
			} else if (fullScreen != null) {
				fullScreen.destoryAdView();
				fullScreen = null;
			}
		}
	}

}
