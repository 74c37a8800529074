/*
 * Checks the ad aggregator's rules through its public entry points: how the config picks and
 * filters its rations, what the decision service returns, which network a banner rolls over to,
 * and which sizes each adapter accepts on screens of different width and density. Each test writes
 * a config for publish id P with the base class's helpers. It then either reads the manager's
 * parsed lists through bannerRations, or builds a layout and waits on the listener's and server's
 * records. The singletons are cleared before every test, so each config is read anew.
 */
package com.jallatix.android.agg.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.domob.android.ads.DomobAdView;

import com.jallatix.android.JallaTixConfigureModule;
import com.jallatix.android.agg.adapter.Adapter0;
import com.jallatix.android.agg.bean.AdSageAggDeVo;
import com.jallatix.android.agg.bean.AdSageAggRation;
import com.jallatix.android.agg.service.AdSageAggDeService;
import com.jallatix.android.agg.utils.AdSageAggConstants;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules that the aggregator's jobs rest on. */
public class AdSageRulesTest extends AdSageTestBase {
	/**
	 * The id is set before init so that the manager loads the P config that config() wrote. The
	 * list stays null until that load has run, so it is polled through waitFor rather than read at
	 * once.
	 */
	private List<AdSageAggRation> bannerRations() {
		AdSageAggConstants.Publish_Id = "P";
		AdSageManager manager = AdSageManager.getInstance().initAggManager(RuntimeEnvironment.getApplication());
		waitFor(() -> manager.getBannerRationList() != null);
		return manager.getBannerRationList();
	}

	/**
	 * Only the type is set on the ration, so the answer depends on the adapter chosen for that
	 * type and on the layout's screen.
	 */
	private static boolean fits(int type, AdSageLayout layout, AdSageSize size) {
		AdSageAggRation ration = new AdSageAggRation();
		ration.type = type;
		return Adapter0.getAdapter(layout, ration, null).hasViewSize(size);
	}

	@Test
	public void theConfigChoosesItsListByLanguageAndSplitsKeys() throws IOException {
		// country_on 1 makes the manager take the en_ lists for banner, full-screen and
		// start-screen alike, which the first assertions check. The key "pub|,|place" is split on
		// "|,|" into key "pub" and key2 "place". The hand-written entry has no adsRatio and status
		// 0; the test expects its key1 and key2 read as given and its testMode as 1.
		config(", \"country_on\": \"1\"", "cn_banner_rations", ration(3, 1, 1, "cn"),
				"en_banner_rations", ration(2, 1, 2, "pub|,|place") + ", {\"adPlatformID\": 28, \"adPriority\": 1, \"key\": \"k\", \"key1\": \"k1\", \"key2\": \"k2\", \"status\": 0}",
				"cn_fullscreen_rations", ration(3, 1, 1, "cn"), "en_fullscreen_rations", ration(2, 1, 1, "en"),
				"cn_startscreen_rations", ration(3, 1, 1, "cn"), "en_startscreen_rations", ration(2, 1, 1, "en"));
		List<AdSageAggRation> rations = bannerRations();
		assertEquals("en", AdSageManager.getInstance().getFullScreenRationList().get(0).key);
		assertEquals("en", AdSageManager.getInstance().getStartScreenRationList().get(0).key);
		assertEquals(2, rations.size());
		assertEquals(2, rations.get(0).type);
		assertEquals("pub", rations.get(0).key);
		assertEquals("place", rations.get(0).key2);
		assertEquals("k1", rations.get(1).key1);
		assertEquals("k2", rations.get(1).key2);
		assertEquals(1, rations.get(1).testMode);
		// With the en lists chosen, the default country is expected to be 0; the cn case in the
		// next test expects 86.
		assertEquals(0, AdSageAggConstants.DEFAULT_COUNTRY);
	}

	@Test
	public void onlyTheFirstRationOfEachNetworkHeldIsKept() throws IOException {
		// Of the two type-3 entries, the one with priority 1 is kept over the one with priority 3,
		// even though it comes later in the list. The type-5 entry is not kept at all, and the
		// expected order puts the type-0 entry first.
		config("", "cn_banner_rations", ration(5, 1, 0, "other") + "," + ration(3, 1, 3, "late") + "," + ration(0, 1, 2, "own") + "," + ration(3, 1, 1, "early"));
		List<AdSageAggRation> rations = bannerRations();
		assertEquals(2, rations.size());
		assertEquals("own", rations.get(0).key);
		assertEquals("early", rations.get(1).key);
		assertEquals(86, AdSageAggConstants.DEFAULT_COUNTRY);
	}

	@Test
	public void aBadEntryDropsItsWholeList() throws IOException {
		// The second entry has no status field, and the test expects the whole banner list to come
		// back empty, not just the valid type-0 entry alone.
		config("", "cn_banner_rations", ration(0, 1, 1, "own") + ", {\"adPlatformID\": 2, \"key\": \"no status\"}");
		assertTrue(bannerRations().isEmpty());
	}

