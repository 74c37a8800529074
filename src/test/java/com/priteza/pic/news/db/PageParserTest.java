/*
 * Tests PageParser's topic scan, picture fetch and item parsing against gb2312 HTML files in a
 * fresh temporary folder, and against the app's content provider. pagesFolder creates the folder
 * and keeps it in folder, which page and listPage write into, so it must run before any page is
 * written. storedTopics reads the stored topic ids back, highest first. The picture test answers
 * getPic from its own loopback socket.
 */
package com.priteza.pic.news.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.priteza.pic.news.AppTestBase;
import com.priteza.pic.news.util.NormalUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** PageParser's rules, against pages that each test writes for the stand-in blog. */
public class PageParserTest extends AppTestBase {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set by pagesFolder and null until it runs; page builds every file path from it.
	 */
	private File folder;

	@Override
	protected File pagesFolder() {
		try {
			folder = Files.createTempDirectory("pages").toFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return folder;
	}

	private void page(String name, String html) throws IOException {
		// The name may carry a query, ? and & included, so each file stands for one exact URL,
		// such as more.asp?name=xilei&id=7.
		File file = new File(folder, "www.dapenti.com/blog/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), html.getBytes(Charset.forName("gb2312")));
	}

	/** A list page of the given topic ids, newest first: those above 0 are named as the app keeps them. */
	private void listPage(int... ids) throws IOException {
		StringBuilder sb = new StringBuilder("<ul>\n");
		for (int id : ids) {
			// For 7 this links id=7 under the 【图卦 title; for -8 it links id=8 under a 【随笔 title
			// instead, and 0 also takes that form. Items keep the argument order, so callers give
			// ids newest first.
			sb.append("<li><a href=more.asp?name=xilei&id=").append(Math.abs(id)).append(id > 0 ? ">【图卦" : ">【随笔")
					.append(Math.abs(id)).append("】第").append(Math.abs(id)).append("期</a></li>\n");
		}
		// Only the first list page is written, and its name keeps the trailing &, so only a
		// request with that exact query finds it.
		page("blog.asp?name=xilei&subjectid=70&page=1&", sb.append("</ul>\n").toString());
	}

	private List<Integer> storedTopics() {
		List<Integer> ids = new ArrayList<Integer>();
		Cursor c = context.getContentResolver().query(PicNewsTopic.Columns.CONTENT_URI, null, null, null, "topic_id DESC");
		while (c.moveToNext()) {
			ids.add(c.getInt(c.getColumnIndex("topic_id")));
		}
		c.close();
		return ids;
	}

	@Test
	public void aStoredTopicEndsTheScan() throws IOException {
		// Topic 5 is stored before the scan, so of the list 7, 6, 5, 4 only 7 and 6 are new.
		ContentValues cv = new ContentValues();
		cv.put(PicNewsTopic.Columns.TOPIC_ID, 5);
		cv.put(PicNewsTopic.Columns.TOPIC_NAME, "【图卦5】第5期");
		context.getContentResolver().insert(PicNewsTopic.Columns.CONTENT_URI, cv);
		listPage(7, 6, 5, 4);
		// Only 7 gets a page of its own; 6 has none, yet the asserts below still expect it counted
		// and stored.
		page("more.asp?name=xilei&id=7", "<div>发布于2026-12-07 08:00:00</div>\n");

		assertEquals(2, new PageParser().getNewTopics(context));
		// 4 comes after the stored 5, so the scan never reaches it.
		assertEquals(List.of(7, 6, 5), storedTopics());
		Cursor c = context.getContentResolver().query(PicNewsTopic.Columns.CONTENT_URI, null, "topic_id=7", null, null);
		c.moveToFirst();
		assertEquals("2026-12-07 08:00:00", com.priteza.pic.news.util.DateConversionUtil.long2date(c.getLong(c.getColumnIndex("publish_date"))));
		c.close();
	}

	@Test
	public void atMostFiveTopicsAreTakenAndOthersSkipped() throws IOException {
		// -8 is a 【随笔 item and is skipped without counting; of 7 down to 1 the first five are
		// taken, leaving 2 and 1.
		listPage(-8, 7, 6, 5, 4, 3, 2, 1);
		assertEquals(5, new PageParser().getNewTopics(context));
		assertEquals(List.of(7, 6, 5, 4, 3), storedTopics());
		// A second scan meets the stored 7 first and ends there, so 2 and 1 are not taken later
		// either.
		assertEquals(0, new PageParser().getNewTopics(context));
	}

	@Test
	public void aPictureCutOffIsFetchedWholeNextTime() throws Exception {
		try (ServerSocket picture = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				// Both replies promise 3000 bytes; the first sends only 1000 before closing, the
				// second all 3000, so the asserts below must run in this order.
				for (int sent : new int[] { 1000, 3000 }) {
					try (Socket s = picture.accept()) {
						s.getInputStream().read(new byte[4096]);
						s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 3000\r\nConnection: close\r\n\r\n".getBytes());
						s.getOutputStream().write(new byte[sent]);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			}).start();
			String url = "http://127.0.0.1:" + picture.getLocalPort() + "/a.png";
			assertFalse(new PageParser().getPic(url));
			assertTrue(new PageParser().getPic(url));
			// 3000, not 1000 or 4000, shows that the short file from the first call was replaced
			// rather than kept or added to.
			assertEquals(3000, new File(NormalUtil.PIC_PATH + NormalUtil.getFormatPicName(url)).length());
		}
	}

	@Test
	public void aPageWithoutItemsStoresNothing() throws IOException {
		// The page has paragraphs, but none opens with a bracketed item number like the 【1】 of the
		// next test.
		page("more.asp?name=xilei&id=9", "<P>每天一图卦，让我们更清楚地了解这个世界</P>\n<P>本期暂无内容</P>\n<P>综合编辑</P>\n");
		assertEquals(0, new PageParser().getPicNews(context, 9));
		assertEquals(0, context.getContentResolver().query(PicNews.Columns.CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void aLastItemWithoutTheSourceMarkerFails() throws IOException {
		page("more.asp?name=xilei&id=9", "<P>【1】一</P>\n<P>第一条</P>\n<P>【2】二</P>\n<P>第二条</P>\n<P>综合编辑</P>\n");
		assertThrows(StringIndexOutOfBoundsException.class, () -> new PageParser().getPicNews(context, 9));
		// The first item was stored before the second failed, so one row remains.
		assertEquals(1, context.getContentResolver().query(PicNews.Columns.CONTENT_URI, null, null, null, null).getCount());
	}
}
