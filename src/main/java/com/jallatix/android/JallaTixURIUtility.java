/*
 * String helpers for the SDK's URI calls: one splits a query into a decoded map, the other a
 * '|'-separated list of track URLs.
 */
package com.jallatix.android;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JallaTixURIUtility {
	/**
	 * The decoded query of a URI, or of the whole string when it has no '?':
	 * "x://c?action=1&lpg=http%3A%2F%2Fa" gives {action=1, lpg=http://a}.
	 */
	public static HashMap<String, String> parserURIQuery(String uri) {
		HashMap<String, String> map = new HashMap<String, String>();
		String query = uri.substring(uri.indexOf('?') + 1);
		for (String pair : query.split("&")) {
			int index = pair.indexOf('=');
			// A pair with no '=' or with an empty name, such as "x" or "=1", is skipped, and a
			// repeated name keeps its last value.
			if (index > 0) {
				map.put(Uri.decode(pair.substring(0, index)), Uri.decode(pair.substring(index + 1)));
			}
		}
		return map;
	}

	/** The track URLs of an adtrack call, which are separated by '|'. */
	public static List<String> parserTrackURL(String trackUrl) {
		List<String> list = new ArrayList<String>();
		for (String url : trackUrl.split("\\|")) {
			// Blank pieces are dropped; for example, "a| |b" gives [a, b].
			if (url.trim().length() > 0) {
				list.add(url.trim());
			}
		}
		return list;
	}
}
