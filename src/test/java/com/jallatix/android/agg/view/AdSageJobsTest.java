/*
 * Runs the aggregator end to end under Robolectric. Each test writes a config, builds an
 * AdSageLayout, and checks three things: what the layout shows, what the listener hears, and what
 * the server records as DE requests and tracks. Clock steps through pass drive rotation, retries
 * and config refresh. Comparing the count of DE requests before and after a step shows when a
 * timer fires.
 */
package com.jallatix.android.agg.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.domob.android.ads.DomobAdView;

import com.adwo.adsdk.AdwoAdView;
import com.jallatix.android.JallaTixAdBanner;
import com.jallatix.android.JallaTixManager;
import com.priteza.pic.news.AllPicNewsActivity;
import com.priteza.pic.news.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The aggregator's jobs, each from a layout as an app builds it. */
public class AdSageJobsTest extends AdSageTestBase {
	private List<String> tracks(String event) {
		// Matches tracks by their event= parameter, such as event=imp or event=click.
		return server.tracks.stream().filter(t -> t.contains("event=" + event)).collect(Collectors.toList());
	}

	/** A tap on the middle of the layout, where its ad sits. */
	private static void tap(ViewGroup view) {
		long now = SystemClock.uptimeMillis();
		// Down and up land at the same point, so the touch counts as a press and release inside
		// the ad.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() / 2, view.getHeight() / 2, 0));
	}

	@Test
	public void theDetailScreensBannerShowsTheDePickAndRotates() throws IOException {
		// The sample config is served under its publish id and loaded before the detail activity
		// builds its layout.
		Files.copy(new File("stubs/sample/adservice/adSageAgg_YOUR_PUBLISH_ID.config").toPath(), new File(folder, "adservice/adSageAgg_YOUR_PUBLISH_ID.config").toPath());
		loadConfig("YOUR_PUBLISH_ID");
		Intent intent = new Intent().putExtra("click_position", 0).putExtra("topic_id_list", new int[] { 103 });
		ActivityController<AllPicNewsActivity> built = Robolectric.buildActivity(AllPicNewsActivity.class, intent).setup();
		// The SDK's own looper is idled once, so its queued work runs before the activity gets
		// focus.
		shadowOf(JallaTixManager.getInstance().handler.getLooper()).idle();
		AllPicNewsActivity detail = built.windowFocusChanged(true).get();
		AdSageLayout layout = (AdSageLayout) ((ViewGroup) detail.findViewById(R.id.ad_ll)).getChildAt(0);
		waitFor(() -> layout.getChildCount() == 1 && layout.getChildAt(0) instanceof JallaTixAdBanner);
		assertEquals(13L, server.deRequests.get(0)[0]);
		assertEquals(0L, server.deRequests.get(0)[1]);
		waitFor(() -> tracks("imp").size() == 1);
		assertTrue(tracks("imp").get(0).contains("nt=0") && tracks("imp").get(0).contains("token=de1"));

		// No new DE request comes within 29 s; the 30th second starts the next round.
		pass(29);
		assertEquals(1, server.deRequests.size());
		pass(1);
		waitFor(() -> server.deRequests.size() == 2);
	}

	@Test
	public void aBannerThatAsksForTheNextAdShowsItInPlace() throws IOException {
		config("", "cn_banner_rations", ration(0, 10, 1, "K"));
		AdSageLayout layout = layout(AdSageSize.AdSageSize_Auto);
		waitFor(() -> layout.getChildCount() == 1 && layout.getChildAt(0) instanceof JallaTixAdBanner);
		JallaTixAdBanner banner = (JallaTixAdBanner) layout.getChildAt(0);
		Files.write(new File(folder, "adservice/creative.html").toPath(), "<p>next</p>".getBytes());
		// What the creative's jallatix.requestControl('1') calls.
		banner.sendADRequest();
		// The same banner reloads the rewritten creative; the layout adds no new view for it.
		waitFor(() -> "<p>next</p>".equals(shadowOf(banner.frontWebView).getLastLoadDataWithBaseURL().data));
		pass(1);
		assertEquals(1, layout.getChildCount());
		assertEquals(banner, layout.getChildAt(0));
	}

