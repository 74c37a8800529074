// The start: the host's part that Android would play. It serves the blog and the ad service from
// a folder (stubs/sample by default) on loopback, opens TopicList under Robolectric as the
// launcher intent opens it, lets its first load finish, prints what the screen shows and writes a
// picture of it to target/topic_list.png. It clicks nothing.
package com.priteza.pic.news;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Main hands Host the page folder through a system property, runs it with JUnit and exits 1 on
 * failure. Host routes AsyncTasks to a paused executor so only settle runs them, between
 * main-looper passes.
 */
public class Start {
	public static void main(String[] args) {
		System.setProperty("picnews.pages", args.length > 0 ? args[0] : "stubs/sample");
		org.junit.runner.Result result = new JUnitCore().run(Host.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Runs the app's AsyncTasks and main-thread messages until nothing is left to do. */
	public static void settle(PausedExecutorService background) {
		// Unlike Android, whose looper and task threads keep running, this gives up silently after
		// 100 rounds if work remains.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (background.runAll() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
		}
	}

	/** The texts of the visible views under a view, one a line. */
	public static String screenText(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(screenText(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Host {
		@Test
		public void start() throws IOException {
			StandInServer server = new StandInServer(new File(System.getProperty("picnews.pages")));
			PausedExecutorService background = new PausedExecutorService();
			ShadowPausedAsyncTask.overrideExecutor(background);
			try {
				Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
				TopicList activity = Robolectric.buildActivity(TopicList.class, launcher).setup().get();
				settle(background);
				View screen = activity.getWindow().getDecorView();
				System.out.println("== TopicList");
				System.out.print(screenText(screen));
				for (Toast toast : shadowOf(activity.getApplication()).getShownToasts()) {
					System.out.println("== toast: " + screenText(toast.getView()).trim());
				}
				Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
				screen.draw(new Canvas(bitmap));
				new File("target").mkdirs();
				FileOutputStream out = new FileOutputStream("target/topic_list.png");
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				System.out.println("== picture: target/topic_list.png");
			} finally {
				server.stop();
			}
		}
	}
}
