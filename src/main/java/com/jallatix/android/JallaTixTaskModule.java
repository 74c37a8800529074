/*
 * Wraps each task in a runnable on JallaTixManager's handler, so tasks share the SDK's one
 * background thread.
 */
package com.jallatix.android;

import android.os.Handler;

/** Runs JallaTixTasks on the SDK's background thread. */
public class JallaTixTaskModule {
	private static JallaTixTaskModule instance = null;

	public static synchronized JallaTixTaskModule getInstance() {
		if (instance == null) {
			instance = new JallaTixTaskModule();
		}
		return instance;
	}

	public void registerJallaTixTask(final JallaTixTask task) {
		final Handler handler = JallaTixManager.getInstance().handler;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				task.run();
				if (task.isRate) {
					// This reposts the same wrapper, so each wait starts when a run ends. For
					// example, periodTime 60 repeats about every 60 s plus the run's own time, and
					// setting isRate to false stops it.
					handler.postDelayed(this, task.periodTime * 1000);
				}
			}
		}, task.delayTime * 1000);
	}
}
