/*
 * Collects the device facts the SDK sends: the Android ID, the screen density and a hardware
 * address, read once at init, plus the current kind of network, read on each call.
 */
package com.jallatix.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class JallaTixDeviceInfo {
	public static String deviceID;
	/** The hardware address of the first interface that has one, as hex digits. */
	public static String mac;
	public static float density;

	static void init(Context context) {
		deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		density = context.getResources().getDisplayMetrics().density;
		try {
			// Interfaces are tried in the order the system lists them, and the loop stops at the
			// first address it keeps.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] address = ni.getHardwareAddress();
				if (address != null && address.length > 0) {
					StringBuilder sb = new StringBuilder();
					for (byte b : address) {
						// Each byte becomes two lower-case hex digits with no separators; for
						// example, bytes 0x0a and 0xff give "0aff".
						sb.append(String.format("%02x", b));
					}
					mac = sb.toString();
					break;
				}
			}
		} catch (SocketException e) {
			// If listing fails, mac stays null and only the error is logged.
			JallaTixLog.e(JallaTixDeviceInfo.class, e.getMessage());
		}
	}

	/** 0 without a network (or a context), 1 on wifi, 2 on a mobile network, 3 on any other. */
	public static int getNetWorkState(Context context) {
		if (context == null) {
			return 0;
		}
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Example: a connected ethernet network is neither wifi nor mobile, so it gives 3.
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return 1;
		case ConnectivityManager.TYPE_MOBILE:
			return 2;
		default:
			return 3;
		}
	}
}
