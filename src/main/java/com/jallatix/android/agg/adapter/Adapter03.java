/*
 * Connects the Adwo SDK to the aggregation layout: handle() either requests a full-screen or
 * interstitial ad through an AdDisplayer, or creates an AdwoAdView banner added hidden to the
 * layout. Banner results arrive through the AdListener callbacks. Full-screen results go through
 * FullScreenAdListener: onReceiveAd preloads, onLoadAdComplete marks the layout ready, and
 * showFullAd later displays on the main thread. The displayer field is shared by request, preload,
 * display and release. releaseFullAdResource dismisses the current displayer at the start of each
 * handle() and after failures.
 */
package com.jallatix.android.agg.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.adwo.adsdk.AdDisplayer;
import com.adwo.adsdk.AdListener;
import com.adwo.adsdk.AdwoAdView;
import com.adwo.adsdk.ErrorCode;
import com.adwo.adsdk.FullScreenAdListener;
import com.jallatix.android.agg.bean.AdSageAggRation;
import com.jallatix.android.agg.utils.AdSageAggLog;
import com.jallatix.android.agg.view.AdSageLayout;
import com.jallatix.android.agg.view.AdSageSize;

public class Adapter03 extends Adapter0 implements AdListener,FullScreenAdListener{
	/**
	 * Set by the full-screen and interstitial branches of handle() and used by the preload,
	 * display and release steps.
	 */
	private AdDisplayer displayer;
	public Adapter03(AdSageLayout adLayout, AdSageAggRation inRation,
			String token) {
		super(adLayout, inRation, token);
	}
	/**
	 * A strong reference captured in handle(); cancelHandle and showFullAd use it instead of the
	 * weak reference.
	 */
	AdSageLayout adLayout;
	
	/*
	 * 请求数据
	 */
	@Override
	public void handle() {
		this.adLayout = adLayoutReference.get();
		Activity activity = this.adLayout.getActivityReference().get();
		this.adLayout.getAdSageSize();
		
		// Any displayer left from an earlier request is dismissed before a new request is made.
		releaseFullAdResource();
		
		if(adLayout.getAdSageSize() == AdSageSize.AdSageSize_FullScreen){
			try{
				displayer = AdDisplayer.getInstance(activity);
				displayer.initParems(ration.key,true,this);
				displayer.setDesireAdForm((byte)0);
				// The two request branches differ only in this type byte: 2 for full-screen, 1 for
				// interstitial.
				displayer.setDesireAdType((byte)2);
				displayer.requestFullScreenAd();
				// A non-positive request time becomes 3 and is stored back into the ration.
				if(ration.requestTime <=0){
					ration.requestTime = 3;
				}
				addRequestTimer(ration.requestTime);
			}catch(Exception e){
				AdSageAggLog.d("AdwoInteriorError=============");
			}
			return ;
		}
		
		if(adLayout.getAdSageSize() == AdSageSize.AdSageSize_Interstitial){
			try{
				displayer = AdDisplayer.getInstance(activity);
				displayer.initParems(ration.key,true,this);
				displayer.setDesireAdForm((byte)0);
				displayer.setDesireAdType((byte)1);
				displayer.requestFullScreenAd();
				AdSageAggLog.d("test", "333333333333333333333333333333333");
				if(ration.requestTime <=0){
					ration.requestTime = 3;
				}
				addRequestTimer(ration.requestTime);
			}catch(Exception e){
				AdSageAggLog.d("AdwoInteriorError=============");
			}
			return ;
		}
		
		
		
		String Adwo_PID = ration.key;
		
		// The third argument is true unless testMode is exactly 1; for example, testMode 0 or 2
		// gives true.
		this.adView = new AdwoAdView(activity, Adwo_PID, ration.testMode != 1, 0);
		
		((AdwoAdView) this.adView).setListener(this);
		
		adLayout.getHandler().post(
				new AdSageLayout.ViewAdRunnable(adLayout, adView,
						AdSageLayout.ViewAdRunnable.PushSubViewType.PushSubViewTypeHidden));
		addRequestTimer(20);
		
		
	}

	
	@Override
	public void cancelHandle() {
		// A removal is posted for every size except full-screen, including interstitial, and only
		// if handle() has captured a layout.
		if (adLayout != null && adLayout.getAdSageSize() != AdSageSize.AdSageSize_FullScreen) {
			adLayout.getHandler()
			.post(new AdSageLayout.RemoveViewRunnable(adLayout, this.adView));
		}
		
		
	}

