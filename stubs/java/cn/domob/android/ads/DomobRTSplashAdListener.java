// Stand-in of the Domob ad SDK (not served by any registry): just what the aggregator calls.
package cn.domob.android.ads;

public interface DomobRTSplashAdListener {
	void onRTSplashPresent();

	void onRTSplashDismiss();

	void onRTSplashLoadFailed();
}
