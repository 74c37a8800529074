/*
 * Reads and writes a few app counters and flags in one private SharedPreferences file named by
 * SETTING_PREFS_NAME. Each getter opens the file again and supplies its own default when a key is
 * missing; each setter writes one key with commit().
 */
package com.priteza.pic.news.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Setting {
    
	//参数
    public static final String SETTING_PREFS_NAME = "setting_prefs_name"; // 配置参数名称
    /**
     * Keys inside that file; each getter and setter pair uses exactly one of them.
     */
    public static final String CLEAR_AD_PROMPT_TIME = "clear_ad_prompt_time"; // 去广告提示次数
    public static final String WAPS_POINTS = "waps_points"; // 推广应用积分
    public static final String HAS_CLEARED_AD = "has_cleared_ad"; // 是否已去广告
    public static final String FIRST_IN = "first_in"; // 第一次进入
    
    /**
     * Limits for the ad-removal prompt count and points; this class only stores values and never
     * compares them against these limits.
     */
    public static final int MAX_CLEAR_AD_PROMPT_TIME = 1; // 去广告最大提示次数
    public static final int MIN_CLEAR_AD_POINTS = 30; // 去广告最低积分
    
    /**
     * 获取去广告提示次数
     * @param context 上下文
     * @return 提示次数
     */
    public static int getClearAdPromptTime(final Context context) {
    	SharedPreferences settings = context.getSharedPreferences(SETTING_PREFS_NAME, Context.MODE_PRIVATE);
        // Reads 0 when no prompt count has been stored yet.
        int clearAdPromptTime = settings.getInt(CLEAR_AD_PROMPT_TIME, 0);
		return clearAdPromptTime;
    }
    
    /**
     * 设置去广告提示次数
     * @param context 上下文
     * @param clearAdPromptTime 提示次数
     */
    public static void setClearAdPromptTime(final Context context, final int clearAdPromptTime) {
    	SharedPreferences settings = context.getSharedPreferences(SETTING_PREFS_NAME, Context.MODE_PRIVATE);
        // commit() writes to storage before returning; its boolean result is not checked.
        settings.edit().putInt(CLEAR_AD_PROMPT_TIME, clearAdPromptTime).commit();
    }
    
    /**
     * 获取推广应用积分
     * @param context 上下文
     */
    public static int getWapsPoints(final Context context) {
    	SharedPreferences settings = context.getSharedPreferences(SETTING_PREFS_NAME, Context.MODE_PRIVATE);
        // Reads 0 points when no value has been stored.
        int pointsTotal = settings.getInt(WAPS_POINTS, 0);
		return pointsTotal;
    }
    
    /**
     * 设置推广应用积分
     * @param context 上下文
     * @param points 积分
     */
    public static void setWapsPoints(final Context context, final int points) {
    	SharedPreferences settings = context.getSharedPreferences(SETTING_PREFS_NAME, Context.MODE_PRIVATE);
        // Overwrites the stored total; nothing is added to the old value.
        settings.edit().putInt(WAPS_POINTS, points).commit();
    }
    
    /**
     * 获取是否去广告
     * @param context 上下文
     * @return true代表已去广告
     */
    public static boolean hasClearedAd(final Context context) {
    	SharedPreferences settings = context.getSharedPreferences(SETTING_PREFS_NAME, Context.MODE_PRIVATE);
        // Reads false until setClearedAd stores true.
        boolean hasClearedAd = settings.getBoolean(HAS_CLEARED_AD, false);
		return hasClearedAd;
    }
    
    /**
     * 设置是否去广告
     * @param context 上下文
     * @param clearedAd 是否已去广告
     */
    public static void setClearedAd(final Context context, final boolean clearedAd) {
    	SharedPreferences settings = context.getSharedPreferences(SETTING_PREFS_NAME, Context.MODE_PRIVATE);
        settings.edit().putBoolean(HAS_CLEARED_AD, clearedAd).commit();
    }
    
    /** 
     * 是否第一次进入
     */
    public static boolean firstIn(final Context context) {
    	SharedPreferences settings = context.getSharedPreferences(SETTING_PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key reads as true, so a fresh install counts as a first entry until setFirstIn
        // runs.
        boolean firstIn = settings.getBoolean(Setting.FIRST_IN, true);
		return firstIn;
    }
    
    /** 
     * 标志已进入
     */
    public static void setFirstIn(final Context context) {
    	SharedPreferences settings = context.getSharedPreferences(SETTING_PREFS_NAME, Context.MODE_PRIVATE);
    	// Only ever writes false; nothing here sets the flag back to true.
    	settings.edit().putBoolean(Setting.FIRST_IN, false).commit();
    }
}
