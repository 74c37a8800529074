// Stand-in of the escore (Yjf) ad SDK (not served by any registry): just what the aggregator calls.
package com.qiang.escore.sdk.widget;

public interface UpdateScordNotifier {
	/** what 5: the ad could not be shown. */
	void updateScoreFailed(int what, int statusCode, String msg);

	/** what 5: the ad is shown; what 6: it was closed. */
	void updateScoreSuccess(int what, int statusCode, int updateScore, String msg);
}
