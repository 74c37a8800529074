/*
 * Queues each message on JallaTixManager's handler, so requests run one at a time in order. Each
 * is sent as a plain GET, and its status and body are written into the message's result before its
 * callback is called on that background thread.
 */
package com.jallatix.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Sends JallaTixMessages on the SDK's background thread. */
public class JallaTixNetModule {
	private static JallaTixNetModule instance = null;

	public static synchronized JallaTixNetModule getInstance() {
		if (instance == null) {
			instance = new JallaTixNetModule();
		}
		return instance;
	}

	public void pushJallaTixMessage(final JallaTixMessage msg) {
		JallaTixManager.getInstance().handler.post(new Runnable() {
			@Override
			public void run() {
				send(msg);
				// The callback always runs after the result is filled, even when the request
				// failed.
				if (msg.callback != null) {
					msg.callback.onJallaTixMessageFinish(msg);
				}
			}
		});
	}

	/** A failed connection gives StatusCode 0 and an empty body. */
	private void send(JallaTixMessage msg) {
		int statusCode = 0;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(msg.getUrl()).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			statusCode = conn.getResponseCode();
			// Responses of 400 and above are read from the error stream, so their body is kept
			// too.
			InputStream in = statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			conn.disconnect();
		} catch (IOException e) {
			JallaTixLog.e(getClass(), "request failed: " + msg.getUrl() + " " + e);
		}
		// These are written outside the try, so a caller always finds both keys. A failure after
		// the status was read keeps that status along with whatever body was read so far.
		msg.result.putInt("StatusCode", statusCode);
		msg.result.putByteArray("ResponseBody", body.toByteArray());
	}
}
