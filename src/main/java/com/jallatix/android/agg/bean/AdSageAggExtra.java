/*
 * Plain public fields with no defaults beyond Java's own, so a key that is not filled reads as 0
 * or false.
 */
package com.jallatix.android.agg.bean;

/**
 * The "extra" part of a config: the rotation, tracking and look settings that
 * AdSageManager.parseExtraJson fills.
 */
public class AdSageAggExtra {
	public int update_date;
	/** Seconds between two banner rounds; 0 shows one banner only. */
	public int cycleTime;
	public int locationOn;
	public boolean btnBannerClose;
	/** Seconds a full-screen ad counts down before it closes itself; 0 for no countdown. */
	public int setfsTimeUp;
	public boolean isRotateFullAd;
	public int fullAdRotateTime;
	public int countryOn;
	public int trackOn;
	public int clickOn;
	/** The entry animation of a new banner, 1 to 5, or 0 for a random one. */
	public int transition;
	/**
	 * The background color as separate red, green, blue and alpha values; the fg fields do the
	 * same for the foreground.
	 */
	public int bgRed;
	public int bgGreen;
	public int bgBlue;
	public int bgAlpha;
	public int fgRed;
	public int fgGreen;
	public int fgBlue;
	public int fgAlpha;
}
