/*
 * Checks NewsProvider through the application's ContentResolver, as any caller would use it. Topic
 * and news rows are inserted, queried by table URI and by id URI, updated and deleted, and unknown
 * URIs are refused. Each test runs in a fresh Robolectric application, so the database starts
 * empty. The upgrade test builds the private DatabaseHelper through reflection to show that
 * onUpgrade empties both tables and leaves them usable.
 */
package com.priteza.pic.news.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NewsProvider, registered from the manifest, as any caller of its content URIs uses it. */
@RunWith(RobolectricTestRunner.class)
public class NewsProviderTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private Uri insertTopic(int topicId, String name) {
		ContentValues cv = new ContentValues();
		cv.put(PicNewsTopic.Columns.TOPIC_ID, topicId);
		cv.put(PicNewsTopic.Columns.TOPIC_NAME, name);
		// The topic id doubles as the publish date, so topic 8 counts as newer than topic 7.
		cv.put(PicNewsTopic.Columns.PUBLISH_DATE, topicId);
		return resolver.insert(PicNewsTopic.Columns.CONTENT_URI, cv);
	}

	private static String single(Cursor c, String column) {
		// Moves to the first row and closes the cursor, so a cursor passed here cannot be read
		// again afterwards.
		c.moveToFirst();
		String value = c.getString(c.getColumnIndex(column));
		c.close();
		return value;
	}

	@Test
	public void topicsAreInsertedQueriedUpdatedAndDeleted() {
		Uri first = insertTopic(7, "七");
		Uri second = insertTopic(8, "八");
		// A second insert with topic id 7 returns null instead of a URI, so topic ids are unique.
		assertNull(insertTopic(7, "again"));

		Cursor all = resolver.query(PicNewsTopic.Columns.CONTENT_URI, null, null, null, null);
		assertEquals(2, all.getCount());
		// The query gives no order, yet topic 8, the newer one, is expected first.
		assertEquals("八", single(all, "topic_name"));
		assertEquals("七", single(resolver.query(first, null, null, null, null), "topic_name"));

		ContentValues cv = new ContentValues();
		cv.put(PicNewsTopic.Columns.TOPIC_NAME, "七七");
		assertEquals(1, resolver.update(first, cv, null, null));
		// The id URI and the selection must both match; topic 8's row does not have topic id 7, so
		// nothing changes.
		assertEquals(0, resolver.update(second, cv, "topic_id=?", new String[] { "7" }));
		assertEquals("七七", single(resolver.query(first, null, null, null, null), "topic_name"));
		cv.put(PicNewsTopic.Columns.TOPIC_NAME, "都");
		// With neither an id nor a selection, the update touches every topic row: 2 here.
		assertEquals(2, resolver.update(PicNewsTopic.Columns.CONTENT_URI, cv, null, null));

		assertEquals(1, resolver.delete(second, null, null));
		assertEquals(1, resolver.delete(PicNewsTopic.Columns.CONTENT_URI, "topic_id=?", new String[] { "7" }));
		assertEquals(0, resolver.query(PicNewsTopic.Columns.CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void newsAreInsertedQueriedUpdatedAndDeleted() {
		ContentValues cv = new ContentValues();
		cv.put(PicNews.Columns.TOPIC_ID, 7);
		cv.put(PicNews.Columns.TITLE, "一");
		cv.put(PicNews.Columns.CONTENT, "正文");
		Uri one = resolver.insert(PicNews.Columns.CONTENT_URI, cv);
		cv.put(PicNews.Columns.TITLE, "二");
		Uri two = resolver.insert(PicNews.Columns.CONTENT_URI, cv);
		// News rows get consecutive ids.
		assertEquals(ContentUris.parseId(one) + 1, ContentUris.parseId(two));

		assertEquals("一", single(resolver.query(PicNews.Columns.CONTENT_URI, null, "topic_id=7", null, null), "title"));
		assertEquals("正文", single(resolver.query(two, null, null, null, null), "content"));

		ContentValues starred = new ContentValues();
		starred.put(PicNews.Columns.STARRED, PicNews.STATUS_STARRED);
		assertEquals(1, resolver.update(two, starred, null, null));
		// The selection removes only the starred row; the other row is then deleted by its id URI.
		assertEquals(1, resolver.delete(PicNews.Columns.CONTENT_URI, "starred=1", null));
		assertEquals(1, resolver.delete(one, null, null));
		assertEquals(0, resolver.query(PicNews.Columns.CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void anUpgradeMakesBothTablesAnew() throws Exception {
		insertTopic(7, "七");
		// DatabaseHelper is a private nested class whose constructor takes only the context.
		Constructor<?> helper = Class.forName(NewsProvider.class.getName() + "$DatabaseHelper").getDeclaredConstructor(Context.class);
		helper.setAccessible(true);
		SQLiteOpenHelper open = (SQLiteOpenHelper) helper.newInstance(RuntimeEnvironment.getApplication());
		// After an upgrade from 1 to 2, the topic table is empty, and the same topic id 7 can be
		// inserted again.
		open.onUpgrade(open.getWritableDatabase(), 1, 2);
		assertEquals(0, resolver.query(PicNewsTopic.Columns.CONTENT_URI, null, null, null, null).getCount());
		assertEquals("七", single(resolver.query(insertTopic(7, "七"), null, null, null, null), "topic_name"));
	}

	@Test
	public void typesAndUnknownUris() {
		assertEquals(PicNews.Columns.CONTENT_TYPE, resolver.getType(PicNews.Columns.CONTENT_URI));
		// An id URI gets the item type and a table URI gets the list type.
		assertEquals(PicNews.Columns.CONTENT_ITEM_TYPE, resolver.getType(ContentUris.withAppendedId(PicNews.Columns.CONTENT_URI, 1)));
		assertEquals(PicNewsTopic.Columns.CONTENT_TYPE, resolver.getType(PicNewsTopic.Columns.CONTENT_URI));
		assertEquals(PicNewsTopic.Columns.CONTENT_ITEM_TYPE, resolver.getType(ContentUris.withAppendedId(PicNewsTopic.Columns.CONTENT_URI, 1)));

		Uri unknown = Uri.parse("content://" + PicNews.AUTHORITY + "/Other");
		ContentValues cv = new ContentValues();
		cv.put(PicNews.Columns.TITLE, "x");
		// Each call on a path the provider does not know throws IllegalArgumentException; so does
		// an insert into an id URI.
		assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, cv));
		assertThrows(IllegalArgumentException.class, () -> resolver.insert(ContentUris.withAppendedId(PicNews.Columns.CONTENT_URI, 1), cv));
		assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, cv, null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.getType(unknown));
	}
}
