/*
 * Serves interstitial ads through the YjfSDK and PlaqueSDK libraries, and reports no support for
 * any other size. When the layout is interstitial, handle initializes the YjfSDK singleton with
 * the ration's keys and signals that a full-screen ad is ready. showFullAd requests a plaque with
 * this object as its notifier, so the updateScore callbacks report success, rotation or failure
 * back to the layout. The static isFirstSendFailTrack flag, shared by all instances, limits
 * failure reports to one per showFullAd call. willDestroy records the app close through the same
 * singleton.
 */
package com.jallatix.android.agg.adapter;

import android.app.Activity;
import android.util.Log;

import com.jallatix.android.agg.bean.AdSageAggRation;
import com.jallatix.android.agg.utils.AdSageAggLog;
import com.jallatix.android.agg.view.AdSageLayout;
import com.jallatix.android.agg.view.AdSageSize;
import com.qiang.escore.plaque.PlaqueSDK;
import com.qiang.escore.sdk.YjfSDK;
import com.qiang.escore.sdk.widget.UpdateScordNotifier;

public class Adapter28YJF extends Adapter0 implements UpdateScordNotifier{

	String tag = "AdSageAdapterJuAd";
	/**
	 * Static, so every instance shares it: showFullAd sets it to true and updateScoreFailed clears
	 * it after reporting one failure.
	 */
	private static Boolean isFirstSendFailTrack = true;
	
	public Adapter28YJF(AdSageLayout inAdSageLayout,AdSageAggRation inAdSageAggRation,String inRequestResult) {
		super(inAdSageLayout, inAdSageAggRation, inRequestResult);
	}

	@Override
	protected void handle() throws Exception {
		Log.e(tag, "handle");
		
		AdSageLayout adSageLayout = adLayoutReference.get();
		Activity activity = adSageLayout.getActivityReference().get();
		
		AdSageSize viewSizeType = adSageLayout.getAdSageSize();
		// Any size other than interstitial leaves handle doing nothing beyond logging, and no
		// readiness is signalled.
		if(viewSizeType == AdSageSize.AdSageSize_Interstitial)
		{
			//初始化jifen
			YjfSDK jifen = YjfSDK.getInstance(activity, null);
			// Passes the ration's key, key1 and key2 together with a fixed string.
			jifen.initInstance(ration.key, ration.key1, ration.key2, "adsageandroid");
			adSageLayout.setIsReadyedFullScreenAd(true);
			notifyOnFullScreenReadyed();
		}
	}

	@Override
	protected void willDestroy() {
		Log.e(tag, "willDestroy");
		
		AdSageLayout adSageLayout = adLayoutReference.get();
		Activity activity = adSageLayout.getActivityReference().get();
		
		//调用这个方法，退出应用时，上传记录
		YjfSDK jifen = YjfSDK.getInstance(activity, null);
		// Looks up the singleton with a null notifier, so nothing on this object is called back
		// from here.
		jifen.recordAppClose();
	}
	
	@Override
	public boolean hasViewSize(AdSageSize viewSizeType) {
		
		boolean ret = false;
		
		// Only AdSageSize_Interstitial yields true; 320X50 and every other size give false.
		switch(viewSizeType)
		{
			case AdSageSize_320X50://banner
			{
				ret = false;
				break;
			}
			case AdSageSize_Interstitial://插屏广告
			{
				ret = true;
				break;
			}
			default:
			{
				ret = false;
			}
		}
		
		return ret;
	}
	

	@Override
	public void updateScoreFailed(int what, int statusCode, String msg) {
		//开发者判断这个发现由于积分发送失败，导致广告不能正常显示，通知代理把本次请求失败并且立即重新请求广告
		AdSageAggLog.d("test", "updateScoreFailed");
		
		// Only code 5 is reported, and only for the first failure after showFullAd. Later failures
		// are ignored until the flag is reset.
		if(what == 5 && isFirstSendFailTrack)
		{
			
			AdSageLayout adsageLayout = adLayoutReference.get();
			onAdapterFailedToReceiveFullScreenAd();
			
			AdSageAggLog.d("test" + "====================================");
			isFirstSendFailTrack = false;
			
			
		}
	}

	/**
	 * 发送积分回调
	 */
	@Override
	public void updateScoreSuccess(int what, int statusCode, int updateScore, String msg) {
		//广告播放成功
		if(what == 5)
		{
			//通知开始播放广告
			onAdapterReceiveFullScreenAd();
			//上报impression
			super.trackAggimpression4FullScreenAd();
		}

		// Code 6 asks the layout to move to its next full-screen ad, and is skipped if the layout
		// reference has been cleared.
		if(what == 6)
		{
			AdSageLayout adsageLayout  = adLayoutReference.get();
			if(adsageLayout != null)
			{
				adsageLayout.rotateFullAd();
			}
		}
	}
	
	@Override
	public void showFullAd() {
		// Re-arms the one-shot failure report for this new request.
		isFirstSendFailTrack = true;
    	 //请求展示这样的广告
		AdSageLayout adSageLayout = adLayoutReference.get();
		Activity activity = adSageLayout.getActivityReference().get();
		
    	PlaqueSDK plaqueSDK = PlaqueSDK.getInstance(activity, this);
    	plaqueSDK.getPlaque(3);
    	
    	// A requestTime of zero or less is replaced by 3; the timer is armed either way.
    	if(ration.requestTime <= 0)
		{
    		// This is written back into the ration object, so later calls on the same ration see 3
    		// as well.
    		ration.requestTime = 3;
			
		}
		addRequestTimer(ration.requestTime);
	}
}
