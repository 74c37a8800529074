/*
 * Reads and writes the aggregator's config text as UTF-8, from the app's files, from its assets or
 * from a stream. A read failure becomes null and a write failure becomes a log line. The cached
 * config path is built from the current publish id, so it follows every change to Publish_Id.
 */
package com.jallatix.android.agg.utils;

import android.content.Context;

import com.jallatix.android.JallaTixAppInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AdSageAggIOUtils {
	/** The cached config of the current publish id, in the app's private files. */
	public static String buildLocalConfigFilePath() {
		// With Publish_Id "P" the path is adSageAgg_P.config under getFilesDir().
		return new File(JallaTixAppInfo.appContext.getFilesDir(), "adSageAgg_" + AdSageAggConstants.Publish_Id + ".config").getPath();
	}

	/** The file's text, or null when it can't be read. */
	public static String readStringFromFile(File file) {
		try {
			return readString(new FileInputStream(file));
		} catch (IOException e) {
			return null;
		}
	}

	/** The asset's text, or null when there is no such asset. */
	public static String readStringFromAssets(Context context, String name) {
		try {
			return readString(context.getAssets().open(name));
		} catch (IOException e) {
			return null;
		}
	}

	public static void overwriteStringToFile(File file, String text) {
		try {
			// With append set to false an existing file is truncated, so the old config is
			// replaced whole.
			FileOutputStream out = new FileOutputStream(file, false);
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			AdSageAggLog.w("[io] 写文件失败：" + file, "overwriteStringToFile");
		}
	}

	private static String readString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Copies the stream in 4096-byte chunks until read returns no more bytes.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		// The bytes are gathered first and decoded once, so a multi-byte character split across
		// two chunks still decodes correctly.
		return out.toString("UTF-8");
	}
}