	@Test
	public void aFailingNetworkGivesWayToTheNext() throws IOException {
		// When the first ration fails, the layout asks the DE a second time, now with 1 in the
		// second field where the first request had 0. It then shows the Domob view, and the
		// listener hears only receive, not the failure.
		config("", "cn_banner_rations", ration(0, 50, 1, "") + "," + ration(2, 50, 2, "D|,|P"));
		AdSageLayout layout = layout(AdSageSize.AdSageSize_Auto);
		waitFor(() -> layout.getChildCount() == 1 && layout.getChildAt(0) instanceof DomobAdView);
		assertEquals(2, server.deRequests.size());
		assertEquals(1L, server.deRequests.get(1)[1]);
		assertEquals(List.of("receive"), listener.heard);
	}

	@Test
	public void whenAllNetworksFailTheListenerHearsAndTheLayoutWaitsForTheNetwork() throws IOException {
		config("", "cn_banner_rations", ration(0, 50, 1, "") + "," + ration(3, 50, 2, ""));
		AdSageLayout layout = layout(AdSageSize.AdSageSize_Auto);
		// Once both rations fail, the listener hears fail and one fail track goes out. The second
		// DE request carries 9 in its first field, and no further request comes within the next 60
		// s.
		waitFor(() -> listener.heard.contains("fail"));
		waitFor(() -> tracks("fail").size() == 1);
		assertEquals(2, server.deRequests.size());
		assertEquals(9L, server.deRequests.get(1)[0]);
		assertEquals(0, layout.getChildCount());
		pass(60);
		assertEquals(2, server.deRequests.size());
	}

	@Test
	public void aFullScreenAdIsReadiedShownOnceAndRotatesAfterItCloses() throws IOException {
		// fsIntervalTime 1 and setfsIntervalTime 5 are added to the config. The steps below show
		// the next full-screen DE request comes only once 5 s have passed after the dialog is
		// dismissed.
		config(", \"fsIntervalTime\": 1, \"setfsIntervalTime\": 5", "cn_fullscreen_rations", ration(2, 10, 1, "D|,|P"));
		AdSageLayout layout = layout(AdSageSize.AdSageSize_FullScreen);
		waitFor(() -> listener.heard.contains("fullReady"));
		layout.showFullAd();
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		// A second showFullAd while the dialog is showing opens no new one.
		layout.showFullAd();
		assertEquals(ad, ShadowDialog.getLatestDialog());
		waitFor(() -> tracks("fsimp").size() == 1);

		ad.dismiss();
		idle();
		pass(4);
		assertEquals(1, server.deRequests.size());
		pass(1);
		waitFor(() -> server.deRequests.size() == 2 && listener.heard.lastIndexOf("fullReady") > 0);
	}

	@Test
	public void aFailedPosterGivesWayAtOnceAndTheFullScreenAdapterIsDestroyed() throws IOException {
		config("", "cn_fullscreen_rations", ration(0, 10, 1, "") + "," + ration(2, 10, 2, "D|,|P"));
		AdSageLayout layout = layout(AdSageSize.AdSageSize_FullScreen);
		waitFor(() -> listener.heard.contains("fullReady"));
		// After the first ration's poster fails, the DE is asked again with 1 in the second field.
		// Destroying the adapter that readied the Domob ad must not throw.
		assertEquals(1L, server.deRequests.get(1)[1]);
		layout.nextAdapter.adapterWillDestroy();
	}

	@Test
	public void aReadyPosterIsDestroyedWithItsAdapter() throws IOException {
		config("", "cn_fullscreen_rations", ration(0, 10, 1, "K"));
		AdSageLayout layout = layout(AdSageSize.AdSageSize_FullScreen);
		waitFor(() -> listener.heard.contains("fullReady"));
		// Destroying the adapter of a ready poster, then idling, must not throw.
		layout.nextAdapter.adapterWillDestroy();
		idle();
	}

