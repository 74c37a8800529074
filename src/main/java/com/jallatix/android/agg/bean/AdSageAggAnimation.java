/*
 * Builds one 500 ms entry animation for a new banner from a transition code.
 */
package com.jallatix.android.agg.bean;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/** The entry animations of a new banner. */
public class AdSageAggAnimation {
	/**
	 * 1 fades in, 2 drops in from above, 3 comes in from the left, 4 from the right and 5 grows
	 * from the middle; the slides cover 50 dp.
	 */
	public static Animation getAnimation(int type, double density) {
		// Example: at density 1.5 a slide starts 75 pixels away.
		float distance = (float) (50 * density);
		Animation animation;
		switch (type) {
		case 2:
			animation = new TranslateAnimation(0, 0, -distance, 0);
			break;
		case 3:
			animation = new TranslateAnimation(-distance, 0, 0, 0);
			break;
		case 4:
			animation = new TranslateAnimation(distance, 0, 0, 0);
			break;
		case 5:
			animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			break;
		default:
			// Any code other than 2 to 5, including 0 and 1, fades in.
			animation = new AlphaAnimation(0, 1);
			break;
		}
		animation.setDuration(500);
		return animation;
	}
}
