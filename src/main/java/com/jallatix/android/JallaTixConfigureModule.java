/*
 * A lazily made singleton that loads the properties on the first getInstance, so
 * JallaTixAppInfo.appContext must already be set. A missing file is logged and leaves the settings
 * empty.
 */
package com.jallatix.android;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK's settings, read once from the app's asset jallatix/jallatix.properties: the URL of
 * each named server and numbers such as "calltype".
 */
public class JallaTixConfigureModule {
	private static JallaTixConfigureModule instance = null;
	private final Properties settings = new Properties();

	private JallaTixConfigureModule() {
		try {
			InputStream in = JallaTixAppInfo.appContext.getAssets().open("jallatix/jallatix.properties");
			settings.load(in);
			in.close();
		} catch (IOException e) {
			// With no file, every server URL reads as null and every number as 0.
			JallaTixLog.e(getClass(), "no settings: " + e.getMessage());
		}
	}

	public static synchronized JallaTixConfigureModule getInstance() {
		if (instance == null) {
			instance = new JallaTixConfigureModule();
		}
		return instance;
	}

	/** The setting as a number, 0 when it is not set. */
	public Integer getConfigureData(String name) {
		// A value that is not a whole number, such as "5s", makes Integer.valueOf throw
		// NumberFormatException.
		return Integer.valueOf(settings.getProperty(name, "0"));
	}

	public String getSVRUrl(String name) {
		// Null when the name is not set.
		return settings.getProperty(name);
	}
}
