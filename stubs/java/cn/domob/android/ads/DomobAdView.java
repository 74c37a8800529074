// Stand-in of the Domob ad SDK (not served by any registry): a banner that answers its listener
// with an ad for a publisher id and a failure for an empty one.
package cn.domob.android.ads;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class DomobAdView extends FrameLayout {
	private DomobAdEventListener listener = null;

	public DomobAdView(Activity activity, String publisherId, String placementId, String size, boolean autoRefresh) {
		super(activity);
		final boolean fills = DomobStandIn.fills(publisherId);
		if (fills) {
			addView(DomobStandIn.creative(activity, "Domob " + size));
		}
		DomobStandIn.MAIN.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (fills) {
					listener.onDomobAdReturned(DomobAdView.this);
				} else {
					listener.onDomobAdFailed(DomobAdView.this, DomobAdManager.ErrorCode.INVALID_PUBLISHER_ID);
				}
			}
		});
	}

	public void setAdEventListener(DomobAdEventListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
			listener.onDomobAdClicked(this);
		}
		return true;
	}
}
