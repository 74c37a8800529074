/*
 * Drives the SDK's own ad views under Robolectric, against pages served from a temporary folder. A
 * banner and a poster each load a creative. The creative's JavaScript agent then opens landings,
 * the dialer, SMS, the browser and downloads, and the landing and video activities are exercised.
 * A shared listener records each callback's name in heard, and tests wait on those entries or
 * count them.
 */
package com.jallatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priteza.pic.news.AppTestBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The SDK core's jobs: its own ads, the JavaScript bridge, landing pages and downloads. */
public class JallaTixJobsTest extends AppTestBase {
	/**
	 * Holds callback names in arrival order; tests check its last entry, count entries or wait for
	 * one to appear.
	 */
	private final List<String> heard = new ArrayList<String>();
	private final IJallaTixAdViewListener listener = new IJallaTixAdViewListener() {
		public void onJallaTixAdViewShow(Object adView) { heard.add("show"); }
		public void onJallaTixAdViewError(Object adView) { heard.add("error"); }
		public void onJallaTixAdViewClick(Object adView) { heard.add("click"); }
		public void onJallaTixAdViewHide(Object adView) { heard.add("hide"); }
		public void onJallaTixAdViewClose(Object adView) { heard.add("close"); }
	};
	private File folder;
	private Activity activity;

	/**
	 * Lays out the served pages: the sample creative under adservice, and under downloads.example
	 * an apk whose content is the three bytes "apk" plus a png copied from the samples. The
	 * download tests fetch these through downloads.example URLs.
	 */
	@Override
	protected File pagesFolder() {
		try {
			folder = Files.createTempDirectory("jallatix").toFile();
			new File(folder, "adservice").mkdirs();
			Files.copy(new File("stubs/sample/adservice/creative.html").toPath(), new File(folder, "adservice/creative.html").toPath());
			new File(folder, "downloads.example").mkdirs();
			Files.write(new File(folder, "downloads.example/app.apk").toPath(), "apk".getBytes());
			Files.copy(new File("stubs/sample/www.dapenti.com/pic/103-1.png").toPath(), new File(folder, "downloads.example/a.png").toPath());
		} catch (IOException e) {
			// Rethrown unchecked because the overridden method declares no exception.
			throw new RuntimeException(e);
		}
		return folder;
	}

