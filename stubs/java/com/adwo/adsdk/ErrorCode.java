// Stand-in of the Adwo ad SDK (not served by any registry): just what the aggregator calls.
package com.adwo.adsdk;

public class ErrorCode {
	/** The code of a request that no ad fills, as for an empty publisher id. */
	public static final int NO_AD = 36;
	private final int code;

	public ErrorCode(int code) {
		this.code = code;
	}

	public int getErrorCode() {
		return code;
	}

	@Override
	public String toString() {
		return String.valueOf(code);
	}
}