	public void onReceiveAd(AdwoAdView ad) {
		AdSageAggLog.d("Adwo获取成功", "onReceiveAd");
		onAdapterReceiveAd();
	}

	public void onFailedToReceiveAd(AdwoAdView ad, ErrorCode errorCode) {
		AdSageAggLog.d("Adwo获取失败", "onFailedToReceiveAd"+errorCode.getErrorCode());
		AdSageLayout adLayout = adLayoutReference.get();
		if (adLayout != null) {
			// A failed banner is removed from the layout, and the displayer is released before the
			// failure is reported.
			adLayout.getHandler().post(new AdSageLayout.RemoveViewRunnable(adLayout, this.adView));
		}
		releaseFullAdResource();
		onAdapterFailedToReceiveAd();
	}

	@Override
	protected void willDestroy() {
		((AdwoAdView) this.adView).setListener(null);
	}

	@Override
	public boolean hasViewSize(AdSageSize adSize) {
		boolean result = false;
		switch (adSize) {
		
		
		case AdSageSize_Interstitial:{
			result = true;
			break;
		}
		
		
		case AdSageSize_FullScreen:{
			result = true;
			break;
		}
		
		case AdSageSize_Auto:{
			// Auto is supported only at these four exact widths. Sizes with no case here, such as
			// 728X90 and splash, fall to the default and get false.
			result = adMaxWidth == 320 || adMaxWidth == 480 ||
					adMaxWidth == 540 || adMaxWidth == 720;
			break;
		}
		
		case AdSageSize_320X50:{
			result = density == 1.0f;
			break;
		}
		
		case AdSageSize_480X75:{
			result = adMaxWidth == 480 || adMaxWidth == 540;
			break;
		}
		
		case AdSageSize_640X100:{
			result = adMaxWidth == 720 && density == 2.0f;
			break;
		}
		default:
			break;
		}
		return result;
	}
	

	public void onAdDismiss() {
		AdSageLayout adLayout = adLayoutReference.get();
    	if(adLayout != null){
    		adLayout.rotateFullAd();
    	}
	}

	public void onFailedToReceiveAd(ErrorCode errorCode) {
		try{
			// Only error code 36 is reported as a full-screen failure; every call logs the code
			// and releases the displayer.
			if(errorCode.getErrorCode() == 36){
				onAdapterFailedToReceiveFullScreenAd();
				AdSageAggLog.d("adwo","onFailedToReceiveAd");
			}
		}catch(Exception e){
			AdSageAggLog.d("AdwoInteriorError=============");
		}
		
		Log.i("adwo", "ErrorCode"+errorCode);
		releaseFullAdResource();
		
	}

	public void onLoadAdComplete() {
		AdSageLayout adLayout = adLayoutReference.get();
		if(adLayout != null){
			// Setting the ready flag before reporting lets a following showFullAd pass its check.
			adLayout.setIsReadyedFullScreenAd(true);
		}
		onAdapterReceiveFullScreenAd();
		notifyOnFullScreenReadyed();
		
	}

	public void onReceiveAd() {
		try{
			// Received full-screen data triggers preloading, which leads to onLoadAdComplete; any
			// exception is logged and ignored.
			displayer.preLoadFullScreenAd();
		}catch(Exception e){
			AdSageAggLog.d("AdwoInteriorError=============");
		}
		
		
		
	}
	
	/**
	 * The dismissal runs on the main thread whatever thread calls this. The displayer held when
	 * this is called is the one dismissed, not one that a request made meanwhile has set.
	 */
	public void releaseFullAdResource(){
		
		 final AdDisplayer released = displayer;
		 Handler handler = new Handler(Looper.getMainLooper());
		 handler.post(new Runnable() {

			@Override
			public void run() {
				if(released != null ){
					released.dismissDisplayer();
				}
				
			}
		 });
		
		
		
		
		
	}

	@Override
	public void showFullAd() {
		if(adLayout != null && adLayout.getIsReadyedFullScreenAd()){
			// The display is posted to the main thread, but the first-show flag and the impression
			// tracking happen at once on the calling thread. Unlike releaseFullAdResource, the
			// runnable reads the displayer field only when it runs.
			Handler handler = new Handler(Looper.getMainLooper());
			 handler.post(new Runnable() {
				@Override
				public void run() {
					if(displayer != null && adLayout != null){
						displayer.displayFullScreenAd(adLayout);
					}
				}
			 });
			 isFirstShowFullScreenAd = false;
			  super.trackAggimpression4FullScreenAd();
		}
		
	}

}