	/**
	 * Runs before each test, so every test starts with an initialised manager and a freshly set-up
	 * activity.
	 */
	@Before
	public void initSdk() {
		JallaTixManager.getInstance().initJallaTixManager(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Builds a banner with publisher id K and returns only once the listener has heard show.
	 */
	private JallaTixAdView shownAd() {
		JallaTixAdBanner banner = new JallaTixAdBanner(activity, "K", null, "cd");
		banner.setJallaTixAdViewListener(listener);
		waitFor(() -> heard.contains("show"));
		return banner;
	}

	private JallaTixJavascriptAgent agent(JallaTixAdView ad) {
		// The creative's bridge is the object registered on the front web view under the name
		// jallatix. Tests call its methods the way the page's script would.
		return (JallaTixJavascriptAgent) shadowOf(ad.frontWebView).getJavascriptInterface("jallatix");
	}

	private Intent nextActivity() {
		// Each call removes the next started activity from the application's queue, so successive
		// calls see successive starts.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private Intent nextService() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	@Test
	public void aBannerLoadsItsCreativeWithTheAgentOrFails() {
		JallaTixAdView ad = shownAd();
		// The creative is loaded as data with a base URL rather than by URL, so its text is found
		// through the last loadDataWithBaseURL.
		assertTrue(shadowOf(ad.frontWebView).getLastLoadDataWithBaseURL().data.contains("JallaTix 广告"));
		assertEquals("K", agent(ad).publisherID);

		// Built through the other constructor with an empty publisher id, this banner gets no
		// creative and the listener is expected to hear error.
		JallaTixAdBanner unfilled = new JallaTixAdBanner(activity, 38, "", null, null);
		unfilled.setJallaTixAdViewListener(listener);
		waitFor(() -> heard.contains("error"));
	}

	@Test
	public void aPosterShowsInItsActivityAndClosingItDestroysTheAd() {
		JallaTixAdPoster poster = new JallaTixAdPoster(activity, 5, "K", null, null);
		poster.setJallaTixAdViewListener(listener);
		poster.startRequestAd();
		waitFor(() -> heard.contains("show"));
		// show starts JallaTixAdPosterActivity with the poster's hashCode in the adview extra. The
		// activity built from that intent must put this very poster in its content view.
		poster.show();
		Intent intent = nextActivity();
		assertEquals(poster.hashCode(), intent.getIntExtra("adview", 0));
		ActivityController<JallaTixAdPosterActivity> screen = Robolectric.buildActivity(JallaTixAdPosterActivity.class, intent).setup();
		assertEquals(poster, ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0));
		assertEquals("javascript:showAdView()", shadowOf(poster.frontWebView).getLastLoadedUrl());

		// Destroying the activity also destroys the poster. Its web view is dropped, close is the
		// listener's last callback, and the activity's static map ends up empty.
		screen.pause().stop().destroy();
		assertNull(poster.frontWebView);
		assertEquals("close", heard.get(heard.size() - 1));
		assertTrue(JallaTixAdPosterActivity.sAdViewMap.isEmpty());
	}

	@Test
	public void theCreativesClicksOpenTheirActions() {
		JallaTixJavascriptAgent agent = agent(shownAd());
		// The click URI's query is URL-decoded into its fields. Action 1 opens the landing
		// activity with type ad and the decoded lpg, and stores the ad's details in the
		// jallatix_ad preferences under the pack name.
		agent.clickAd("x://c?action=1&lpg=http%3A%2F%2Fland.example%2F&adid=1&adgroupid=2&token=t&pack=com.example.app");
		Intent landing = nextActivity();
		assertEquals(JallaTixActivity.class.getName(), landing.getComponent().getClassName());
		assertEquals("ad", landing.getStringExtra("type"));
		assertEquals("http://land.example/", landing.getStringExtra("lpg"));
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("jallatix_ad", 0).getString("com.example.app", "").contains("\"adid\":\"1\""));

		// clickVideo with the same action opens a vad landing, while onWebClickAd opens an ad one.
		agent.clickVideo("x://c?action=1&lpg=%2Fsdcard%2Fv.mp4");
		assertEquals("vad", nextActivity().getStringExtra("type"));
		agent.onWebClickAd("x://c?action=1&lpg=http%3A%2F%2Fland.example%2F");
		assertEquals("ad", nextActivity().getStringExtra("type"));

		agent.clickAd("x://c?action=3&lpg=tel%3A%2F%2F123");
		Intent dial = nextActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:123", dial.getDataString());
		PackageInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		// Even with CALL_PHONE granted, clickAd and onWebClickAd both still give ACTION_DIAL.
		app.requestedPermissions = new String[] { android.Manifest.permission.CALL_PHONE };
		app.requestedPermissionsFlags = new int[] { PackageInfo.REQUESTED_PERMISSION_GRANTED };
		agent.clickAd("x://c?action=3&lpg=tel%3A%2F%2F123");
		assertEquals(Intent.ACTION_DIAL, nextActivity().getAction());
		agent.onWebClickAd("x://c?action=3&lpg=tel%3A%2F%2F123");
		assertEquals(Intent.ACTION_DIAL, nextActivity().getAction());

		agent.clickAd("x://c?action=4&lpg=http%3A%2F%2Fland.example%2F");
		assertEquals("com.android.browser", nextActivity().getComponent().getPackageName());

		// Action 5 writes an SMS: the |-separated numbers (%7C) are joined with ; into an smsto
		// URI, and smscontent becomes sms_body.
		agent.clickAd("x://c?action=5&smsnumbers=1%7C2&smscontent=hi");
		Intent sms = nextActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto://1;2", sms.getDataString());
		assertEquals("hi", sms.getStringExtra("sms_body"));
		// Each of the eight clickAd, clickVideo and onWebClickAd calls above reports exactly one
		// click.
		assertEquals(8, heard.stream().filter("click"::equals).count());
	}

	@Test
	public void anApkDownloadAsksWithItsTipAndAnApkOnDiskIsOfferedForInstall() throws IOException {
		Environment.getExternalStorageDirectory().mkdirs();
		JallaTixJavascriptAgent agent = agent(shownAd());
		// Action 2 pointing at an apk first asks, showing the URL-decoded tip as the dialog
		// message.
		agent.clickAd("x://c?action=2&lpg=http%3A%2F%2Fdownloads.example%2Fapp.apk&name=app.apk&tip=%E4%B8%8B%E8%BD%BD%EF%BC%9F");
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下载？", shadowOf(tip).getMessage().toString());
		// Confirming starts JallaTixApkService with an ExtraData bundle holding action 0 and the
		// click's name.
		tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent download = nextService();
		assertEquals(0, download.getBundleExtra("ExtraData").getInt("action"));
		assertEquals("app.apk", download.getBundleExtra("ExtraData").getString("name"));

		// While the URL is in downloadingSet, a second click only shows a toast; the set is
		// cleared afterwards so the later clicks behave normally.
		JallaTixApkService.downloadingSet.add("http://downloads.example/app.apk");
		agent.clickAd("x://c?action=2&lpg=http%3A%2F%2Fdownloads.example%2Fapp.apk");
		assertEquals("程序正在下载中，无需重复下载，请等待...", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		JallaTixApkService.downloadingSet.clear();

		// Running the service with the captured intent downloads the apk. The activity it then
		// starts carries the file's path in its data.
		Robolectric.buildService(JallaTixApkService.class, download).create().startCommand(0, 1);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		File apk = new File(nextActivity().getData().getPath());
		// With the apk now on disk, the same click offers to install instead. Confirming sends
		// action 6, and the service then starts the installer on that file with the apk MIME type.
		agent.clickAd("x://c?action=2&lpg=http%3A%2F%2Fdownloads.example%2Fapp.apk");
		AlertDialog installed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件已经下载，是否安装？", shadowOf(installed).getMessage().toString());
		installed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent install = nextService();
		assertEquals(6, install.getBundleExtra("ExtraData").getInt("action"));
		Robolectric.buildService(JallaTixApkService.class, install).create().startCommand(0, 2);
		Intent installer = nextActivity();
		assertEquals(apk.getPath(), installer.getData().getPath());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals("apk", new String(Files.readAllBytes(apk.toPath())));
	}

	@Test
	public void theCreativeControlsItsAdAndTracks() {
		JallaTixAdView ad = shownAd();
		JallaTixJavascriptAgent agent = agent(ad);
		assertEquals(320, agent.getScreenWidth());
		// deviceinfo runs its argument as a javascript: URL, and setBackgroundColor turns #ff0000
		// into an opaque ColorDrawable. requestControl "0" is expected to leave adViewState at -1.
		agent.deviceinfo("setInfo('x')");
		agent.setBackgroundColor("#ff0000");
		agent.requestControl("0");
		idle();
		assertEquals("javascript:setInfo('x')", shadowOf(ad.frontWebView).getLastLoadedUrl());
		assertEquals(0xffff0000, ((ColorDrawable) ad.getBackground()).getColor());
		assertEquals(-1, ad.adViewState);

		// requestControl "1" loads the next ad, which the listener hears as a second show.
		agent.requestControl("1");
		waitFor(() -> heard.stream().filter("show"::equals).count() == 2);
		// adtrack splits its argument on | and requests each URL, so the server records both t=1
		// and t=2.
		agent.adtrack("http://127.0.0.1:" + com.priteza.pic.news.StandInServer.PORT + "/track?t=1|http://127.0.0.1:" + com.priteza.pic.news.StandInServer.PORT + "/track?t=2");
		waitFor(() -> server.tracks.contains("t=1") && server.tracks.contains("t=2"));

		// closeWindow from the creative destroys the ad, and close is the listener's last
		// callback.
		agent(ad).closeWindow();
		idle();
		assertNull(ad.frontWebView);
		assertEquals("close", heard.get(heard.size() - 1));
	}

	@Test
	public void theLandingPageShowsItsUrlWithItsMenuAndSavesAPicture() {
		// Type ad makes the landing activity show a JallaTixAdPage that loads lpg.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JallaTixActivity.class).putExtra("type", "ad").putExtra("lpg", "http://land.example/");
		ActivityController<JallaTixActivity> controller = Robolectric.buildActivity(JallaTixActivity.class, intent).setup();
		JallaTixActivity landing = controller.get();
		JallaTixAdPage page = (JallaTixAdPage) ((ViewGroup) landing.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://land.example/", shadowOf(page).getLastLoadedUrl());

		// A hit test on an image makes the context menu offer 保存图片 (save picture). Choosing it
		// sends action 5 with that image URL to the service.
		shadowOf(page).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(android.webkit.WebView.HitTestResult.IMAGE_TYPE, "http://land.example/a.png"));
		com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(landing);
		landing.onCreateContextMenu(menu, page, null);
		assertEquals("保存图片", menu.getItem(0).getTitle().toString());
		menu.performIdentifierAction(0, 0);
		Intent save = nextService();
		assertEquals(5, save.getBundleExtra("ExtraData").getInt("action"));
		assertEquals("http://land.example/a.png", save.getBundleExtra("ExtraData").getString("lpg"));

		// The options menu holds back, forward and close, in that order. Close has an icon and
		// finishes the activity.
		org.robolectric.fakes.RoboMenu options = new org.robolectric.fakes.RoboMenu(landing);
		landing.onCreateOptionsMenu(options);
		assertEquals("后退", options.getItem(0).getTitle().toString());
		assertEquals("前进", options.getItem(1).getTitle().toString());
		assertEquals("关闭", options.getItem(2).getTitle().toString());
		assertTrue(options.getItem(2).getIcon() != null);
		assertTrue(shadowOf(landing).clickMenuItem(2));
		assertTrue(landing.isFinishing());

		// Type baidu shows a JallaTixBaiduPage instead.
		Intent baidu = new Intent(intent).putExtra("type", "baidu");
		assertTrue(((ViewGroup) Robolectric.buildActivity(JallaTixActivity.class, baidu).setup().get().findViewById(android.R.id.content)).getChildAt(0) instanceof JallaTixBaiduPage);
	}

	@Test
	public void aVideoCountsDownAsksBeforeLeavingAndTracksItsEvents() {
		Intent intent = new Intent().putExtra("type", "vad").putExtra("lpg", "/sdcard/v.mp4").putExtra("pid", "P").putExtra("adid", "1").putExtra("token", "t");
		ActivityController<JallaTixActivity> controller = Robolectric.buildActivity(JallaTixActivity.class, intent).setup();
		ViewGroup screen = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		JallaTixVideoView video = (JallaTixVideoView) screen.getChildAt(0);
		TextView overlay = (TextView) screen.getChildAt(1);
		// The overlay shows the whole seconds left: (30000 - 12500) / 1000 is 17.5, shown as 17,
		// and a position past the end shows 0 rather than a negative count.
		shadowOf(video).setDuration(30000);
		video.seekTo(12500);
		waitFor(() -> overlay.getText().toString().equals("17 秒"));
		video.seekTo(40000);
		waitFor(() -> overlay.getText().toString().equals("0 秒"));
		video.seekTo(12500);

		// Back during playback asks first, and choosing the negative button leaves. Two type=2009
		// tracks then go out: one with ve=2, ct=12 and wt=30 (the 12500 ms position and 30000 ms
		// duration in whole seconds), and one with ve=1.
		controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		waitFor(() -> server.tracks.stream().anyMatch(t -> t.contains("type=2009") && t.contains("ve=2") && t.contains("ct=12") && t.contains("wt=30")));
		waitFor(() -> server.tracks.stream().anyMatch(t -> t.contains("type=2009") && t.contains("ve=1")));

		// Resume restores the position saved on pause, so the seek to 0 made while paused is
		// undone. The position also survives recreate.
		controller.pause();
		video.seekTo(0);
		controller.resume();
		assertEquals(12500, video.getCurrentPosition());
		controller.recreate();
		screen = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		video = (JallaTixVideoView) screen.getChildAt(0);
		assertEquals(12500, video.getCurrentPosition());
		assertTrue(shadowOf(controller.get()).clickMenuItem(0));
		assertTrue(shadowOf(controller.get()).clickMenuItem(1));

		// Once playback has completed, Back is consumed and finishes the activity without asking.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void theServiceSavesAPicture() throws Exception {
		android.os.Bundle data = new android.os.Bundle();
		data.putInt("action", 5);
		data.putString("lpg", "http://downloads.example/a.png");
		// Action 5 on its own downloads the lpg picture into Pictures under external storage,
		// keeping its file name.
		ServiceController<JallaTixApkService> service = Robolectric.buildService(JallaTixApkService.class, new Intent().putExtra("ExtraData", data));
		service.create().startCommand(0, 1);
		File picture = new File(Environment.getExternalStorageDirectory(), "Pictures/a.png");
		waitFor(picture::isFile);
	}
}