	@Test
	public void theDePicksAnOfferedNetworkThatHasNotFailed() {
		// The decision service's URL comes from the configure module's settings under juhedesvr.
		String url = JallaTixConfigureModule.getInstance().getSVRUrl("juhedesvr");
		AdSageAggDeVo vo = AdSageAggDeService.getDeResult(RuntimeEnvironment.getApplication(), "P", AdSageSize.AdSageSize_Auto, 13, 1, url);
		assertEquals(4L, vo.getNetworkMask());
		assertEquals("de1", vo.getToken());
		// The server records each decision request; its first two fields are the two numbers
		// passed to getDeResult, here 13 and 1.
		assertEquals(13L, server.deRequests.get(0)[0]);
		assertEquals(1L, server.deRequests.get(0)[1]);
		// A request for the splash size with 4 and 4 gets null, so callers of getDeResult must
		// handle having no decision.
		assertNull(AdSageAggDeService.getDeResult(RuntimeEnvironment.getApplication(), "P", AdSageSize.AdSageSize_SplashScreen, 4, 4, url));
	}

	@Test
	public void withoutTheDeTheWeightPicksAndRolloverGoesByPrioritySkippingFailures() throws Exception {
		// Points juhedesvr at /none on the local server by setting the private settings through
		// reflection, so that no decision is available and the layout falls back to weights and
		// priorities.
		Field settings = JallaTixConfigureModule.class.getDeclaredField("settings");
		settings.setAccessible(true);
		((Properties) settings.get(JallaTixConfigureModule.getInstance())).setProperty("juhedesvr", "http://127.0.0.1:" + com.priteza.pic.news.StandInServer.PORT + "/none");
		// Type 3 holds all the weight (100 against 0 and 0), so it is tried first. The test then
		// expects the banner to end up as the type-2 view, with a single receive heard and nt=2 in
		// the first track.
		config("", "cn_banner_rations", ration(3, 100, 1, "") + "," + ration(0, 0, 3, "") + "," + ration(2, 0, 2, "D|,|P"));
		AdSageLayout layout = layout(AdSageSize.AdSageSize_Auto);
		// Waits for exactly one child in the layout, and for it to be the type-2 network's ad
		// view.
		waitFor(() -> layout.getChildCount() == 1 && layout.getChildAt(0) instanceof DomobAdView);
		assertEquals(List.of("receive"), listener.heard);
		assertTrue(server.tracks.get(0).contains("nt=2"));
	}

	@Test
	public void aLayoutKeepsItsOwnSizeBesideAnother() {
		// Building a second layout with a full-screen size must leave the first one's size as it
		// was, so the size is held per layout.
		AdSageLayout banner = layout(AdSageSize.AdSageSize_Auto);
		new AdSageLayout(controller.get(), "P", AdSageSize.AdSageSize_FullScreen);
		assertEquals(AdSageSize.AdSageSize_Auto, banner.getAdSageSize());
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp-mdpi")
	public void sizesOfANarrowScreen() {
		// On a 320dp-wide mdpi screen, type 0 fits only 320X50 of the three banner sizes, while
		// types 2 and 28 each accept their own sizes, as paired below.
		AdSageLayout layout = layout(AdSageSize.AdSageSize_728X90);
		assertFalse(fits(0, layout, AdSageSize.AdSageSize_728X90));
		assertFalse(fits(0, layout, AdSageSize.AdSageSize_468X60));
		assertTrue(fits(0, layout, AdSageSize.AdSageSize_320X50));
		assertFalse(fits(2, layout, AdSageSize.AdSageSize_480X75));
		assertTrue(fits(2, layout, AdSageSize.AdSageSize_300X250));
		assertTrue(fits(3, layout, AdSageSize.AdSageSize_Auto));
		assertFalse(fits(28, layout, AdSageSize.AdSageSize_320X50));
		assertTrue(fits(28, layout, AdSageSize.AdSageSize_Interstitial));
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-mdpi")
	public void sizesOfAWideScreen() throws IOException {
		// Unlike the other size tests, this one writes a config, so the layout starts a round. The
		// test expects type 3 not to fit this wide screen, a fail to be heard, and no decision
		// request to be sent.
		config("", "cn_banner_rations", ration(3, 1, 1, "A"));
		AdSageLayout layout = layout(AdSageSize.AdSageSize_Auto);
		assertTrue(fits(0, layout, AdSageSize.AdSageSize_728X90));
		assertTrue(fits(0, layout, AdSageSize.AdSageSize_640X100));
		assertTrue(fits(2, layout, AdSageSize.AdSageSize_728X90));
		assertFalse(fits(3, layout, AdSageSize.AdSageSize_Auto));
		waitFor(() -> listener.heard.contains("fail"));
		assertTrue(server.deRequests.isEmpty());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void sizesOfADenseScreen() {
		AdSageLayout layout = layout(AdSageSize.AdSageSize_Auto);
		// At xhdpi the 360dp width is 720 pixels; type 2 is expected to take 640X100 there but not
		// 320X50.
		assertTrue(fits(2, layout, AdSageSize.AdSageSize_640X100));
		assertFalse(fits(2, layout, AdSageSize.AdSageSize_320X50));
		assertTrue(fits(3, layout, AdSageSize.AdSageSize_640X100));
	}
}
