/*
 * Holds process-wide mutable settings that the aggregator reads each time it builds a request or a
 * file name.
 */
package com.jallatix.android.agg.utils;

public class AdSageAggConstants {
	/** The publish id of the last layout built; it names the config files. */
	public static String Publish_Id = "";
	/** 86 while the Chinese lists are in use, 0 for the English ones; sent to the DE. */
	public static int DEFAULT_COUNTRY = 86;
}
