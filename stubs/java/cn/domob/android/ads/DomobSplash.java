// Stand-in of the Domob ad SDK (not served by any registry): a splash shown in the container it
// is given, for a publisher id, and a failure for an empty one.
package cn.domob.android.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

abstract class DomobSplash {
	private final boolean fills;
	private View view = null;
	private ViewGroup container = null;

	DomobSplash(String publisherId) {
		fills = DomobStandIn.fills(publisherId);
	}

	abstract void onPresent();

	abstract void onDismiss();

	abstract void onLoadFailed();

	boolean isReady() {
		return fills;
	}

	void show(Activity activity, ViewGroup container) {
		if (!fills) {
			DomobStandIn.MAIN.post(new Runnable() {
				@Override
				public void run() {
					onLoadFailed();
				}
			});
			return;
		}
		this.container = container;
		view = DomobStandIn.creative(activity, "Domob splash");
		container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		DomobStandIn.MAIN.post(new Runnable() {
			@Override
			public void run() {
				onPresent();
			}
		});
	}

	void close() {
		if (view != null) {
			container.removeView(view);
			view = null;
			onDismiss();
		}
	}
}
