/*
 * Drives the app as a user does, from the launcher-started topic list through topic detail,
 * paging, picture viewing and cache clearing, against the server's sample pages. Each test starts
 * TopicList with a launcher intent and settles the paused background executor, so that loads
 * finish before anything is checked. Rows are built from the list adapter, and toasts are read in
 * order from the application's shadow. noNetwork and storeTopic prepare the offline and
 * stored-topic cases; they must run before the activity starts, since the list loads on start.
 */
package com.priteza.pic.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priteza.pic.news.db.PicNewsTopic;
import com.priteza.pic.news.util.DateConversionUtil;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The app's jobs, each from TopicList as the launcher opens it, against the sample pages. */
public class PicNewsJobsTest extends AppTestBase {
	/**
	 * The path where the first item's picture is expected to be cached, under the picture folder
	 * that setup empties.
	 */
	private static final String PIC = "/sdcard/PicNews/http__----www.dapenti.com--pic--103-1.png";

	private TopicList startTopicList() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup takes the activity through create, start and resume, so its first load is already
		// queued; settling lets it finish.
		TopicList topicList = Robolectric.buildActivity(TopicList.class, launcher).setup().get();
		Start.settle(background);
		return topicList;
	}

	private static void noNetwork() {
		Context app = RuntimeEnvironment.getApplication();
		// A null active network is what the app treats as offline; it must be set before the
		// activity starts to affect its first load.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static void storeTopic(int id, String name, long date) {
		ContentValues cv = new ContentValues();
		cv.put(PicNewsTopic.Columns.TOPIC_ID, id);
		cv.put(PicNewsTopic.Columns.TOPIC_NAME, name);
		cv.put(PicNewsTopic.Columns.PUBLISH_DATE, date);
		// Goes through the content resolver, so the app's provider stores the row the same way it
		// stores the app's own.
		RuntimeEnvironment.getApplication().getContentResolver().insert(PicNewsTopic.Columns.CONTENT_URI, cv);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static View row(android.app.Activity activity, int position) {
		ListView list = activity.findViewById(R.id.list);
		// Builds a fresh row from the adapter instead of reading the list's children, which need
		// not be laid out yet.
		return list.getAdapter().getView(position, null, list);
	}

	/** Opens the topic of the list's first row as a tap does, and lets its load finish. */
	private AllPicNewsActivity openFirstTopic(TopicList topicList) {
		ListView list = topicList.findViewById(R.id.list);
		// The click only records the intent it starts, so the detail activity is built from that
		// intent by hand.
		list.performItemClick(row(topicList, 0), 0, 0);
		Intent intent = shadowOf(topicList).getNextStartedActivity();
		AllPicNewsActivity detail = Robolectric.buildActivity(AllPicNewsActivity.class, intent).setup().get();
		Start.settle(background);
		return detail;
	}

	@Test
	public void topicListShowsStoredTopicsNewestFirst() {
		noNetwork();
		// Publish dates set the expected order: topic 2 is the newest, and topic 3, the one
		// without a bracketed part, is the oldest.
		storeTopic(1, "【图卦20261201】旧的一期", DateConversionUtil.date2long("2026-12-01 08:00:00"));
		storeTopic(2, "【图卦20261202】新的一期", DateConversionUtil.date2long("2026-12-02 08:00:00"));
		storeTopic(3, "没有括号的一期", DateConversionUtil.date2long("2026-11-30 08:00:00"));
		TopicList topicList = startTopicList();

		View first = row(topicList, 0);
		// A bracketed name is split: the 【】 part goes to topic_name and the rest to one_news_name.
		// The date is shown in the same format it was stored from.
		assertEquals("【图卦20261202】", text(first, R.id.topic_name));
		assertEquals("新的一期", text(first, R.id.one_news_name));
		assertEquals("2026-12-02 08:00:00", text(first, R.id.publish_date));
		assertEquals("【图卦20261201】", text(row(topicList, 1), R.id.topic_name));
		View plain = row(topicList, 2);
		// Without brackets, the topic-name view is hidden and the whole name becomes the news
		// name.
		assertEquals(View.GONE, plain.findViewById(R.id.topic_name).getVisibility());
		assertEquals("没有括号的一期", text(plain, R.id.one_news_name));
		assertEquals(View.GONE, topicList.findViewById(R.id.no_content_notice).getVisibility());
	}

	@Test
	public void withoutNetworkNothingLoadsAndTheEmptyNoticeShows() {
		noNetwork();
		TopicList topicList = startTopicList();
		assertEquals(View.VISIBLE, topicList.findViewById(R.id.no_content_notice).getVisibility());
		assertEquals(0, ((ListView) topicList.findViewById(R.id.list)).getAdapter().getCount());
		assertEquals("网络不可用，请检查网络连接", toasts().get(0));
	}

	@Test
	public void startAndRefreshFetchNewTopics() {
		TopicList topicList = startTopicList();
		// The sample pages give three new topics on the first start, and the toast counts them; a
		// refresh right after finds none new and leaves the count at 3.
		assertEquals(Arrays.asList("有3期新图卦"), toasts());
		ListView list = topicList.findViewById(R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("冬日里的城市灯光", text(row(topicList, 0), R.id.one_news_name));
		assertEquals("2026-12-13 08:00:00", text(row(topicList, 2), R.id.publish_date));
		assertEquals(View.GONE, topicList.findViewById(R.id.no_content_notice).getVisibility());

		topicList.findViewById(R.id.refresh).performClick();
		Start.settle(background);
		assertEquals("没有新的图卦", toasts().get(1));
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void aTappedTopicShowsItsItemsAndPictures() {
		AllPicNewsActivity detail = openFirstTopic(startTopicList());
		assertEquals("图卦20261215", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		assertEquals("载入了3条图卦新闻", toasts().get(1));
		ListView list = detail.findViewById(R.id.list);
		assertEquals(3, list.getAdapter().getCount());

		// The list's children are read directly below, so the clock is moved on and the work
		// settled again, so that the rows exist and the picture has loaded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Start.settle(background);
		LinearLayout first = (LinearLayout) list.getChildAt(0);
		assertEquals("【1】街头的节日装饰", ((TextView) first.getChildAt(0)).getText().toString());
		ImageView picture = (ImageView) first.getChildAt(1);
		assertTrue(((TextView) first.getChildAt(2)).getText().toString().contains("第103期第1条：街头的节日装饰。"));
		// The picture is expected in the cache file and shown 64 pixels wide.
		assertTrue(new File(PIC).isFile());
		assertEquals(64, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

		picture.performClick();
		Intent view = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals(PIC, view.getData().getPath());

		LinearLayout last = (LinearLayout) row(detail, 2);
		String lastText = ((TextView) last.getChildAt(2)).getText().toString();
		// The last item's text is expected to lack the picture-source line, and that item's last
		// child carries the closing notice.
		assertFalse(lastText.contains("图片来源"));
		assertEquals("内容整理自网络，仅供阅读", ((TextView) last.getChildAt(last.getChildCount() - 1)).getText().toString());
	}

	@Test
	public void aCachedPictureShowsWithoutADownload() {
		TopicList topicList = startTopicList();
		openFirstTopic(topicList);
		Start.settle(background);
		// With the server stopped and the field nulled, so that stopServer skips it, the second
		// open can only get the picture from the cache file.
		server.stop();
		server = null;
		AllPicNewsActivity again = openFirstTopic(topicList);
		ImageView picture = (ImageView) ((LinearLayout) row(again, 0)).getChildAt(1);
		assertEquals(64, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aTopicWithoutItemsShowsTheLoadingError() {
		// The intent carries only a click position and a one-topic id list. For topic 999 the test
		// expects the load-failed toast, the app's default title and the empty notice.
		Intent intent = new Intent().putExtra(TopicList.CLICK_POSITION, 0).putExtra(TopicList.TOPIC_ID_LIST, new int[] { 999 });
		AllPicNewsActivity detail = Robolectric.buildActivity(AllPicNewsActivity.class, intent).setup().get();
		Start.settle(background);
		assertEquals("加载失败，请稍后再试", toasts().get(0));
		assertEquals("每日图卦", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.no_content_notice).getVisibility());
	}

	@Test
	public void pagingStopsAtBothEndsAndBackCloses() {
		AllPicNewsActivity detail = openFirstTopic(startTopicList());
		// The control bar starts hidden when the detail opens.
		assertEquals(View.GONE, detail.findViewById(R.id.ctrl_bar).getVisibility());
		detail.findViewById(R.id.forward).performClick();
		// Forward at the first topic only toasts; index 2 follows the new-topics toast and the
		// items-loaded toast.
		assertEquals("已经是第一期了", toasts().get(2));
		// Next moves to the following id in the list passed from TopicList and loads it as the
		// first one was.
		detail.findViewById(R.id.next).performClick();
		Start.settle(background);
		assertEquals("图卦20261214", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		assertEquals("【1】街头的节日装饰", ((TextView) ((LinearLayout) row(detail, 0)).getChildAt(0)).getText().toString());
		assertTrue(((TextView) ((LinearLayout) row(detail, 0)).getChildAt(2)).getText().toString().contains("第102期"));
		detail.findViewById(R.id.next).performClick();
		Start.settle(background);
		// Two nexts reach the third and last topic, so a further next only toasts.
		detail.findViewById(R.id.next).performClick();
		assertEquals("已经是最后一期了", toasts().get(toasts().size() - 1));
		detail.findViewById(R.id.back).performClick();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void pagingWithoutNetworkToATopicNotStoredShowsItEmpty() {
		AllPicNewsActivity detail = openFirstTopic(startTopicList());
		// Offline after the first topic has loaded: next still switches the title, and the adapter
		// is expected to hold an open but empty cursor with the empty notice shown.
		noNetwork();
		detail.findViewById(R.id.next).performClick();
		assertEquals("网络不可用，请检查网络连接", toasts().get(toasts().size() - 1));
		assertEquals("图卦20261214", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		CursorAdapter adapter = (CursorAdapter) ((ListView) detail.findViewById(R.id.list)).getAdapter();
		assertFalse(adapter.getCursor().isClosed());
		assertEquals(0, adapter.getCount());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.no_content_notice).getVisibility());
	}

	/** A provider that has no topic table to give. */
	public static class NoTopicsProvider extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Every query returns null, so the topic list gets no cursor.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void withoutATopicTableTheListStartsEmpty() {
		// Registers this provider under the app's authority in place of the manifest's, so the
		// topic list starts with no table to read.
		Robolectric.buildContentProvider(NoTopicsProvider.class).create(com.priteza.pic.news.db.PicNews.AUTHORITY);
		noNetwork();
		TopicList topicList = startTopicList();
		assertEquals(0, ((ListView) topicList.findViewById(R.id.list)).getAdapter().getCount());
		assertEquals(View.VISIBLE, topicList.findViewById(R.id.no_content_notice).getVisibility());
	}

	@Test
	public void clearCacheAsksThenEmptiesThePictureFolder() throws Exception {
		TopicList topicList = startTopicList();
		new File(PIC).getParentFile().mkdirs();
		// The cached picture is made by hand so that clearing has something to remove.
		new File(PIC).createNewFile();

		topicList.findViewById(R.id.clear_cache).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Cancel closes the dialog and keeps the file.
		dialog.findViewById(R.id.cancel).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(new File(PIC).exists());

		topicList.findViewById(R.id.clear_cache).performClick();
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.ok).performClick();
		// OK removes the whole picture folder, not just the files in it.
		assertFalse(new File(PIC).getParentFile().exists());
		assertEquals("缓存已清除", toasts().get(toasts().size() - 1));
		assertFalse(dialog.isShowing());
	}
}
