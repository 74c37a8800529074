/*
 * Reports start and pause to a single listener, only after the VideoView call has returned and
 * only for calls made through these two methods.
 */
package com.jallatix.android;

import android.content.Context;
import android.widget.VideoView;

/** A VideoView that tells its listener when it starts and pauses. */
public class JallaTixVideoView extends VideoView {
	public interface MediaPlayPauseListener {
		void onMediaPlay();

		void onMediaPause();
	}

	private MediaPlayPauseListener listener = null;

	public JallaTixVideoView(Context context) {
		super(context);
	}

	public void setMediaPlayPauseListener(MediaPlayPauseListener listener) {
		this.listener = listener;
	}

	@Override
	public void start() {
		super.start();
		if (listener != null) {
			listener.onMediaPlay();
		}
	}

	@Override
	public void pause() {
		super.pause();
		if (listener != null) {
			listener.onMediaPause();
		}
	}
}
