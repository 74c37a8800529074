/*
 * Runs each download on a new thread so onStartCommand returns at once. Files are written into a
 * folder of external storage, and for APKs the package installer opens once the file is complete.
 * downloadingSet allows only one download of the same APK URL at a time. START_NOT_STICKY means
 * the service is not restarted to redo a command.
 */
package com.jallatix.android;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's downloads, each asked for by an "ExtraData" bundle: action 0 downloads the APK at
 * "lpg" as "name" into the Download folder and opens the installer, 5 saves the picture at
 * "lpg" into the Pictures folder, and 6 opens the installer for the APK file at "lpg".
 */
public class JallaTixApkService extends Service {
	/** The URLs of the APKs being downloaded. */
	public static final Set<String> downloadingSet = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or a missing bundle ends the command without doing any work.
		final Bundle data = intent == null ? null : intent.getBundleExtra("ExtraData");
		if (data == null) {
			return START_NOT_STICKY;
		}
		final String url = data.getString("lpg");
		// An unknown or absent action, which reads as -1, does nothing.
		switch (data.getInt("action", -1)) {
		case 0:
			// add returns false when the URL is already downloading, so a second request is
			// ignored.
			if (!downloadingSet.add(url)) {
				break;
			}
			new Thread() {
				@Override
				public void run() {
					File apk = download(url, Environment.DIRECTORY_DOWNLOADS, data.getString("name"));
					// The URL is removed whether or not the download worked, so a failed URL can
					// be asked for again.
					downloadingSet.remove(url);
					if (apk != null) {
						install(apk);
					}
				}
			}.start();
			break;
		case 5:
			new Thread() {
				@Override
				public void run() {
					// The file name is the last path segment; for example, the path /p/a.jpg gives
					// a.jpg.
					download(url, Environment.DIRECTORY_PICTURES, new File(Uri.parse(url).getPath()).getName());
				}
			}.start();
			break;
		case 6:
			// Here "lpg" is a local file path, not a URL.
			install(new File(url));
			break;
		}
		return START_NOT_STICKY;
	}

	/** The file written, or null when the download failed (a partial file is deleted). */
	private File download(String url, String folder, String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		// The result of mkdirs is not checked; a missing folder surfaces as an IOException when
		// the file is opened.
		dir.mkdirs();
		File file = new File(dir, name);
		try {
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			return file;
		} catch (IOException e) {
			JallaTixLog.e(getClass(), "download failed: " + url + " " + e);
			file.delete();
			return null;
		}
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// NEW_TASK is needed to start an activity from a service.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
