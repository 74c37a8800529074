/*
 * Builds the request URL for an aggregator config from three parts: the config server's address,
 * the publish id as pid, and the config type from the message's params as type.
 */
package com.jallatix.android.agg.track;

import android.net.Uri;

import com.jallatix.android.JallaTixConfigureModule;
import com.jallatix.android.JallaTixMessage;
import com.jallatix.android.agg.utils.AdSageAggConstants;

/** Asks the config server for the config of the current publish id, of the type in "AdSage_Key_Config_Type". */
public class AdSageAggConfigMessage extends JallaTixMessage {
	@Override
	public String getUrl() {
		// Publish_Id is read when getUrl runs, not when the message is made.
		return Uri.parse(JallaTixConfigureModule.getInstance().getSVRUrl("juheconfigsvr")).buildUpon()
				.appendQueryParameter("pid", AdSageAggConstants.Publish_Id)
				.appendQueryParameter("type", params.getString("AdSage_Key_Config_Type"))
				.build().toString();
	}
}
