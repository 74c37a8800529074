/*
 * Gives the ad tests a config of their own for publish id P. The same config is written where the
 * server serves it and in the app's files folder, where the layout's config cache reads it. Each
 * test also gets a layout built inside a focused activity and a listener that records callbacks by
 * name. pagesFolder makes the served folder that config writes into, so config can run only after
 * setup. layout loads the config before the activity gains focus.
 */
package com.jallatix.android.agg.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.jallatix.android.JallaTixManager;
import com.jallatix.android.agg.utils.AdSageAggConstants;
import com.priteza.pic.news.AppTestBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Serves a config of the test's own, both from the ad service and from the layout's config cache. */
public abstract class AdSageTestBase extends AppTestBase {
	/**
	 * Fields every extra needs. config appends the test's own fields right after them, so a
	 * non-empty extra must begin with a comma, as in ", \"country_on\": \"1\"".
	 */
	protected static final String EXTRA = "\"update_date\": 1, \"cycle_time\": 30, \"location_on\": 0, \"btnBannerClose\": 0, \"setfsTimeUp\": 0, \"transition\": 1, "
			+ "\"background_color_rgb\": {\"red\": 255, \"green\": 255, \"blue\": 255, \"alpha\": 1}, \"text_color_rgb\": {\"red\": 0, \"green\": 0, \"blue\": 0, \"alpha\": 1}";
	protected File folder;
	protected final Recorder listener = new Recorder();
	protected ActivityController<Activity> controller;

	@Override
	protected File pagesFolder() {
		try {
			// A new temporary folder on each call, so one test's config does not carry over to the
			// next; the server serves whatever folder this returns.
			folder = Files.createTempDirectory("adservice").toFile();
			new File(folder, "adservice").mkdirs();
			Files.copy(new File("stubs/sample/adservice/creative.html").toPath(), new File(folder, "adservice/creative.html").toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			// Wrapped because pagesFolder cannot throw a checked exception; a missing sample
			// creative fails the test's setup.
			throw new RuntimeException(e);
		}
		return folder;
	}

	/** A ration of the config: "type, weight, priority, key". */
	protected static String ration(int type, int weight, int priority, String key) {
		// Status is always 1 here, so tests that need an invalid or differently shaped entry write
		// its JSON by hand. For example, ration(3, 1, 2, "k") gives adPlatformID 3, adsRatio 1,
		// adPriority 2 and key k.
		return "{\"adPlatformID\": " + type + ", \"adsRatio\": " + weight + ", \"adPriority\": " + priority + ", \"key\": \"" + key + "\", \"status\": 1}";
	}

	/** Makes the config of publish id P: the extra's fields beyond EXTRA, then the lists by name. */
	protected void config(String extra, String... lists) throws IOException {
		// lists alternates a list name with that list's JSON body, so an odd count throws on
		// lists[i + 1]. For example, config("", "cn_banner_rations", r) gives {"extra": {...},
		// "cn_banner_rations": [r]}.
		StringBuilder json = new StringBuilder("{\"extra\": {" + EXTRA + extra + "}");
		for (int i = 0; i < lists.length; i += 2) {
			json.append(", \"").append(lists[i]).append("\": [").append(lists[i + 1]).append("]");
		}
		byte[] bytes = json.append("}").toString().getBytes("UTF-8");
		// The same bytes go to both places, so the cached and the served config agree whichever
		// one the manager reads first.
		Files.write(new File(folder, "adservice/adSageAgg_P.config").toPath(), bytes);
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "adSageAgg_P.config").toPath(), bytes);
	}

	/** An app's activity with a layout of publish id P in it, focused. */
	protected AdSageLayout layout(AdSageSize size) {
		loadConfig("P");
		controller = Robolectric.buildActivity(Activity.class).setup();
		AdSageLayout layout = new AdSageLayout(controller.get(), "P", size);
		layout.setAdListener(listener);
		// The layout takes its config before the focus comes, as in an app: the two at once, on
		// two threads, could each start a round.
		shadowOf(JallaTixManager.getInstance().handler.getLooper()).idle();
		// The layout is put into the activity's content before the focus change, so it is in the
		// window when the focus arrives.
		FrameLayout content = new FrameLayout(controller.get());
		content.addView(layout);
		controller.get().setContentView(content);
		controller.windowFocusChanged(true);
		return layout;
	}

	/**
	 * Lets the manager load the publish id's config (cached, then served) before a layout is
	 * built, so that the layout gets one config: two arriving around its window focus could
	 * each start a round.
	 */
	protected static void loadConfig(String publishId) {
		AdSageAggConstants.Publish_Id = publishId;
		AdSageManager.getInstance().initAggManager(RuntimeEnvironment.getApplication());
		shadowOf(JallaTixManager.getInstance().handler.getLooper()).idle();
	}

	/** Lets the given time pass for the SDK's timed tasks. */
	protected void pass(int seconds) {
		// Moves the main looper's clock on by the given time, then settles the background work, so
		// tasks started by those timers also finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		com.priteza.pic.news.Start.settle(background);
	}

	/** What the layout's listener heard, in order. */
	protected static class Recorder implements AdSageListener {
		/**
		 * Synchronized, since callbacks may add to it while the test reads it on another thread.
		 */
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

		public void onReceiveAd() { heard.add("receive"); }
		public void onFailedReceiveAd() { heard.add("fail"); }
		public void onClickAd() { heard.add("click"); }
		public void onCloseBannerAd() { heard.add("closeBanner"); }
		public void onFullScreenReadyed() { heard.add("fullReady"); }
		public void onFailedReceiveFullScreenAd() { heard.add("fullFail"); }
		public void onFullScreenNoReadyed() { heard.add("fullNotReady"); }
		public void onPresentScreen() { heard.add("present"); }
		public void onDismissScreen() { heard.add("dismiss"); }
		public int onCloseFullAd() { heard.add("closeFull"); return 0; }
		public boolean isAutoRequestNextRotateFullAd() { return true; }
		public void onSplashLoadFailed() { heard.add("splashFail"); }
		public void onSplshScreenNoReady() { heard.add("splashNotReady"); }
		public void onSplshScreenDismissScreen() { heard.add("splashDismiss"); }
	}
}
