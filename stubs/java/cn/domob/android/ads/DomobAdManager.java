// Stand-in of the Domob ad SDK (not served by any registry): just what the aggregator calls.
package cn.domob.android.ads;

public class DomobAdManager {
	public enum ErrorCode {
		/** No publisher id was given. */
		INVALID_PUBLISHER_ID
	}
}
