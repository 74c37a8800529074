/*
 * Connects the Domob SDK to the aggregation layout: handle() reads the layout's size type and
 * builds an interstitial, a full-screen ad, a splash (real-time or standard) or a banner view. The
 * SDK reports back through the four listener interfaces this class implements, and each callback
 * forwards to base-class reporting methods such as onAdapterReceiveAd,
 * onAdapterFailedToReceiveFullScreenAd or trackOnClickAd. Interstitial and full-screen ads are
 * only loaded in handle(). They are shown later by showFullAd(), once onInterstitialAdReady has
 * marked the layout ready. willDestroy depends on the size type and objects that handle() stored
 * in the fields.
 */
package com.jallatix.android.agg.adapter;

import android.app.Activity;
import android.content.Context;

import cn.domob.android.ads.DomobAdEventListener;
import cn.domob.android.ads.DomobAdManager;
import cn.domob.android.ads.DomobAdView;
import cn.domob.android.ads.DomobInterstitialAd;
import cn.domob.android.ads.DomobInterstitialAdListener;
import cn.domob.android.ads.DomobRTSplashAd;
import cn.domob.android.ads.DomobRTSplashAdListener;
import cn.domob.android.ads.DomobSplashAd;
import cn.domob.android.ads.DomobSplashAdListener;

import com.google.analytics.tracking.android.Log;
import com.jallatix.android.agg.bean.AdSageAggRation;
import com.jallatix.android.agg.utils.AdSageAggLog;
import com.jallatix.android.agg.view.AdSageLayout;
import com.jallatix.android.agg.view.AdSageSize;

