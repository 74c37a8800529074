/*
 * Gives every app test a server on a pages folder, a paused executor for AsyncTasks, and fresh SDK
 * singletons. startServer clears the three singletons' instance fields through reflection and
 * deletes the picture folder, so no state carries over between tests. Subclasses choose the served
 * folder by overriding pagesFolder. waitFor and the helpers below drive the paused executor and
 * the loopers by hand.
 */
package com.priteza.pic.news;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Toast;

import com.jallatix.android.JallaTixManager;
import com.priteza.pic.news.util.SDCardUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the stand-in server on the sample pages and gives each test fresh SDK singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StandInServer server;
	protected PausedExecutorService background;

	protected File pagesFolder() {
		return new File("stubs/sample");
	}

	@Before
	public void startServer() throws Exception {
		for (String name : new String[] { "com.jallatix.android.JallaTixManager", "com.jallatix.android.JallaTixConfigureModule",
				"com.jallatix.android.agg.view.AdSageManager" }) {
			Field instance = Class.forName(name).getDeclaredField("instance");
			instance.setAccessible(true);
			// The manager owns a handler looper, which is quit before the instance is dropped so
			// that its thread stops looping.
			if (instance.get(null) instanceof JallaTixManager) {
				((JallaTixManager) instance.get(null)).handler.getLooper().quit();
			}
			instance.set(null, null);
		}
		SDCardUtil.deleteFolderFile(com.priteza.pic.news.util.NormalUtil.PIC_PATH, true);
		server = new StandInServer(pagesFolder());
		background = new PausedExecutorService();
		// From here on, AsyncTasks queue on this executor and run only when a test settles it.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Runs AsyncTasks, main-thread messages and the SDK's thread until the condition holds (10 s at most). */
	protected void waitFor(BooleanSupplier condition) {
		// Settles, then checks the condition, then sleeps 10 ms, for at most 10 seconds; checking
		// after settling means work that was already queued counts.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Start.settle(background);
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	protected static List<String> toasts() {
		List<String> texts = new ArrayList<String>();
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// Reads each shown toast's text from its view, trimmed, in the order the toasts were
			// shown.
			texts.add(Start.screenText(toast.getView()).trim());
		}
		return texts;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