	@Test
	public void aSplashShowsInTheLayoutUntilItIsClosed() throws IOException {
		config("", "cn_startscreen_rations", ration(2, 10, 1, "D|,|P"));
		AdSageLayout layout = layout(AdSageSize.AdSageSize_SplashScreen);
		waitFor(() -> layout.getChildCount() == 1);
		assertEquals("Domob splash", ((TextView) layout.getChildAt(0)).getText().toString());
		waitFor(() -> tracks("fsimp").size() == 1);
		// aggtoken is 32 lowercase hex digits, the shape that createToken gives.
		assertTrue(tracks("fsimp").get(0).matches(".*aggtoken=[0-9a-f]{32}.*"));

		// Closing the splash empties the layout, detaches it from its parent and tells the
		// listener only splashDismiss.
		layout.closeDomobSplashAd();
		assertEquals(0, layout.getChildCount());
		assertNull(layout.getParent());
		assertEquals(List.of("splashDismiss"), listener.heard);
	}

	@Test
	public void theFirstClickIsTrackedAndPauseResumeAndCloseControlTheRounds() throws IOException {
		config("", "cn_banner_rations", ration(3, 10, 1, "A"));
		AdSageLayout layout = layout(AdSageSize.AdSageSize_Auto);
		waitFor(() -> layout.getChildCount() == 1 && layout.getChildAt(0) instanceof AdwoAdView);
		pass(1);
		tap(layout);
		tap(layout);
		// Every tap reaches the listener as a click, but only the first is tracked.
		assertEquals(List.of("receive", "click", "click"), listener.heard);
		waitFor(() -> tracks("click").size() == 1);

		// While paused, no DE request goes out in 30 s; resuming brings the next one.
		layout.pauseAd();
		pass(30);
		assertEquals(1, server.deRequests.size());
		layout.resumeAd();
		waitFor(() -> server.deRequests.size() == 2);
	}

	@Test
	public void theCloseButtonRemovesTheBannerAndPauses() throws IOException {
		config(", \"btnBannerClose\": 1", "cn_banner_rations", ration(3, 10, 1, "A"));
		AdSageLayout layout = layout(AdSageSize.AdSageSize_Auto);
		ViewGroup content = (ViewGroup) layout.getParent();
		waitFor(() -> layout.getChildCount() == 1);
		// With btnBannerClose 1, the layout is wrapped in a frame placed in its old parent, and
		// the frame's second child is the close button. Clicking it empties the layout, removes
		// the frame, tells the listener, and stops further rounds.
		layout.closeBannerAd(layout);
		ViewGroup frame = (ViewGroup) layout.getParent();
		assertEquals(content, frame.getParent());
		frame.getChildAt(1).performClick();
		assertEquals(0, layout.getChildCount());
		assertFalse(content.indexOfChild(frame) >= 0);
		assertTrue(listener.heard.contains("closeBanner"));
		pass(30);
		assertEquals(1, server.deRequests.size());
	}

	@Test
	public void tracksGoOutUntilARefreshedConfigTurnsThemOff() throws IOException {
		config(", \"cycle_time\": 0", "cn_banner_rations", ration(3, 10, 1, "A"));
		AdSageLayout layout = layout(AdSageSize.AdSageSize_Auto);
		AdSageManager.getInstance().pushSystemBeginTrack(controller.get(), "P");
		AdSageManager.getInstance().pushSystemEndTrack(controller.get(), "P");
		// Begin, end and imp make three tracks, the count the last assertion expects unchanged.
		waitFor(() -> tracks("begin").size() == 1 && tracks("end").size() == 1 && tracks("imp").size() == 1);

		File served = new File(folder, "adservice/adSageAgg_P.config");
		// The served config gets a higher update_date and track_on "0". The layout refreshes it
		// only at 1800 s and then caches the new text whole in the app's files.
		String refreshed = new String(Files.readAllBytes(served.toPath())).replace("\"update_date\": 1", "\"update_date\": 2, \"track_on\": \"0\"");
		Files.write(served.toPath(), refreshed.getBytes());
		pass(1799);
		assertEquals(1, layout.extra.update_date);
		pass(1);
		waitFor(() -> layout.extra.update_date == 2);
		assertEquals(refreshed, new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "adSageAgg_P.config").toPath())));
		// With tracking now off, this begin track is not sent, so the server still holds three
		// tracks after both idles.
		AdSageManager.getInstance().pushSystemBeginTrack(controller.get(), "P");
		shadowOf(JallaTixManager.getInstance().handler.getLooper()).idle();
		shadowOf(JallaTixManager.getInstance().handler.getLooper()).idle();
		assertEquals(3, server.tracks.size());
	}
}