public class Adapter02 extends Adapter0 implements DomobAdEventListener,
		DomobInterstitialAdListener,DomobSplashAdListener,DomobRTSplashAdListener{

	public Adapter02(AdSageLayout adLayout, AdSageAggRation inRation,
			String token) {
		super(adLayout, inRation, token);
	}

	/**
	 * Set to the activity by every handle() call; only willDestroy clears it, and only for
	 * interstitial or full-screen sizes.
	 */
	Context context;
	/**
	 * Created in handle() for interstitial and full-screen sizes; showFullAd shows it and
	 * willDestroy detaches and drops it.
	 */
	DomobInterstitialAd mInterstitialAd;
	/**
	 * Size type of the most recent handle() call, kept so willDestroy knows which objects to
	 * release.
	 */
	AdSageSize tempSizeType;
	@Override
	public void handle() {
		AdSageLayout adLayout = adLayoutReference.get();
		Activity activity = adLayout.getActivityReference()
				.get();
		AdSageSize adSageSize = adLayout.getAdSageSize();
		context = activity;
		tempSizeType = adSageSize;
		if(adSageSize == AdSageSize.AdSageSize_Interstitial){
			// The interstitial is requested with both ration keys and a fixed 300x250 size.
			this.mInterstitialAd = new DomobInterstitialAd(activity,ration.key,ration.key2,"300x250");
			if (this.mInterstitialAd != null && context != null) {
				mInterstitialAd.loadInterstitialAd();
				AdSageAggLog.d("test", "22222222222222222222222222222222222");
				AdSageAggLog.i("//全/插屏广告","DomobInterstitialAd全屏广告");
				mInterstitialAd.setInterstitialAdListener(this);
				// A non-positive configured request time is replaced by 3 and written back into
				// the ration, so later requests also see 3. For example, requestTime 0 starts a
				// timer of 3.
				if (ration.requestTime <= 0) {
					ration.requestTime = 3;
				}
				addRequestTimer(ration.requestTime);
			}
			return ;
		}else if(adSageSize == AdSageSize.AdSageSize_FullScreen){
			// This differs from the interstitial branch only in passing the SDK's full-screen size
			// constant.
			mInterstitialAd = new DomobInterstitialAd(activity,ration.key,ration.key2, DomobInterstitialAd.INTERSITIAL_SIZE_FULL_SCREEN);
			if (this.mInterstitialAd != null && context != null) {
				mInterstitialAd.loadInterstitialAd();
				AdSageAggLog.i("//全/插屏广告","DomobInterstitialAd全屏广告");
				mInterstitialAd.setInterstitialAdListener(this);
				if (ration.requestTime <= 0) {
					ration.requestTime = 3;
				}
				addRequestTimer(ration.requestTime);
			}
			
			return ;
		}else if(adSageSize == AdSageSize.AdSageSize_SplashScreen){
			// Uses the splash mode set on the layout if there is one, otherwise full-screen mode.
			DomobSplashAd.DomobSplashMode domobSplashModel;
			if (adLayout.getDomobSplashMode()!= null) { //开发者自定义设置
				domobSplashModel = adLayout.getDomobSplashMode();
			} else { //采用默认值
				domobSplashModel = DomobSplashAd.DomobSplashMode.DomobSplashModeFullScreen;
			}
		
			// A real-time splash is shown at once without a readiness check. A standard splash is
			// shown only if the SDK reports it ready; otherwise the layout is told that no splash
			// is ready.
			if (adLayout.isDomobIsRtSplash()) {
				adLayout.rtSplashAd = new DomobRTSplashAd(activity,ration.key,ration.key2, domobSplashModel);
				if (adLayout.rtSplashAd != null) {
					adLayout.rtSplashAd.setRTSplashAdListener(this);
					adLayout.rtSplashAd.splash(activity, adLayout);
				}
			} else {
			
				adLayout.splashAd = new DomobSplashAd(activity,ration.key,ration.key2,domobSplashModel);
				if (adLayout.splashAd != null && adLayout.splashAd.isSplashAdReady()) {
					adLayout.splashAd.setSplashAdListener(this);
					adLayout.splashAd.splash(activity,adLayout);
				} else {
					notifyOnSplshScreenNoReady();
				}
			
			}
			// The splash path returns without starting a request timer.
			return ;
		}
		
		
		// Banner path: maps the layout size to a Domob size string before the view is built.
		String adSize = "";
		switch (adSageSize) {
		case AdSageSize_Auto:{
			// The range is inclusive. A width of 480 gives 320x50, while 800, or 240 below the
			// range, gives 728x90.
			if(adMaxWidth >= 320 && adMaxWidth <=728){
				adSize = "320x50";
			}else{
				adSize = "728x90";
			}
			break;
		}
		case AdSageSize_320X50:{
			adSize = "320x50";
			break;
		}
		case AdSageSize_300X250:{
			adSize = "300x250";
			break;
		}
		// Both the 480X75 and 640X100 layout sizes request the 320x50 banner.
		case AdSageSize_480X75:{
			adSize = "320x50";
			break;
		}
		case AdSageSize_640X100:{
			adSize = "320x50";
			break;
		}
		case AdSageSize_Interstitial:
			break;
		case AdSageSize_728X90:{
			adSize = "728x90";
		}
			break;
		default:
			break;
		}
		this.adView = new DomobAdView(activity,ration.key,ration.key2,adSize,false);
		
		((DomobAdView) this.adView).setAdEventListener(this);
		// The view is added on the layout's handler thread, pushed behind the current view. A
		// fixed timer of 20 follows, rather than the configured requestTime that full-screen
		// requests use.
		adLayout.getHandler().post(
				new AdSageLayout.ViewAdRunnable(adLayout, adView,
						AdSageLayout.ViewAdRunnable.PushSubViewType.PushSubViewTypeBehind));
		addRequestTimer(20);
	}

	@Override
	public void cancelHandle() {
		AdSageLayout adLayout = adLayoutReference.get();
		// A removal of adView is posted only when the layout still exists and its size is neither
		// full-screen nor interstitial.
		if (adLayout == null
				|| adLayout.getAdSageSize() == AdSageSize.AdSageSize_FullScreen
				|| adLayout.getAdSageSize() == AdSageSize.AdSageSize_Interstitial) {
				
				}else{
				adLayout.getHandler().post(
						new AdSageLayout.RemoveViewRunnable(adLayout, this.adView));
		}
		
			
	}
	
	/**
	 * This relies on tempSizeType from the last handle(). Interstitial and full-screen drop their
	 * listener and references; a banner detaches its listener, and a splash has no view here.
	 */
	@Override
	protected void willDestroy() {
		if(tempSizeType == AdSageSize.AdSageSize_Interstitial || tempSizeType == AdSageSize.AdSageSize_FullScreen){
			if(mInterstitialAd != null){
    			mInterstitialAd.setInterstitialAdListener(null);
    			this.mInterstitialAd = null;
    		}
    		if(context != null){
    			context = null;
    		}			
		}else if(this.adView != null){
			((DomobAdView) this.adView).setAdEventListener(null);
		}
	}

	@Override
	public boolean hasViewSize(AdSageSize adSize) {
		boolean result = false;
		switch (adSize) {
		case AdSageSize_Interstitial:{
			result = true;
			break;
		}
		case AdSageSize_Auto:{
			result = true;
			break;
		}
		case AdSageSize_FullScreen:{
			result = true;
			break;
		}
		case AdSageSize_320X50:{
			result = density == 1.0f;
			break;
		}
		case AdSageSize_SplashScreen:{
			result = true;
			break;
		}
		case AdSageSize_480X75:{
			result = adMaxWidth != 320 && density != 2.0f;
			break;
		}
		case AdSageSize_640X100:{
			result = adMaxWidth == 720 && density == 2.0f;
			break;
		}
		case AdSageSize_728X90:{
			result = adMaxWidth > 720 && density == 1.0f;
			break;
		}
		case AdSageSize_300X250:{
			result = adMaxWidth == 800 || adMaxWidth == 320;
			break;
		}
		default:
			break;
		}
		return result;
	}

	@Override
	public void onDomobAdClicked(DomobAdView view) {
		AdSageLayout adLayout = adLayoutReference.get();
		if(adLayout != null){
			 Activity activity = adLayout.getActivityReference().get();
			 // A click is tracked only while mIsBeClicked is false; the flag is then set, so
			 // repeated click callbacks do not track again.
			 if(activity != null && mIsBeClicked == false){
		        	trackOnClickAd();
		        	mIsBeClicked = true;
		        }
            
		}
		
	}

	@Override
	public void onDomobAdFailed(DomobAdView view, DomobAdManager.ErrorCode errorCode) {
		AdSageAggLog.d("Domob获取失败", "onFailedToReceiveFreshAd");
		// A banner failure is passed straight to the base class.
		onAdapterFailedToReceiveAd();
	}

	@Override
	public void onDomobAdOverlayDismissed(DomobAdView adView) {
		notifyOnDismissScreen();
	}

	@Override
	public void onDomobAdOverlayPresented(DomobAdView view) {
		notifyOnPresentScreen();
	}



    @Override
    public void onDomobAdReturned(DomobAdView view) {
    	AdSageAggLog.d("Domob获取成功", "onReceivedFreshAd");
    	onAdapterReceiveAd();
    }


    @Override
    public void onDomobLeaveApplication(DomobAdView view) {
    	
    	
    }

    @Override
    public Context onDomobAdRequiresCurrentContext() {
        return null;
    }

	@Override
	public void onInterstitialAdDismiss() {
    	// Closing an interstitial asks the layout to rotate to its next full-screen ad.
    	AdSageLayout adLayout = adLayoutReference.get();
    	if(adLayout != null){
    		adLayout.rotateFullAd();
    	}
		
	}

	@Override
	public void onInterstitialAdFailed(DomobAdManager.ErrorCode errorCode) {
		onAdapterFailedToReceiveFullScreenAd();
	}

	/**
	 * Leaving the app from an interstitial counts as a click, under the same mIsBeClicked guard.
	 */
	@Override
	public void onInterstitialAdLeaveApplication() {
		AdSageLayout adLayout = adLayoutReference.get();
		if(adLayout != null){
			 Activity activity = adLayout.getActivityReference().get();
			 if(activity != null && mIsBeClicked == false){
		        	trackOnClickAd();
		        	mIsBeClicked = true;
		        }
            
		}
    	
		
	}

	@Override
	public void onInterstitialAdPresent() {
	}

	@Override
	public void onInterstitialAdReady() {
		AdSageLayout adLayout = adLayoutReference.get();
		if (adLayout != null) {
			// The layout is marked ready first, so that a showFullAd triggered by the
			// notifications below passes its readiness check.
			adLayout.setIsReadyedFullScreenAd(true);
		}
		onAdapterReceiveFullScreenAd();
		notifyOnFullScreenReadyed();
	}

	@Override
	public void onLandingPageClose() {
		
	}

	@Override
	public void onLandingPageOpen() {
		 AdSageLayout adLayout = adLayoutReference.get();
	     if(adLayout != null){
	     	Activity activity = adLayout.getActivityReference().get();
	     	if(activity != null){	     		
		        // Unlike the other click callbacks, a repeated landing-page open is logged as a
		        // deduplicated click.
		        if(mIsBeClicked == false){
		        	trackOnClickAd();
		        	mIsBeClicked = true;
		        }else{
		        	AdSageAggLog.d("广告被点击：去重，不发送track;接口","Click");
		        }	
	     			
	     	}
	     }
		
	}

	@Override
	public void onSplashDismiss() {
		notifyOnSplshScreenDismissScreen();
		
	}

	@Override
	public void onSplashLoadFailed() {
		// A splash failure notifies the splash listener and also reports a full-screen failure to
		// the base class.
		notifyOnSplashLoadFailed();
		onAdapterFailedToReceiveFullScreenAd();
		
	}

	@Override
	public void onSplashPresent() {
		onAdapterReceiveFullScreenAd();
		super.trackAggimpression4FullAd();
		
	}

	@Override
	public void onRTSplashDismiss() {
		notifyOnSplshScreenDismissScreen();
	}

	@Override
	public void onRTSplashLoadFailed() {
		notifyOnSplashLoadFailed();
		onAdapterFailedToReceiveFullScreenAd();
	}

	@Override
	public void onRTSplashPresent() {
		onAdapterReceiveFullScreenAd();
		super.trackAggimpression4FullScreenAd();
	}

	@Override
	public void onInterstitialAdClicked(DomobInterstitialAd interstitialAd) {
		AdSageLayout adLayout = adLayoutReference.get();
		if(adLayout != null){
			 Activity activity = adLayout.getActivityReference().get();
			 if(activity != null && mIsBeClicked == false){
		        	trackOnClickAd();
		        	mIsBeClicked = true;
		        }
            
		}
	}
	
	@Override
	public void showFullAd() {
		 AdSageLayout adLayout = adLayoutReference.get();
		    // The ad is shown only if the layout is flagged ready, the SDK reports the
		    // interstitial ready and the activity has window focus; otherwise nothing changes.
		    if(adLayout != null && adLayout.getIsReadyedFullScreenAd()){
		    	 Activity activity = adLayout.getActivityReference().get();
		    	 try {
		    		 if (mInterstitialAd != null && mInterstitialAd.isInterstitialAdReady()) { 
		    			 AdSageAggLog.i("//全屏广告", "DomobInterstitialAd请求成功");
			    		 if(activity != null && activity.hasWindowFocus()){
			    			 mInterstitialAd.showInterstitialAd(activity); 
			    			 // The first-show flag is cleared and the impression is tracked only
			    			 // after showInterstitialAd returns.
			    			 isFirstShowFullScreenAd = false;
			    			  super.trackAggimpression4FullScreenAd();
			    		 }
		    		 }
				} catch (Error e) {
					AdSageAggLog.e("domobOOM", "Error");
					Log.e(e.toString());
				}
		    }
		}

}
