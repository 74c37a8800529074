/*
 * Maps an ad network's numeric type to its click rule and to a one-bit mask, and maps a mask back
 * to a type.
 */
package com.jallatix.android.agg.utils;

public class AdSageAggADUtils {
	/** When a touch on a shown ad counts as its click: on the press, or on a press and release inside it. */
	public enum ClickAdType {
		ClickAdTypeDown,
		ClickAdTypeDownUp
	}

	/** Every network this build holds reports a click once the finger is lifted. */
	public static ClickAdType networkTypeToClickAdType(int type) {
		return ClickAdType.ClickAdTypeDownUp;
	}

	/** One bit a network: type 0 is 1L, type 3 is 8L. */
	public static long networkTypeToMask(int type) {
		// The shift uses only the low six bits of type, so type 64 gives 1L again, the same as
		// type 0.
		return 1L << type;
	}

	/** The type of the lowest bit set, or -1 for an empty mask. */
	public static int networkMaskToType(long mask) {
		// When a mask has several bits set, the lowest one wins: 12L (types 2 and 3) gives 2.
		return mask == 0 ? -1 : Long.numberOfTrailingZeros(mask);
	}
}
