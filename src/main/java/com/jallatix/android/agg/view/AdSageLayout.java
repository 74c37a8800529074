/*
 * Runs rotating ads inside a RelativeLayout. Each round copies the configured ration list and
 * picks one network, either by a DE request or by a local weighted draw, then posts adapter
 * creation to the layout's Handler. When a pick or an adapter fails, rollover asks DE again or
 * pops rations in sorted order, until the network masks show nothing left to try. Scheduled work
 * runs as JallaTixTask objects registered with JallaTixTaskModule, each holding the layout by
 * WeakReference and gated by rotateStatus and the focus, pause and zero-cycle flags. Banners
 * repeat after extra.cycleTime, while full-screen, interstitial and splash sizes end after one
 * round.
 */
package com.jallatix.android.agg.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.domob.android.ads.DomobRTSplashAd;
import cn.domob.android.ads.DomobSplashAd;

import com.jallatix.android.JallaTixConfigureModule;
import com.jallatix.android.JallaTixDeviceInfo;
import com.jallatix.android.JallaTixTask;
import com.jallatix.android.JallaTixTaskModule;
import com.jallatix.android.agg.adapter.Adapter0;
import com.jallatix.android.agg.bean.AdSageAggAnimation;
import com.jallatix.android.agg.bean.AdSageAggDeVo;
import com.jallatix.android.agg.bean.AdSageAggExtra;
import com.jallatix.android.agg.bean.AdSageAggRation;
import com.jallatix.android.agg.service.AdSageAggDeService;
import com.jallatix.android.agg.utils.AdSageAggADUtils;
import com.jallatix.android.agg.utils.AdSageAggConstants;
import com.jallatix.android.agg.utils.AdSageAggLog;
import com.jallatix.android.agg.utils.AdSageAggUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

@SuppressLint("NewApi")
public class AdSageLayout extends RelativeLayout {
    
    //---------------------------------------------
    //  Member variables
    //---------------------------------------------
    private String tag = "AdSageLayout";
    
	/** The size this layout was constructed for. */
	private AdSageSize adSageSize = null;
    /**
     * Held weakly so this reference does not keep the Activity alive; get() returns null once the
     * Activity is collected.
     */
    private WeakReference<Activity> activityReference = null;
    /**
     * Trimmed copy of the constructor argument, also stored in AdSageAggConstants.Publish_Id and
     * sent with every DE request.
     */
    private String publishId = null;
    /**
     * Created on the constructing thread's Looper; handleAd is posted to it, so adapters are made
     * on that thread.
     */
    private Handler handler = null;
    
    /**
     * Main-loop state. Stop means no task is pending and tryStartRotate may start a round. Running
     * is set while a round or a network check is under way, and WaitingForNextRotate marks a
     * scheduled next round. StopInRotate marks a network check refused by addCheckNetworkTask's
     * gate, which tryStartRotate resumes. End is set for full-screen, interstitial and splash
     * sizes once their round finishes.
     */
    private static enum RotateStatus {
    	RotateStatus_Stop,
    	RotateStatus_Running,
    	RotateStatus_WaitingForNextRotate,
    	RotateStatus_StopInRotate,
    	RotateStatus_End
    }
    private RotateStatus rotateStatus = RotateStatus.RotateStatus_Stop;
    
    /**
     * Updated by onWindowFocusChanged; rotate and addCheckNetworkTask stop while it is false.
     */
    private boolean isWindowFocus = false;
    /**
     * Set by pauseAd and cleared by resumeAd; checked by the same gates as isWindowFocus.
     */
    private boolean isPause = false;
    /**
     * Set when extra.cycleTime is 0 at the end of a round. This private flag is only ever set to
     * true, so after that rotate and addCheckNetworkTask refuse for the rest of the layout's life.
     */
    private boolean isCycleZeroSecond = false;
    
    /**
     * Ration picked for the current attempt. rollover ORs its mask into errNetworkMask, and the
     * splash timeout reads null as no pick made.
     */
    AdSageAggRation nextRation = null;
    /**
     * Adapter whose view is on screen. pushSubView replaces it with nextAdapter and destroys the
     * old one, and touch handling reads its ration.
     */
    public Adapter0 curAdapter = null;
    public Adapter0 nextAdapter = null;
    /**
     * Config from the manager; a null value stops rotate and addRotateTask. getCurrentAnimation
     * also overwrites it with the manager's current extra.
     */
    public AdSageAggExtra extra = null;
    
    /**
     * Rations for this layout's size, filtered by adapter support. It is rebuilt on every config
     * change and never mutated by a round.
     */
    private List<AdSageAggRation> baseRationList = null;
    /**
     * Per-round working copy of baseRationList: its entries get reweighted, sorted and popped by
     * getRolloverRation.
     */
    private List<AdSageAggRation> rotateRationList = null;
    
    //---------------------------------------------
    //  Patch data
    //---------------------------------------------
    // 每回合进行DE/roll判定的数据源
    private long totalNetworkMask = 0;
    /**
     * OR of the masks of networks that failed this round; reset to 0 in initCurrentRotateData.
     */
    private long errNetworkMask = 0;
    /**
     * Sum of weights after click optimization has zeroed the dropped entry; it scales the random
     * draw in getRation.
     */
    private double totalWeight = 0;
    // DE request token
    private String nextToken = null;
    // tracker request token
    private String nextAggToken = null;
    // click optimize
    private boolean isNeedClickOptimize = false;
    /**
     * Network type dropped from this round by click optimization; it only matters while
     * isNeedClickOptimize is true.
     */
    private int ignoreNetworkType = -1;
    // app level optimize
    private boolean isAppLevelLow = false;
    /**
     * Armed by pushSubView and cleared by onClickAd, so only the first click on each shown ad is
     * tracked.
     */
    public boolean isCanClick = false;
    
    /**
     * Optional; every notify path in this class checks it for null before calling.
     */
    private AdSageListener adListener = null;
    
    //---------------------------------------------
    //  parmars and btn
    //---------------------------------------------
    FrameLayout.LayoutParams fTvParmars = null;
    FrameLayout.LayoutParams fBtnParmars = null;
    RelativeLayout.LayoutParams rTvParmars = null;
    RelativeLayout.LayoutParams rBtnParmars = null;	
    /**
     * Static, so it is shared by every layout and holds the button made by the latest
     * closeBannerAd call.
     */
    public static ImageButton btnClose;
    public boolean isShowBtn = false;

    //---------------------------------------------
    //  Constructors
    //---------------------------------------------
    
    private DomobSplashAd.DomobSplashMode domobSplashMode;

    /**
     * Read by the splash timeout: while either Domob splash object is non-null, the timeout does
     * not report the splash as not ready. closeDomobSplashAd closes and clears both.
     */
    public DomobRTSplashAd rtSplashAd;

    public DomobSplashAd splashAd;

    private boolean domobIsRtSplash = true;
    
    /**
     * Starts as the manager's key check result. The splash timeout sets it to false when no ration
     * was picked within DALAYTIME.
     */
    public Boolean mIsCanReadOffLineConfigFile = false;

    /**
     * Uses AdSageSize_Auto when no size is given.
     */
    public AdSageLayout(Activity activity, String publishId) {
        this(activity, publishId, AdSageSize.AdSageSize_Auto);
        
    }
    
