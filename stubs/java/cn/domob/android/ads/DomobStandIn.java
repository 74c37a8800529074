// Stand-in of the Domob ad SDK (not served by any registry): the parts its ad kinds share.
package cn.domob.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

class DomobStandIn {
	static final Handler MAIN = new Handler(Looper.getMainLooper());

	/** Whether the network would fill a request: it does for any publisher id, not for an empty one. */
	static boolean fills(String publisherId) {
		return !TextUtils.isEmpty(publisherId);
	}

	/** The plain view that stands for a network's creative. */
	static TextView creative(Context context, String text) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(Color.rgb(0, 90, 160));
		view.setGravity(Gravity.CENTER);
		view.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
		return view;
	}
}
