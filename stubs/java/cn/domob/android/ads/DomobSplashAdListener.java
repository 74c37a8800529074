// Stand-in of the Domob ad SDK (not served by any registry): just what the aggregator calls.
package cn.domob.android.ads;

public interface DomobSplashAdListener {
	void onSplashPresent();

	void onSplashDismiss();

	void onSplashLoadFailed();
}