    /**
     * On a null activity or a blank publishId the constructor logs and returns at once. No handler
     * is made in that case, and the layout is never registered with AdSageManager. A null size is
     * accepted and replaced by AdSageSize_Auto.
     */
    public AdSageLayout(Activity activity, String publishId, AdSageSize adSageViewSizeType) {
    	super(activity);
		Log.i("当前聚合版本     ：", "L-2.2.5");
     	// check params
    	if (activity == null) {
    		AdSageAggLog.e("[check] 参数activity不应为空", tag);
    		return;
    	}
		if (TextUtils.isEmpty(publishId)) {
    		AdSageAggLog.e("[check] 参数publishId不应为空", tag);
    		return;
    	}
		if (adSageViewSizeType == null) {
			AdSageAggLog.i("[check] 参数adSageViewSizeType为空，默认使用AdSageViewSize_Auto", tag);
		}
		
        activityReference = new WeakReference<Activity>(activity);
        this.publishId = publishId.trim();
        adSageSize = adSageViewSizeType != null ? adSageViewSizeType : AdSageSize.AdSageSize_Auto;
        
        // Global static, so it holds the publishId of the last layout constructed.
        AdSageAggConstants.Publish_Id = this.publishId;

        handler = new Handler();
        // Splash timeout handler. rotate and rollover post HANDLE4WHAT1 DALAYTIME ms ahead of each
        // DE request. When it fires on a splash layout whose Domob splash objects are still null,
        // the listener gets onSplshScreenNoReady. It compares the raw constructor argument, so a
        // layout built with a null size never takes this path.
        handle4Splash=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLE4WHAT1:
					if(adSageViewSizeType == AdSageSize.AdSageSize_SplashScreen && splashAd == null  && rtSplashAd == null){
						if(nextRation==null){
		            		  mIsCanReadOffLineConfigFile = false;
		            		 
		            	  }
						if(adListener != null){
							adListener.onSplshScreenNoReady();
						}
					}
					break;
				// HANDLE4WHAT2 is handled exactly like HANDLE4WHAT1.
				case HANDLE4WHAT2:
					if(adSageViewSizeType == AdSageSize.AdSageSize_SplashScreen && splashAd == null && rtSplashAd == null){
						if(nextRation==null){
		            		  mIsCanReadOffLineConfigFile = false;
		            		  
		            	  }
						if(adListener != null){
							adListener.onSplshScreenNoReady();
						}
					}
					break;
				default:
					break;
				}
			}
        };
        
        // 注册manager
        AdSageManager adSageManager = AdSageManager.getInstance().initAggManager(activity);
        // destroy undoes this registration with unregisterLayout.
        adSageManager.registerLayout(this);
        // 调用离线接口
        mIsCanReadOffLineConfigFile = adSageManager.checkKeyisRight(activity,publishId);
        AdSageAggLog.d("[init] layout构造完毕，准备结束对主线程的占用", tag);
        AdSageAggLog.d("[init] ", "mIsCanReadOffLineConfigFile="+mIsCanReadOffLineConfigFile);
     }
    
   
    //---------------------------------------------
    //  Rotate Logic
    //---------------------------------------------
    
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
       	AdSageAggLog.i("[window focus] " + this.hashCode() + ":window的焦点状态变化为：" + (hasWindowFocus ? "获取焦点" : "失去焦点"), "onWindowFocusChanged");
    	// Gaining focus tries to start or resume the loop. Losing focus only clears the flag, and
    	// the next gate in rotate or addCheckNetworkTask sees it and stops.
    	isWindowFocus = hasWindowFocus;
    	if (isWindowFocus) {
    		tryStartRotate();
    	}
    }
    
	/**
	 * Only Stop and StopInRotate lead anywhere. In Running, WaitingForNextRotate or End nothing is
	 * scheduled, so repeated focus gains or resumeAd calls do not stack tasks.
	 */
	private void tryStartRotate() {
		AdSageAggLog.i("[try start] 尝试启动轮换流程", "tryStartRotate");
    	if (rotateStatus == RotateStatus.RotateStatus_Stop) {
        	AdSageAggLog.d("[try start] " + this.hashCode() + ":主流程的状态为（轮换暂停），准备启动主流程", "tryStartRotate");
    		addRotateTask(true);
    	} else if (rotateStatus == RotateStatus.RotateStatus_StopInRotate) {
        	AdSageAggLog.d("[try start] " + this.hashCode() + ":主流程的状态为（回合内暂停，目前唯一可能是回合内检查网络状态时被暂停），准备恢复该轮换回合", "tryStartRotate");
    		// Resumes the interrupted round at its network check, with no delay.
    		addCheckNetworkTask(0);
    	}
	}

    /**
     * isNow true schedules with delay 0, while false waits extra.cycleTime; the log reports the
     * delay in seconds. Without extra nothing is scheduled and rotateStatus is left as it is.
     */
    public void addRotateTask(boolean isNow) {
    	
    	if (extra != null) {
    		int delay = isNow ? 0 : extra.cycleTime;
            RotateRunnable rotateTask = new RotateRunnable(this);
            rotateTask.delayTime = delay;
    		JallaTixTaskModule.getInstance().registerJallaTixTask(rotateTask);
        	AdSageAggLog.d("[add rotate] 添加轮换任务，轮换任务于（" + delay + "秒）后启动", "addRotateTask");
        }
    }
    
    /**
     * Schedules a round with the given delay, ignoring extra and rotateStatus; rotate's own gate
     * then decides whether the round runs.
     */
    public void addFullScreenRotateTask(int fullAdRefreshTime) {
    	int delay = fullAdRefreshTime;
        RotateRunnable rotateTask = new RotateRunnable(this);
        rotateTask.delayTime = delay;
		JallaTixTaskModule.getInstance().registerJallaTixTask(rotateTask);
    	AdSageAggLog.d("[add rotate] 添加轮换任务，轮换任务于（" + delay + "秒）后启动", "addRotateTask");
        
    }
    
   /**
    * Only AdSageSize_Interstitial takes fullAdRefreshTime as the delay, and a negative value there
    * schedules nothing. Any other size gets a round with delay 0.
    */
   public void addRotateTask(int fullAdRefreshTime) {
    	if (extra != null) {
   			int delay = 0;			  
    		if(adSageSize == AdSageSize.AdSageSize_Interstitial || adSageSize == AdSageSize.AdSageSize_Interstitial){
    			delay =fullAdRefreshTime;
    			if(fullAdRefreshTime < 0){
    				return;
    			}
    		}
   			 RotateRunnable rotateTask = new RotateRunnable(this);
   	         rotateTask.delayTime = delay;
   			 JallaTixTaskModule.getInstance().registerJallaTixTask(rotateTask);
           	 AdSageAggLog.d("[add rotate] 添加轮换任务，轮换任务于（" + delay + "秒）后启动", "addRotateTask");
    	}
    }
    
    /**
     * One rotation round, run from a RotateRunnable. The gate stops the loop on lost focus, pause,
     * a zero cycle, missing extra or no rations, and only the empty-list case reports failure.
     * Otherwise it copies and prepares the list, arms the splash timeout and tries DE. It falls
     * back to getRation with a locally made token, and goes to rollover when even that yields
     * nothing.
     */
    private void rotate() {
    	AdSageAggLog.d("[check] 进行轮换前的例行检查", "rotate");
    	if (!isWindowFocus || isPause || isCycleZeroSecond || extra == null || baseRationList == null || baseRationList.size() == 0) {
    		if (baseRationList == null || baseRationList.size() == 0) {
        		AdSageAggLog.d("[check] 平台列表为空，终止轮换，并通知用户；", "rotate");
        		notifyFail();
    		}
    		// Stop lets the next focus gain, resumeAd or config change start the loop again.
    		rotateStatus = RotateStatus.RotateStatus_Stop;
        	AdSageAggLog.d("[check] 例行检查失败，终止轮换", "rotate");
    		return;
    	}
    	
    	// 例行检查完毕，执行轮换逻辑
    	rotateStatus = RotateStatus.RotateStatus_Running;
    	AdSageAggLog.d("[check] 例行检查成功，开始轮换", "rotate");
		
    	// initialize this rotate's data
    	rotateRationList = cloneRationList(baseRationList);
    	// extra.clickOn equal to 1 turns click optimization on.
    	initCurrentRotateData(rotateRationList, extra.clickOn == 1);

    	AdSageAggLog.d("[rotate] 准备向DE请求平台", "rotate");
    	Message message = handle4Splash.obtainMessage();
		message.what = HANDLE4WHAT1;
		handle4Splash.sendMessageDelayed(message, DALAYTIME);
		nextRation = requestFromDE();
        if (nextRation == null) {
        	AdSageAggLog.i("[rotate] DE请求失败，准备从本地获取平台", "rotate");
        	// Any token set by requestFromDE is replaced below by one made from the device MAC.
        	nextRation = getRation();
            // generate nextToken
            nextToken = AdSageAggUtils.createToken(AdSageAggUtils.nvl(JallaTixDeviceInfo.mac));
            if (nextRation == null) {
            	AdSageAggLog.i("[rotate] 本地获取失败，准备进入补余阶段", "rotate");
    			// nextRation is null here, so rollover adds no mask to errNetworkMask for this
    			// attempt.
    			rollover();
    			return;
    		}
        }
    	AdSageAggLog.i("[rotate] 获取nextRation.type=" + nextRation.type + "成功，准备生成Adapter", "rotate");
        handler.post(new HandleAdRunnable(this));
	}
    
    /**
     * Resets the round's masks and weight and makes a new aggregation token. With click
     * optimization on, at least two rations and a current adapter, the network of the ad now shown
     * gets weight 0 and priority Integer.MAX_VALUE and is left out of totalNetworkMask. Example:
     * rations A (weight 2) and B (weight 3) with B showing give totalWeight 2 and a mask of A
     * only.
     */
    private void initCurrentRotateData(List<AdSageAggRation> rationList, boolean isClickOptimizeOn) {

    	AdSageAggLog.d("[rotate] 准备初始化本次轮换回合所需的数据", "initCurrentRotateData");
    	
    	totalNetworkMask = 0;
    	errNetworkMask = 0;
        totalWeight = 0;
        nextAggToken = AdSageAggUtils.createToken(AdSageAggUtils.nvl(JallaTixDeviceInfo.mac));
        
        // click optimize
        isNeedClickOptimize = isClickOptimizeOn
        						&& rationList.size() >= 2 
        						&& curAdapter != null 
        						&& curAdapter.getRation() != null;
        if (isNeedClickOptimize) {
        	ignoreNetworkType = curAdapter.getRation().type;
        	AdSageAggLog.i("[rotate][点击优化] 本回合剔除的平台type = " + ignoreNetworkType, "initCurrentRotateData");
        }
        
    	for (int i = 0; i < rationList.size(); i++) {
        	AdSageAggRation tempRation = rationList.get(i);
        	
        	// click optimize 
        	if (isNeedClickOptimize && ignoreNetworkType == tempRation.type) {
        		tempRation.weight = 0;
        		tempRation.priority = Integer.MAX_VALUE;
        	} else {
        		// 计算totalMask
        		totalNetworkMask |= AdSageAggADUtils.networkTypeToMask(tempRation.type);
        	}
        	// 计算totalWeight
        	totalWeight += tempRation.weight;
        }
       
        // sort ration list by priority
        Collections.sort(rationList);
    }

    /**
     * Runs on handler's thread. Any Throwable from Adapter0.handle or from setAggToken schedules a
     * rollover instead of ending the round.
     */
    private void handleAd() {
    	// 生成nextAdapter
        try {
        	AdSageAggLog.d("[handle] 准备生成nextAdapter", "handleAd");
        	nextAdapter = Adapter0.handle(this, nextRation, nextToken);
        	nextAdapter.setAggToken(nextAggToken);
		} catch (Throwable e) {
			AdSageAggLog.i("[handle] 生成nextAdapter异常，准备进入补余阶段", "handleAd");
			addRollOverTask();
		}
    }

    /**
     * Called after a round ends. Full-screen, interstitial and splash sizes end here until
     * something schedules them again, such as rotateFullAd. Banners stop for good when cycleTime
     * is 0 and otherwise wait one cycle.
     */
    public void tryNextRotate() {
    	if (adSageSize == AdSageSize.AdSageSize_FullScreen || adSageSize == AdSageSize.AdSageSize_Interstitial || adSageSize == AdSageSize.AdSageSize_SplashScreen) {
    		rotateStatus = RotateStatus.RotateStatus_End;
    		return;
    	}
    	
    	if (extra.cycleTime == 0) {
    		// 不进行轮换
            isCycleZeroSecond = true;
            rotateStatus = RotateStatus.RotateStatus_Stop;
    	} else {
    		// 等待一个轮换周期再继续下次轮换
    		rotateStatus = RotateStatus.RotateStatus_WaitingForNextRotate;
    		addRotateTask(false);
    	}
	}
    
    //---------------------------------------------
    //  RollOver Logic
    //---------------------------------------------
    
    public void addRollOverTask() {
    	// Rollover is queued as its own JallaTixTask instead of being called in place.
    	AdSageAggLog.i("[rollover] 准备添加rollover任务", "addRollOverTask");
        final RollOverRunnable rolloverTask = new RollOverRunnable(this);
		JallaTixTaskModule.getInstance().registerJallaTixTask(rolloverTask);
    }

    /**
     * Retries the round after a failure, marking nextRation's network as failed and comparing the
     * masks as numbers. With click optimization on, the dropped network is added back once, and
     * the round ends if its mask was already counted. Next it asks DE again, and failing that pops
     * rations from the sorted list. It re-picks once if the pick already failed, and once more if
     * it is type 0 while app level is low.
     */
    private void rollover() {
        AdSageAggLog.i("[rollover] 进入补余阶段", "rollover");

        if (nextRation != null) {
        	// Example: with totalNetworkMask 0b110 and a failed ration whose mask is 0b010,
        	// errNetworkMask becomes 0b010. That is below 0b110, so the round goes on.
        	errNetworkMask |= AdSageAggADUtils.networkTypeToMask(nextRation.type);
        }
        
        // 如果totalNetworkMask <= errNetworkMask，说明所有可用平台均已失败一次 ，则加回该回合剔除的平台让其可以进入补余阶段
        if (totalNetworkMask <= errNetworkMask) {
        	if (isNeedClickOptimize) {	
	            long tempTotalNetworkMask = totalNetworkMask | AdSageAggADUtils.networkTypeToMask(ignoreNetworkType);
	        	// Equal masks mean the dropped network was already counted, so adding it back
	        	// gives nothing new to try.
	        	if (tempTotalNetworkMask == totalNetworkMask) {
		        	rolloverFailEnd();
		        	return;
	        	} else {
	        		AdSageAggLog.i("[rollover][点击优化] 加回剔除的平台：" + ignoreNetworkType);
	        		totalNetworkMask = tempTotalNetworkMask;
	        	}
        	} else {
        		rolloverFailEnd();
        		return;
        	}
        }
        
        // appLevel低时，补余时不需要roll到mobisage
        if (isAppLevelLow) {
        	// The extra bit counts in the numeric comparison below and is sent to DE; local picks
        	// are screened for type 0 separately.
        	errNetworkMask |= 1L;
        	AdSageAggLog.i("[rollover] 需要剔除mobisage：errNetworkMask额外加上了mobisage；", "rollover");
        }
        
        // Checked again, since the extra bit can bring errNetworkMask up to totalNetworkMask.
        if (totalNetworkMask <= errNetworkMask) {
        	rolloverFailEnd();
        } else {
        	AdSageAggLog.d("[rollover] 向DE请求；", "rollover");
        	// 向DE请求
        	Message message = handle4Splash.obtainMessage();
			message.what = HANDLE4WHAT1;
			handle4Splash.sendMessageDelayed(message, DALAYTIME);
        	nextRation = requestFromDE();
            if (nextRation == null) {
            	AdSageAggLog.i("[rollover] DE请求失败，准备本地补余", "rollover");
                // generate nextToken
            	nextToken = AdSageAggUtils.createToken(AdSageAggUtils.nvl(JallaTixDeviceInfo.mac));
            	// 获取本地补余数据
            	nextRation = getRolloverRation();
            	// roll到的平台已经在de中请求失败过的不用再请求,直接再roll一次
            	if(nextRation != null){
            		// Bitwise test: OR-ing the pick's mask into errNetworkMask changes nothing
            		// only when that network has already failed this round. Only one re-pick is
            		// made.
            		long nextMask = AdSageAggADUtils.networkTypeToMask(nextRation.type);
                    if ((errNetworkMask | nextMask) == errNetworkMask) {
                    	nextRation = getRolloverRation();
                        AdSageAggLog.i("[rollover] roll到的平台是本次请求失败的平台，忽略本次结果，重新roll；", "rollover");
                    }
            	}
	            // When the app level is low, a type 0 pick is replaced once by the next popped
	            // ration.
	            if(nextRation != null && isAppLevelLow && nextRation.type == 0){
	            	nextRation = getRolloverRation();
	                AdSageAggLog.i("[rollover] 补余时需要剔除mobisage：本次roll到了mobisage，重新roll；", "rollover");
	            }
                if (nextRation == null) {
	    			rolloverFailEnd();
	    			return;
	    		}
    		}
        	AdSageAggLog.i("[rollover] 获取nextRation.type=" + nextRation.type + "成功，准备生成Adapter", "rotate");
        	handler.post(new HandleAdRunnable(this));
        }
	}
    
    // 本地权重策略（第一平摇通过权重的负载均衡方法，第一平台为随机数选择，下一个平台为优先级选择（需要先进行优先级排序））
    AdSageAggRation getRation() {
        // Weighted draw: r is uniform in [0, totalWeight), and the loop returns the first ration
        // whose running weight sum reaches r. Example: weights 3 then 1 give totalWeight 4. r =
        // 2.5 stops at the first (sum 3), while r = 3.2 moves on to the second (sum 4). The list
        // is sorted first, so sorted order rather than config order decides each ration's band.
        AdSageAggLog.i("[rotate] 执行本地策略（权重）", "getRation");
        AdSageAggRation nextRation = null;

        double r = new Random().nextDouble() * totalWeight;
        double s = 0;
        Iterator<AdSageAggRation> iterator = rotateRationList.iterator();
        while (iterator.hasNext()) {
            nextRation = iterator.next();
            s += nextRation.weight;
            
            if (s >= r) {
            	break;
			}
        }
        
        return nextRation;
    }
    
    /**
     * Pops the head of the sorted round list, so each call returns the next ration in sorted order
     * and removes it. It returns null once the list is empty or missing.
     */
    private AdSageAggRation getRolloverRation() {
    	AdSageAggLog.i("[rollover] 执行本地策略（优先级）", "getRolloverRation");
    	AdSageAggRation nextRation = null;
    	
    	if (rotateRationList != null && rotateRationList.size() > 0) {
    		nextRation = rotateRationList.get(0);
    		rotateRationList.remove(0);
    	}

    	return nextRation;
    }
    
    /**
     * Ends a failed round. isFullAdRolloverEndFail lets the next showFullAd start a new round, and
     * the not-ready notice is posted to the main Looper so the listener is called on the main
     * thread. Banners with a nonzero cycle go through a network check before the next round;
     * full-screen, interstitial and splash sizes end.
     */
    private void rolloverFailEnd() {
    	isFullAdRolloverEndFail = true;
    	notifyFail();
        Handler handler = new Handler(Looper.getMainLooper());
        
        handler.post(new Runnable(){
			@Override
			public void run() {
				notifyOnFullScreenNoReadyed();
			}
        });
    	
   		// With the ad marked not ready, showFullAd takes its failed-rollover branch.
   		setIsReadyedFullScreenAd(false);	

    	AdSageAggLog.d("[rollover] 补余失败，准备通知用户广告请求失败", "rolloverFailEnd");
        AdSageAggLog.i("[track] 补余失败，发送-聚合-失败track", "rolloverFailEnd");
        // On a first round whose adapter could not be made there is no adapter to send it.
        if (nextAdapter != null) {
        	nextAdapter.trackAggOnFailedToReceiveAd();
        }
        AdSageAggLog.w("本回合展示广告失败", "endRollover");
        
        if (adSageSize == AdSageSize.AdSageSize_FullScreen || adSageSize == AdSageSize.AdSageSize_Interstitial || adSageSize == AdSageSize.AdSageSize_SplashScreen) {
    		rotateStatus = RotateStatus.RotateStatus_End;
    		return;
    	}
        
        if (extra.cycleTime == 0) {
    		// 不进行轮换
            isCycleZeroSecond = true;
            rotateStatus = RotateStatus.RotateStatus_Stop;
    	} else {
    		// Delay 0 checks at once; CheckNetworkRunnable then calls tryNextRotate, which waits
    		// one cycle before the next round.
    		addCheckNetworkTask(0);
    	}
	}
    
    /**
     * Full-screen and interstitial sizes get onFailedReceiveFullScreenAd, splash gets
     * onSplashLoadFailed, and every other size gets onFailedReceiveAd.
     */
    private void notifyFail() {
        if (adListener == null) {
        	return;
        }
        
        if (adSageSize == AdSageSize.AdSageSize_FullScreen || adSageSize == AdSageSize.AdSageSize_Interstitial) {
            adListener.onFailedReceiveFullScreenAd();
        } else if(adSageSize == AdSageSize.AdSageSize_SplashScreen){
        	adListener.onSplashLoadFailed();
        }else{
            adListener.onFailedReceiveAd();
        }
    }

    private void notifyOnFullScreenNoReadyed() {
    	// Only full-screen and interstitial sizes get onFullScreenNoReadyed; splash is left out.
    	if(adListener != null && (adSageSize == AdSageSize.AdSageSize_FullScreen || adSageSize == AdSageSize.AdSageSize_Interstitial ) ){
    		adListener.onFullScreenNoReadyed();
    	}
	}
    //---------------------------------------------
    //  DE
    //---------------------------------------------

    private AdSageAggRation requestFromDE() {
    	// Sends both masks, then maps the answer's mask to a type. The pick is accepted only when
    	// a ration of that type is still in rotateRationList, so a network already popped by
    	// getRolloverRation is rejected and null is returned. nextToken takes DE's token whenever
    	// DE answers, even for a rejected type.
    	AdSageAggLog.d("[de] 准备向DE请求", "requestFromDE");
        
    	AdSageAggLog.i("[de] 向DE发送的totalNetworkMask=" + totalNetworkMask, "requestFromDE");
    	AdSageAggLog.i("[de] 向DE发送的errNetworkMask=" + errNetworkMask, "requestFromDE");
    	Log.i("tmask", totalNetworkMask+" ");
        AdSageAggRation result = null;
        AdSageAggDeVo devo = AdSageAggDeService.getDeResult(activityReference.get(), 
        													publishId, 
        													adSageSize, 
        													totalNetworkMask, 
        													errNetworkMask, 
        													JallaTixConfigureModule.getInstance().getSVRUrl("juhedesvr"));
        if (devo != null) {
        	int networkType = AdSageAggADUtils.networkMaskToType(devo.getNetworkMask());
            nextToken = devo.getToken();
            
            AdSageAggLog.d("[de] 从DE获取到的平台ID =" + networkType, "requestFromDE");
            // check
            Iterator<AdSageAggRation> iterator = rotateRationList.iterator();
            while (iterator.hasNext()) {
            	AdSageAggRation curRation = iterator.next();
                if (networkType == curRation.type) {
                    result = curRation;
                    break;
                }
            }
            if (result != null) {
            	AdSageAggLog.i("[de] 从DE获取到的平台ID =" + networkType + "合法", "requestFromDE");
            }
        }
        return result;
    }
    
    //---------------------------------------------
    //  pulic API
    //---------------------------------------------
    public int notifyOnCloseFullAd(){
    	// Returns the listener's onCloseFullAd value for full-screen, interstitial and splash
    	// sizes that have a listener, and 0 otherwise.
    	int fullAdRefreshTime = 0;
    	if(this != null && ( this.getAdSageSize()==AdSageSize.AdSageSize_FullScreen || this.getAdSageSize()==AdSageSize.AdSageSize_Interstitial || this.getAdSageSize() == AdSageSize.AdSageSize_SplashScreen) && this.getAdListener()!=null){
    		AdSageAggLog.d("关闭全屏广告，通知listener @[notifyOnCloseFullAd]");
    		fullAdRefreshTime = this.getAdListener().onCloseFullAd();
    	}
    	return fullAdRefreshTime;
    }
    
    public boolean notfiyIsAutoRequestNextRotateFullAd(){
    	// Defaults to true, so without a listener, or for banner sizes, the next full-screen round
    	// is scheduled.
    	boolean isAutoRequestNextRotateFullAd = true;
    	if(this != null && ( this.getAdSageSize()==AdSageSize.AdSageSize_FullScreen || this.getAdSageSize()==AdSageSize.AdSageSize_Interstitial || this.getAdSageSize() == AdSageSize.AdSageSize_SplashScreen) && this.getAdListener()!=null){
    		AdSageAggLog.d("关闭全屏广告，通知listener @[notifyOnCloseFullAd]");
    		isAutoRequestNextRotateFullAd =  this.getAdListener().isAutoRequestNextRotateFullAd();
    	}
    	return isAutoRequestNextRotateFullAd;
    }
    // 全屏广告关闭后处理轮换任务
    public void rotateFullAd(){
		// The delay comes from the manager's extra when its isRotateFullAd is set. Otherwise it
		// comes from the listener through notifyOnCloseFullAd, which gives 0 when there is no
		// listener.
		int fullAdRefreshTime=0;
		Boolean isAutoRequestNextRotateFullAd = notfiyIsAutoRequestNextRotateFullAd();
		Boolean isRotateFullAdFromAm = AdSageManager.getInstance().getExtra().isRotateFullAd;
		if(isRotateFullAdFromAm){
			fullAdRefreshTime = AdSageManager.getInstance().getExtra().fullAdRotateTime;
		}else{
			fullAdRefreshTime = notifyOnCloseFullAd();
		}
		// The delay is in seconds. The rotate task is added without checking rotateStatus, so it
		// also runs after End.
		if(isAutoRequestNextRotateFullAd){
			AdSageAggLog.d("======================全/插屏广告"+fullAdRefreshTime+"秒后轮换");
			addFullScreenRotateTask(fullAdRefreshTime);
		}
    }
    
    //---------------------------------------------
    //  check network
    //---------------------------------------------
    class CheckNetworkRunnable extends JallaTixTask {
    	
    	/**
    	 * Weak so a pending check does not keep the layout alive; once the layout is collected,
    	 * run returns without doing anything.
    	 */
    	private WeakReference<AdSageLayout> adLayoutReference = null;
    	
    	CheckNetworkRunnable(AdSageLayout adLayout) {
    		adLayoutReference = new WeakReference<AdSageLayout>(adLayout);
    	}
    	
		@Override
		public void run() {
			
			AdSageLayout adLayout = adLayoutReference.get();
			if (adLayout == null) {
				return;
			}
			
			// On success tryNextRotate decides whether and when the next round runs. On failure
			// the check repeats with delay 15, which the log calls seconds, until a host answers
			// or addCheckNetworkTask's gate stops it.
			boolean isConnectOk = checkNetwork();
			if (isConnectOk) {
				AdSageAggLog.i("[check network] 网络连接正常，等待一个轮换周期后执行轮换", "CheckNetworkRunnable");
				adLayout.tryNextRotate();
			} else {
				AdSageAggLog.i("[check network] 网络连接异常，等待一个检查周期后再次检查", "CheckNetworkRunnable");
				adLayout.addCheckNetworkTask(15);
			}
		}
		
		/**
		 * ping网络
		 * @return boolean 网络连接状态  true为正常，false为异常
		 */
		private boolean checkNetwork() {
			// Tries three fixed hosts in turn and stops at the first that answers 200. That costs
			// up to three requests, each bounded by the timeouts set in ping.
			AdSageAggLog.d("[check network] 开始检查网络", "checkNetwork");
	        boolean isCheckOk = false;	        
	        // check baidu
	        isCheckOk = ping("http://www.baidu.com");
	        // check sina
	        if (!isCheckOk) {
		        isCheckOk = ping("http://www.sina.com");
	        }
	        // check 163
	        if (!isCheckOk) {
		        isCheckOk = ping("http://www.163.com");
	        }
	        return isCheckOk;
	    }
		
		/**
		 * ping网络
		 * @param url 打开的url地址
		 * @return boolean 网络连接状态  true为正常，false为异常
		 */
		private boolean ping(String url) {
	        // Sends a HEAD request with a 5000 ms connect timeout and a 10000 ms read timeout. A
	        // protocol or IO exception, or any status other than 200, counts as down. The client
	        // is shut down before returning on both outcomes.
	        boolean isPingOk = false;
	        HttpHead request = new HttpHead(url);
	        HttpConnectionParams.setConnectionTimeout(request.getParams(), 5000);
			HttpConnectionParams.setSoTimeout(request.getParams(), 10000);
			
			HttpClient httpClient = new DefaultHttpClient();
	        HttpResponse httpResponse = null;
	        AdSageAggLog.i("[check network] ping：" + url, "ping");
	        try {
	        	httpResponse = httpClient.execute(request);
	        } catch (ClientProtocolException e) {
	        	
	        } catch (IOException e) {
	        	
	        }
	        if(httpResponse != null){
	        	int statusCode = httpResponse.getStatusLine().getStatusCode();
	        	AdSageAggLog.i("[check network] ping:" + url + "返回码为:" + statusCode, "ping");
	        	if (statusCode == 200) {
	        		isPingOk = true;
	        	}
	        }
	        httpClient.getConnectionManager().shutdown();
	        return isPingOk;
		}
    	
    }
    
    /**
     * 添加检查网络状态任务并开始任务计算
     * @param delay 检查网络间隔时间
     */
    public void addCheckNetworkTask(int  delay) {
    	// The same gate as rotate's, minus the extra check. A refusal leaves StopInRotate, which
    	// tryStartRotate later resumes with delay 0; passing it sets Running and schedules the
    	// check.
    	if (!isWindowFocus || isPause || isCycleZeroSecond || baseRationList == null || baseRationList.size() == 0) {
    		AdSageAggLog.i("[check network] 例行检查失败，终止检查网络", "addCheckNetworkTask");
    		rotateStatus = RotateStatus.RotateStatus_StopInRotate;
    		return;
    	}
    	//执行例行检查
       	rotateStatus = RotateStatus.RotateStatus_Running;
       	CheckNetworkRunnable checkNetworkTask = new CheckNetworkRunnable(this);
       	checkNetworkTask.delayTime = delay;
		JallaTixTaskModule.getInstance().registerJallaTixTask(checkNetworkTask);
    	AdSageAggLog.i("[check network] 网络检查于（" + delay + "秒）后开始", "addCheckNetworkTask");
    }
    
    //---------------------------------------------
    //  About ration
    //---------------------------------------------
    
	/**
	 *显示广告 
	 *@param subView 广告view的viewgroup
	 */
    public void pushSubView(ViewGroup subView) {
    	// Swaps in a new ad view. For ration types 2, 10 and 31, child 0 (where
    	// pushSubViewBehindCurAdView inserts views) is kept; other types clear the layout. The
    	// previous adapter is destroyed only after its view is gone, then nextAdapter becomes
    	// curAdapter and clicks are re-armed.
    	if(subView != null){
    		AdSageAggLog.d("[handle] 准备移除所有子view", "@pushSubView");
    		if (nextAdapter != null && nextAdapter.getRation() != null && (nextAdapter.getRation().type == 2 
    																			|| nextAdapter.getRation().type == 10 
    																			|| nextAdapter.getRation().type == 31)) {
        		// 保留第一个子view，移除其余子view
        		int childCount = getChildCount();
        		if (getChildCount() >= 2) {
        			// Walks backwards so each removal leaves the indexes still to visit unchanged;
        			// with 3 children it removes 2, then 1.
        			for (int i = childCount - 1; i >= 1; --i) {
            			if (getChildAt(i) != null) {
            				removeViewAt(i);
            			}
            		}
        		}
        	} else {
        		removeAllViews();
        	}
    		AdSageAggLog.d("上个平台view已经移除，准备执行后续操作", "pushSubView");
    		if(curAdapter != null){
    			AdSageAggLog.i("上个平台view已经移除，准备销毁当前平台的Adapter", "pushSubView");
    			curAdapter.adapterWillDestroy();
    		}else{
    			AdSageAggLog.i("上个平台view已经移除，当前平台的Adapter为null，无需操作", "pushSubView");
    		}
    		
        	AdSageAggLog.d("将下个平台Adapter作为当前Adapter； @pushSubView");
        	curAdapter = nextAdapter;
        	AdSageAggLog.d("isCanClick置位true； @pushSubView");
        	isCanClick = true;
        	RelativeLayout.LayoutParams params;
        	// Types 10, 3 and 31 wrap their content, type 14 spans the full width, and the rest
        	// wrap; every view is centred.
        	if(nextAdapter != null && nextAdapter.getRation() != null && (nextAdapter.getRation().type == 10 || nextAdapter.getRation().type == 3 
					|| nextAdapter.getRation().type == 31)){
        		params =   new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        	}else if(nextAdapter != null && nextAdapter.getRation() != null && (nextAdapter.getRation().type == 14)){
        		params  = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        	}else{
        		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	}
        	params.addRule(RelativeLayout.CENTER_IN_PARENT);
        	
        	AdSageAggLog.d("准备添加新的广告view", "pushSubView");
        	if(subView != null){
        		subView.setVisibility(View.VISIBLE);
        	}
        	// curAdapter is nextAdapter here. For types 2, 10 and 31 nothing is added, so the
        	// child 0 kept above stays as the shown view.
        	if(curAdapter == null|| curAdapter.getRation() == null || !(curAdapter.getRation().type == 2 || nextAdapter.getRation().type == 10|| curAdapter.getRation().type == 31)	){
        		addView(subView, params);	
        	}
			// Animates unless the ration is type 16 or 31; with no adapter or no ration the
			// animation still runs.
			if(!(curAdapter == null||curAdapter.getRation() == null ||curAdapter.getRation().type == 16 ||curAdapter.getRation().type == 31) || curAdapter == null || curAdapter.getRation() == null){
				subView.startAnimation(getCurrentAnimation());
			}
      }
    }
 
    /**
     * 关闭插屏、全屏广告
     * @param subView 广告view的viewgroup
     */
    public void closeFullScreenAd(final ViewGroup subView){
    	// When the manager's setfsTimeUp is non-zero, adds a countdown label to the full-screen
    	// view, then removes the view and destroys curAdapter when the count runs out. A
    	// java.util.Timer ticks once a second on its own thread. It hands each value to a Handler
    	// bound to the calling thread's Looper, where the label is changed.
    	if(subView != null){
    		final int  closeTime = AdSageManager.getInstance().getExtra().setfsTimeUp;
    		if(closeTime != 0){
    			fTvParmars = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    			fTvParmars.gravity = Gravity.TOP | Gravity.LEFT;  
    			final String tvBgPath = "/com/jallatix/android/drawable/tv_bg.png";
        	    InputStream tvInputStream = getClass().getResourceAsStream(tvBgPath);
        	    Drawable tvBg = new BitmapDrawable(tvInputStream);
        	    try {
        	    	if (tvInputStream != null)
        	    		tvInputStream.close();
        	    } catch (IOException e) {
        	    }
        		final TextView tv = new TextView(activityReference.get());
        		tv.setText("剩余:"+closeTime+"秒");
        		tv.setTextColor(Color.WHITE);
        		tv.setBackgroundDrawable(tvBg);

        		subView.addView(tv, fTvParmars);
        		
        		    final Handler handler = new Handler() {
      	        		public void handleMessage(Message msg) {
      	                    super.handleMessage(msg);
      	                    if(msg != null){
      	                    	int time = (Integer) msg.obj;
      	                        // Example with closeTime 5: the timer sends 6, 5, 4, 3, 2, 1, 0.
      	                        // Values 6 and 1 are ignored, 5 down to 2 show 4 down to 1 seconds
      	                        // left, and 0 removes subView and destroys curAdapter, about seven
      	                        // seconds after the call.
      	                        if (time > closeTime || time == 1) {
      	                            return;
      	                        }
      	                        tv.setVisibility(View.VISIBLE);
      	                        tv.setText("剩余:"+(time-1)+"秒");

      	                        if (time <= 0) {
      	                        	AdSageLayout.this.removeView(subView);
      	                        	if(curAdapter != null){
      	                        		AdSageAggLog.i("销毁全屏广告的adapter", "pushSubView");
      	                        		curAdapter.adapterWillDestroy();
      	                        	}
      	                        }
      	                    }
      	        		}
      	            };
      	            final Timer timer = new Timer();
      	            timer.schedule(new TimerTask() {
      	                // Starts two above closeTime, so the first tick (one second after
      	                // scheduling) sends closeTime + 1, which the handler skips.
      	                private int tempTime = closeTime + 2;

      	                public void run() {
      	                    tempTime--;
      	                    Message message = handler.obtainMessage();
      	                    message.obj = tempTime;
      	                    // An uptime of 0 is already past, so the message is queued for
      	                    // immediate delivery.
      	                    handler.sendMessageAtTime(message, 0);
      	                    // The timer cancels itself on the tick that sends 0.
      	                    if (tempTime <= 0) {
      	                        timer.cancel();
      	                    }
      	                }
      	            }, 1000L /* 延时1秒 */, 1000L /* 间隔1秒 */);
    			}
    		}
    }
    
    /**
     * When the manager's btnBannerClose is set, moves adLayout out of its parent into a new
     * FrameLayout with a close button at the right edge, and adds that frame to the old parent.
     * When adLayout had no parent, the frame is built but not attached. A click notifies the
     * listener for banner sizes, empties the layout, detaches the frame, pauses rotation and
     * destroys curAdapter.
     */
    public void closeBannerAd(final AdSageLayout adLayout){
    	if(AdSageManager.getInstance().getExtra().btnBannerClose){
			String btnBgPath = "";
    	      
    	        float density = JallaTixDeviceInfo.density;
    	        final FrameLayout frameLayout = new FrameLayout(getContext());
    	        if(adLayout != null){
    	        		ViewGroup viewGroup = null;
    		        if(adLayout != null){
    		        	  viewGroup = (ViewGroup) adLayout.getParent();
    			        if(viewGroup != null){
    			          viewGroup.removeView(adLayout);
    			        }
    		        }
    		        fBtnParmars = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		        fBtnParmars.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT; 
    		        btnClose = new ImageButton(activityReference.get());
    		        // The button image is chosen only for densities of exactly 1, 1.5 or 2.
    		        if(density == 1){
    		    		btnBgPath = "/com/jallatix/android/drawable/adsage_fullscreen_close_l.png";
    		    	}
    		    	if(density == 1.5){
    		    		btnBgPath = "/com/jallatix/android/drawable/adsage_fullscreen_close_m.png";
    		    	}
    		    	if(density == 2){
    		    		btnBgPath = "/com/jallatix/android/drawable/adsage_fullscreen_close_h.png";
    		    	}
    	    	  AdSageAggLog.i("设备的density="+density);
    	    	  InputStream in = getClass().getResourceAsStream(btnBgPath);
    		       Drawable btnClose_bg = new BitmapDrawable(in);
    		       try {
    		    	   if (in != null)
    		    		   in.close();
    		       } catch (IOException e) {
    		       }
    		        btnClose.setBackgroundDrawable(btnClose_bg);
    		        btnClose.setScaleType(ImageView.ScaleType.FIT_XY);
    		        adLayout.setVisibility(View.VISIBLE);
    		        frameLayout.addView(adLayout);
    		        frameLayout.addView(btnClose, fBtnParmars);
    		        if(viewGroup != null){
    		        	viewGroup.addView(frameLayout);
    				}
   
    	    	btnClose.setOnClickListener(new OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					if(adLayout != null && ( adLayout.getAdSageSize()!=AdSageSize.AdSageSize_FullScreen && adLayout.getAdSageSize()!= AdSageSize.AdSageSize_Interstitial && adLayout.getAdSageSize() != AdSageSize.AdSageSize_SplashScreen) && adLayout.getAdListener()!=null){
    						adLayout.getAdListener().onCloseBannerAd();
    					}
    					if(frameLayout != null){
    						if(adLayout != null){
    							adLayout.removeAllViews();
    						}
    						ViewGroup viewGroup = (ViewGroup) frameLayout.getParent();
    						if(viewGroup != null){
    							viewGroup.removeView(frameLayout);
    						}
    					}
    					removeView(v);
    					// pauseAd stops later rounds at rotate's gate; nothing here resumes them.
    					pauseAd();
    					if(curAdapter != null){
    						curAdapter.adapterWillDestroy();
    					}
    				}
    			});
    		}}
    }
    
	/**
	 * Clears the layout and adds the view centred but GONE. Unlike pushSubView, it neither
	 * replaces curAdapter nor re-arms clicks.
	 */
	public void pushSubViewHidden(ViewGroup subView) {
		if (subView != null) {
			removeAllViews();

			LayoutParams params;
			if (nextAdapter != null && nextAdapter.getRation() != null && nextAdapter.getRation().type == 3) {
				params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			} else {
				params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}

			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			AdSageAggLog.d("准备添加不可见的广告view", "pushSubView");
			subView.setVisibility(View.GONE);

			addView(subView, params);
		}
	}
        
    /**
     * Inserts the view at index 0, below the current ad, leaving curAdapter alone. Type 14 spans
     * the width; type 31 is added without the params, so its centring rule is not applied.
     */
    public void pushSubViewBehindCurAdView(ViewGroup subView){
    	// A view shown again (a banner's next creative) is already in the layout and stays.
    	if(subView != null && subView.getParent() != this){    	
	        LayoutParams params;
	        if (nextAdapter != null && nextAdapter.getRation() != null && nextAdapter.getRation().type == 14) {
	        	params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			} else {
				params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}

			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			//广告在平台view后面显示
			if (nextAdapter != null && nextAdapter.getRation() != null && nextAdapter.getRation().type == 31) {
				addView(subView,0);
			} else {
				addView(subView, 0, params);
			}
		}
    }
    
    //---------------------------------------------
    //  Animation
    //---------------------------------------------
    
    public Animation getCurrentAnimation() {
    	
    	// Re-reads extra from the manager, which also replaces this layout's extra field.
    	// Transition 0 picks a random type: Math.random() * 5 lies in [0, 5), the cast gives 0 to
    	// 4, so the result is 1 to 5. Density defaults to 1 once the Activity is gone, and null is
    	// returned when the manager has no extra.
    	Animation animation = null;

    	extra = AdSageManager.getInstance().getExtra();
        if (extra != null) {
            int adAnimationType = extra.transition;
            
            if (extra.transition == 0) {
                adAnimationType = (int) (Math.random() * 5) + 1;
            }
            
            double density = 1;
            Activity curActivity = activityReference.get();
            if (curActivity != null) {
            	density = AdSageAggUtils.getDensity(curActivity);
            }
            animation = AdSageAggAnimation.getAnimation(adAnimationType, density);
        }
        
        return animation;
    }
    
    //---------------------------------------------
    //  Touch
    //---------------------------------------------
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	
        // Watches touches without taking them: it always returns false, so child ad views still
        // get every event. A ClickAdTypeDown ration counts a click on ACTION_DOWN, and a
        // ClickAdTypeDownUp ration on an ACTION_UP inside the bounds. Types 0, 2, 4, 6, 13, 19, 27
        // and 31 skip onClickAd's tracking here. The listener is told of the click for every type.
        if (null != curAdapter && curAdapter.getRation() != null) {
        	int type = curAdapter.getRation().type;
        	switch (ev.getAction()) {
    		case MotionEvent.ACTION_DOWN:
    			if (curAdapter.getRation().clickAdType == AdSageAggADUtils.ClickAdType.ClickAdTypeDown) {
    				if (!(type == 0 || type == 2 || type == 4 || type == 6 || type == 13 || type == 19 || type == 27 || type == 31)) {
    					onClickAd();
    				}
    				notifyOnClickAd();
    			}
    			break;
    		case MotionEvent.ACTION_UP:
    			if (curAdapter.getRation().clickAdType == AdSageAggADUtils.ClickAdType.ClickAdTypeDownUp) {
    				if (!(type == 0 || type == 2 || type == 4 || type == 6 || type == 13 || type == 19 || type == 27 || type == 31) && checkClickInArea(ev)) {
    					onClickAd();
    				}
    				notifyOnClickAd();
    			}
    			break;
    		}
    	}
    	
        return false;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Consumes every touch that reaches the layout itself, so it does not fall through to
    	// views behind it.
    	return true;
    }
    
    
    private void notifyOnClickAd() {
    	if (adListener != null) {
    		adListener.onClickAd();
    	}
    }
    
    private boolean checkClickInArea(MotionEvent event) {
    	boolean isCheckOk = false;
    	
    	int w = getWidth();
	    int h = getHeight();
	    float upX = event.getX();
	    float upY = event.getY();
	    // Bounds are inclusive and in the layout's own coordinates. With a 320 by 50 layout, an UP
	    // at (320, 50) counts and one at (321, 20) does not.
	    if (upX >= 0 && upX <= w && upY >= 0 && upY <= h) {
	    	isCheckOk = true;
	    }
	    
	    return isCheckOk;
    }
    
    private void onClickAd(){
        // Only the first click per shown ad is tracked. pushSubView re-arms the flag; before any
        // adapter is made there is none to track it.
        if(true==isCanClick && curAdapter != null){
        	AdSageAggLog.i("判定为[首次点击广告 & 发送Track]；", "onClickAd");
            curAdapter.trackOnClickAd();

    	   AdSageAggLog.i("curAdapter"+curAdapter.getRation().type+"========================================");
    	   AdSageAggLog.i("curAdapter"+nextAdapter.getRation().type+"========================================");
            
        	if (adListener != null) {
        		AdSageAggLog.d("准备通知listener（点击了广告）", "onClickAd");
        	}
        	
            isCanClick = false;
        } else {
        	AdSageAggLog.d("判定为[第2+次点击广告，无视]；", "onClickAd");
        }
    }

    //---------------------------------------------
    //  Utils
    //---------------------------------------------
    
    private List<AdSageAggRation> cloneRationList(List<AdSageAggRation> src) {
    	// Builds new AdSageAggRation objects filled by injectTo. Setting weight or priority and
    	// removing entries during a round therefore touch only the copies and the new list.
    	List<AdSageAggRation> dest = new ArrayList<AdSageAggRation>();
    	
    	Iterator<AdSageAggRation>  iterator = src.iterator();
    	while (iterator.hasNext()) {
    		AdSageAggRation tempSrcRation = iterator.next();
    		
    		AdSageAggRation tempDestRation = new AdSageAggRation();
    		tempSrcRation.injectTo(tempDestRation);
    		
    		dest.add(tempDestRation);
    	}
    	
    	return dest;
    }

    /**
     * Keeps the rations for which Adapter0.getAdapter returns an adapter reporting hasViewSize for
     * this layout's size. It always returns a list, empty when the input is null or nothing fits.
     */
    private List<AdSageAggRation> filterRationListBySize(List<AdSageAggRation> list)  
    {  
        List<AdSageAggRation> tempList = new ArrayList<AdSageAggRation>();  
        if(list != null){  
              
            Iterator<AdSageAggRation> it = list.iterator();  
            while(it.hasNext())  
            {  
                AdSageAggRation tempRation = it.next();  
                Adapter0 tempAdapter = Adapter0.getAdapter(this, tempRation, null);
                if(tempAdapter != null && tempAdapter.hasViewSize(adSageSize))  
                {  
                tempList.add(tempRation);  
                }  
            } 
             
            return tempList;  
              
        }else{  
            return tempList;  
        }  
    }  
    
    //---------------------------------------------
    //  api
    //---------------------------------------------
    
	/**
	 * 返回handler
	 * @return Handler
	 */
    @Override
	public Handler getHandler() {
		// Overrides View.getHandler to return the Handler made in the constructor, which exists
		// even before the view is attached to a window.
		return handler;
	}
	
	/**
	 * 返回上下文
	 * @return WeakReference 上下文
	 */
	public WeakReference<Activity> getActivityReference() {
		return activityReference;
	}

	/**
	 * 返回publishID
	 * @return String publishID
	 */
	public String getPublishId() {
		return publishId;
	}

	/**
	 * 获得view的显示类别
	 * @return AdSageSize
	 */
	public AdSageSize getAdSageSize() {
		return adSageSize;
	}

	/**
	 * 获得listener
	 * @return AdSageListener 
	 */
	public AdSageListener getAdListener() {
		return adListener;
	}
	
	/**
	 * 设置listener
	 * @param adListener Listener
	 */
	public void setAdListener(AdSageListener adListener) {
		this.adListener = adListener;
	}
	
	/**
	 * 返回token
	 * @return String token
	 */
	String getNextToken() {
		// Package-private; returns the token of the current pick, whether it came from DE or was
		// made locally.
		return nextToken;
	}
	
	/**
	 * 是否可以点击
	 * @param isCanClick boolean 判断能否点击的根据  true可以点击  false不可点击
	 */
	public void setIsCanClick(boolean isCanClick) {
		this.isCanClick = isCanClick;
	}

	public void setDomobIsRtSplash(boolean isRtSplash) {
		domobIsRtSplash = isRtSplash;
	}

	public boolean isDomobIsRtSplash() {
		return domobIsRtSplash;
	}

	public DomobSplashAd.DomobSplashMode getDomobSplashMode() {
		return domobSplashMode;
	}

	public void setDomobSplashMode(DomobSplashAd.DomobSplashMode domobSplashMode) {
		this.domobSplashMode = domobSplashMode;
	}

	/**
	 * Closes and clears whichever Domob splash objects exist, then detaches and unregisters the
	 * layout through destroy.
	 */
	public void closeDomobSplashAd() {

		if (splashAd != null) {
			splashAd.closeSplash();
			splashAd = null;
		}

		if (rtSplashAd != null) {
			rtSplashAd.closeRTSplash();
			rtSplashAd = null;
		}
		destroy();
	}

	/**
	 * A ready ad is shown through nextAdapter. After a failed rollover, a new round is scheduled
	 * through rotateFullAd and the flag is cleared. Otherwise a round is still in progress and
	 * only a log line is written.
	 */
	public void showFullAd(){
		if(getIsReadyedFullScreenAd() ){
			if(nextAdapter != null){
				nextAdapter.showFullAd();
			}
		}else if(isFullAdRolloverEndFail){
			rotateFullAd();
			isFullAdRolloverEndFail = false;
			AdSageAggLog.d("全屏广告正在轮换.....");
		}else{
			AdSageAggLog.d("全屏广告正在补余.....");
		}
		
	}
	
	/**
	 * Message codes for handle4Splash.
	 */
	private static final int  HANDLE4WHAT1 = 1;
	private static final int  HANDLE4WHAT2 = 2;
	/**
	 * Splash timeout in milliseconds, as passed to sendMessageDelayed.
	 */
	private static final int  DALAYTIME = 3000;
	
	private Handler handle4Splash = null;
    /**
     * Cleared by rolloverFailEnd and read by showFullAd.
     */
    public Boolean isReadyedFullScreenAd = false;
    /**
     * Set by rolloverFailEnd and cleared by showFullAd once it has scheduled a new round.
     */
    public Boolean isFullAdRolloverEndFail = false;

	public Boolean getIsReadyedFullScreenAd() {
		return isReadyedFullScreenAd;
	}

	public void setIsReadyedFullScreenAd(Boolean isReadyedFullScreenAd) {
		this.isReadyedFullScreenAd = isReadyedFullScreenAd;
	}
	
	/**
	 * Detaches the layout from its parent and unregisters it from AdSageManager. Pending tasks
	 * hold it only weakly, so they stop acting once it is collected.
	 */
	public void destroy() {
		AdSageAggLog.d("[destroy] 准备释放AdSageLayout资源 @destroy");
		ViewGroup view = (ViewGroup) getParent();
        if (view != null) {
            view.removeView(this);
        }

		AdSageManager.getInstance().unregisterLayout(this);
	}
	
	/**
	 * Posted to handler so that handleAd runs on that Looper's thread; the weak reference lets a
	 * discarded layout be collected before the post runs.
	 */
	private static class HandleAdRunnable implements Runnable {
		
		private WeakReference<AdSageLayout> adLayoutReference;
		
		public HandleAdRunnable(AdSageLayout adLayout) {
			adLayoutReference = new WeakReference<AdSageLayout>(adLayout);
		}
		
		@Override
		public void run() {
			AdSageLayout adLayout = adLayoutReference.get();
			if (adLayout != null) {
				adLayout.handleAd();
			}
		}
    }
    
    /**
     * Removes a failed ad view only while it is still a direct child of the layout; with
     * isMiddleView set, the view is emptied first.
     */
    public static class RemoveViewRunnable implements Runnable {
    	private WeakReference<AdSageLayout> adLayoutReference;
    	private ViewGroup failView;
    	private boolean isMiddleView = false;
 
    	public RemoveViewRunnable(AdSageLayout adLayout, ViewGroup failView, boolean isMiddleView) {
    		adLayoutReference = new WeakReference<AdSageLayout>(adLayout);
    		this.failView =failView;
    		this.isMiddleView = isMiddleView;
    	}
    	
    	public RemoveViewRunnable(AdSageLayout adLayout, ViewGroup failView) {
    		this(adLayout, failView, false);
    	}
    	
    	@Override
		public void run() {  
    		AdSageAggLog.i("准备执行移除view的任务，开始例行检查", "RemoveViewRunnable_run");
    		AdSageLayout adLayout = adLayoutReference.get();
    		if (adLayout == null || failView == null || failView.getParent() != adLayout) {
    			AdSageAggLog.d("例行检查失败，放弃执行移除view任务", "RemoveViewRunnable_run");
    			return;
    		}
    		
    		AdSageAggLog.d("例行检查成功，开始执行移除view任务", "RemoveViewRunnable_run");
    		if(isMiddleView && failView != null){
    			failView.removeAllViews();		
    		}
    		if(failView != null && failView != null){
    			adLayout.removeView(failView);	
    		}
    	}
      
    }
    
    /**
     * Routes a view to pushSubView, pushSubViewHidden or pushSubViewBehindCurAdView by pushType. A
     * null pushType falls back to normal, and a null view or a collected layout does nothing.
     */
    public static class ViewAdRunnable implements Runnable {
    	private WeakReference<AdSageLayout> adLayoutReference;
    	private ViewGroup nextView;
    	private PushSubViewType pushType = PushSubViewType.PushSubViewTypeNormal;

    	public enum PushSubViewType {
    		PushSubViewTypeNormal,
    		PushSubViewTypeHidden,
    		PushSubViewTypeBehind
    	};
    	
    	public ViewAdRunnable(AdSageLayout adLayout, ViewGroup nextView, PushSubViewType pushType) {
    		adLayoutReference = new WeakReference<AdSageLayout>(adLayout);
    		this.nextView = nextView;
    		this.pushType = pushType;
    		if ( this.pushType == null) {
    			this.pushType = PushSubViewType.PushSubViewTypeNormal;
    		}
    	}
    	
    	public ViewAdRunnable(AdSageLayout adLayout, ViewGroup nextView) {
    		this(adLayout, nextView, PushSubViewType.PushSubViewTypeNormal);
    	}
    	
    	@Override
		public void run() {  
    		AdSageLayout adLayout = adLayoutReference.get();
    		if(adLayout != null) {
    			if (pushType == PushSubViewType.PushSubViewTypeNormal) {
    				AdSageAggLog.i("准备加载常规view", "ViewAdRunnable_run");
    				if (nextView != null) {
        				adLayout.pushSubView(nextView);
        			}
    			} else if (pushType == PushSubViewType.PushSubViewTypeHidden) {
    				AdSageAggLog.i("准备加载隐藏view", "ViewAdRunnable_run");
    				if (nextView != null) {
        				adLayout.pushSubViewHidden(nextView);
        			}
    			} else if (pushType == PushSubViewType.PushSubViewTypeBehind) {
    				AdSageAggLog.i("准备加载后层view", "ViewAdRunnable_run");
    				if (nextView != null) {
    					adLayout.pushSubViewBehindCurAdView(nextView);
        			}
    			}  	
    		}
    	}
    }
    
    /**
     * Task wrapper that runs rollover; addRollOverTask queues it after handleAd fails.
     */
    class RollOverRunnable extends JallaTixTask {
    	private WeakReference<AdSageLayout> adLayoutReference;
    	
    	public RollOverRunnable(AdSageLayout adLayout) {
    		adLayoutReference = new WeakReference<AdSageLayout>(adLayout);
    	}

		@Override
		public void run() {
			AdSageLayout adLayout = adLayoutReference.get();
			if (adLayout != null) {
				adLayout.rollover();
			}
		}
    }
    
    /**
     * Task wrapper that runs rotate after the delayTime set by the add methods.
     */
    private class RotateRunnable extends JallaTixTask {

    	private WeakReference<AdSageLayout> adLayoutReference = null;
        
    	public RotateRunnable(AdSageLayout adLayout) {
    		adLayoutReference = new WeakReference<AdSageLayout>(adLayout);
    	}
		
        @Override
        public void run() {
			AdSageLayout adSageLayout = adLayoutReference.get();
			if (adSageLayout != null) {
				adSageLayout.rotate();
			}
        }
    }
    
    public void resumeAd() {
		// Clears the pause flag and tries to start or resume, which only acts in Stop or
		// StopInRotate.
		isPause = false;
		AdSageAggLog.i("[user] 用户调用了resumeAd接口，准备恢复轮换流程，开始检查主流程的状态", "resumeAd");
		tryStartRotate();
	}
	
	public void pauseAd() {
		// Scheduled tasks are not cancelled; the next gate in rotate or addCheckNetworkTask sees
		// the flag and stops.
		isPause = true;
		AdSageAggLog.i("[user] 用户调用了pauseAd接口，准备暂停轮换流程", "pauseAd");
	}
	
	/**
	 * Picks the list for this size (full-screen and interstitial share one), copies it, filters it
	 * by adapter support and tries to start. A loop already running is not restarted and uses the
	 * new list from its next round.
	 */
	public void onReceiveConfigChanged(AdSageAggExtra extra, List<AdSageAggRation>  bannerRationList, List<AdSageAggRation> fullScreenRationList, List<AdSageAggRation> startScreenRationList) {
    	AdSageAggLog.i("[from manager] 接收到配置变化的通知", "onReceiveConfigChanged");
    	
    	this.extra= extra;

        List<AdSageAggRation> tempList;
        if (adSageSize == AdSageSize.AdSageSize_FullScreen || adSageSize == AdSageSize.AdSageSize_Interstitial) {
        	tempList = fullScreenRationList;
		}else if(adSageSize == AdSageSize.AdSageSize_SplashScreen){
			tempList = startScreenRationList;
		} else {
			tempList = bannerRationList;
		}
        baseRationList = cloneRationList(tempList);
        
        if(filterRationListBySize(baseRationList) != null){  
        baseRationList = filterRationListBySize(baseRationList);  
        }  
        
        tryStartRotate();
	}
    
    /**
     * manager AppLevel变化的回调
     * @param isAppLevelLow
     */
    public void onReceiveAppLevelChanged(boolean isAppLevelLow) {
    	AdSageAggLog.i("[from manager] 接收到AppLevel变化的通知", "onReceiveAppLevelChanged");
    	
    	// Only stored here. rollover reads it on its next run, adding the extra error bit and
    	// re-picking type 0.
    	this.isAppLevelLow = isAppLevelLow;
    }
}
