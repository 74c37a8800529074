/*
 * Shows an ad view full screen in its own activity, without a title bar. The view is found in the
 * static map under the int passed as the "adview" intent extra. Each entry pairs the ad view with
 * the activity currently showing it, and the JavaScript agent reads that activity to own its
 * dialogs. onCreate detaches the view from any old parent, shows it and tells the page to display
 * itself, or finishes if no entry exists. onDestroy clears the activity link, detaches and
 * destroys the view, and drops the entry.
 */
package com.jallatix.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;

public class JallaTixAdPosterActivity extends Activity {
	/**
	 * The JavaScript agent looks entries up with adView.hashCode(), so whatever fills the map must
	 * use that value as the key.
	 */
	static HashMap<Integer, PosterEntity>sAdViewMap = new HashMap<Integer, PosterEntity>(4);
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	// A missing extra reads as 0, which only matches an entry stored under 0.
    	mAdViewHashCode = getIntent().getIntExtra("adview", 0);
    	
    	if (sAdViewMap.containsKey(mAdViewHashCode)) {
        	PosterEntity entity = sAdViewMap.get(mAdViewHashCode);
        	entity.mActivity = this;
        	sAdViewMap.put(mAdViewHashCode, entity);
        	
        	ViewParent viewParent = entity.mAdView.getParent();
        	if (viewParent != null) {
        		ViewGroup viewGroup = (ViewGroup)viewParent;
        		// A view may have only one parent, so setContentView would throw
        		// IllegalStateException if the ad view were still attached elsewhere.
        		viewGroup.removeView(entity.mAdView);
        		viewGroup.removeAllViews();
        	}
            setContentView(entity.mAdView);
            // Runs only after the view is attached, so the page shows itself inside this activity.
            entity.mAdView.frontWebView.loadUrl("javascript:showAdView()");
    	} else {
    		finish();
    	}
    		
        
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	if (sAdViewMap.containsKey(mAdViewHashCode)) {
    		PosterEntity entity = sAdViewMap.get(mAdViewHashCode);
    		if (entity.mAdView != null) {
    			// With mActivity cleared, the agent falls back to its own context for dialogs.
    			entity.mActivity = null;
            	ViewParent viewParent = entity.mAdView.getParent();
            	if (viewParent != null) {
            		ViewGroup viewGroup = (ViewGroup)viewParent;
            		viewGroup.removeView(entity.mAdView);
            		viewGroup.removeAllViews();
            	}
	    		entity.mAdView.destoryAdView();
	
	    		// The entry is removed only when it still holds an ad view.
	    		sAdViewMap.remove(mAdViewHashCode);
    		}
    	}
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
    }
	static final class PosterEntity {
		public Activity mActivity;
		public JallaTixAdView mAdView;
	}
	private int mAdViewHashCode;
}
