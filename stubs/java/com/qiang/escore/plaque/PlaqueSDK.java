// Stand-in of the escore (Yjf) ad SDK (not served by any registry): an interstitial shown as a
// dialog once YjfSDK has an app id (what 5 on show, 6 on close), a failure (what 5) without one.
package com.qiang.escore.plaque;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.TextView;

import com.qiang.escore.sdk.YjfSDK;
import com.qiang.escore.sdk.widget.UpdateScordNotifier;

public class PlaqueSDK {
	private final Activity activity;
	private final UpdateScordNotifier notifier;

	private PlaqueSDK(Activity activity, UpdateScordNotifier notifier) {
		this.activity = activity;
		this.notifier = notifier;
	}

	public static PlaqueSDK getInstance(Activity activity, UpdateScordNotifier notifier) {
		return new PlaqueSDK(activity, notifier);
	}

	public void getPlaque(int type) {
		if (TextUtils.isEmpty(YjfSDK.getInstance(activity, notifier).getAppId())) {
			notifier.updateScoreFailed(5, 0, "no app id");
			return;
		}
		TextView creative = new TextView(activity);
		creative.setText("escore");
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(creative);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				notifier.updateScoreSuccess(6, 200, 0, "closed");
			}
		});
		dialog.show();
		notifier.updateScoreSuccess(5, 200, 0, "shown");
	}
}
