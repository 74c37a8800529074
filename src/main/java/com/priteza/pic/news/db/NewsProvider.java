/*
 * Serves two SQLite tables, news items and topics, through content URIs. Each request URI is
 * mapped to one of four codes, and from there to a table and, for the "/#" forms, to a single row
 * by _id. Each query or write opens the database through the shared DatabaseHelper, so the schema
 * is created on first use. Cursors from query are registered on their URI, and insert, delete and
 * update notify that URI so those cursors refresh. Any URI outside the four patterns raises
 * IllegalArgumentException.
 */
package com.priteza.pic.news.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public class NewsProvider extends ContentProvider {
	private static final String TOPIC_TABLE_NAME = "topic";
	private static final String PIC_NEWS_TABLE_NAME = "pic_news";

	private static final String DATABASE_NAME = "PicNews.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Set in onCreate; every other method here relies on onCreate having run first.
	 */
	private static DatabaseHelper mOpenHelper;

	/**
	 * Codes returned by sUriMatcher; PIC_NEWS and PIC_NEWS_TOPIC are the collection codes, the
	 * only ones insert accepts.
	 */
	private static final int PIC_NEWS = 1;
	private static final int PIC_NEWS_ID = 2;
	private static final int PIC_NEWS_TOPIC = 3;
	private static final int PIC_NEWS_TOPIC_ID = 4;

	private static final UriMatcher sUriMatcher;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Raising DATABASE_VERSION makes onUpgrade run on databases already created with the
			// older number.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// These column names must match the strings in PicNews.Columns, since callers build
			// ContentValues and projections from those constants.
			db.execSQL("CREATE TABLE "
					+ PIC_NEWS_TABLE_NAME
					+ " (_id INTEGER PRIMARY KEY,"
					+ "topic_id INTEGER,"
					+ "item_id TEXT,"
					+ "title TEXT,"
					+ "content INTEGER DEFAULT 0,"
					+ "pic_url TEXT,"
					+ "pic_path TEXT,"
					+ "is_new INTEGER DEFAULT 0,"
					+ "starred INTEGER DEFAULT 0" + ");");

			// The UNIQUE constraint on topic_id makes a second insert of the same topic fail, so
			// insert returns null for it instead of storing a duplicate.
			db.execSQL("CREATE TABLE " + TOPIC_TABLE_NAME
					+ " (_id INTEGER PRIMARY KEY,"
					+ "topic_id INTEGER,"
					+ "topic_name TEXT,"
					+ "publish_date TEXT," + "UNIQUE (" + PicNewsTopic.Columns.TOPIC_ID + ")"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading drops both tables and recreates them empty, so every stored topic and news
			// row is lost on a version change.
			db.execSQL("DROP TABLE IF EXISTS " + PIC_NEWS_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + TOPIC_TABLE_NAME);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		String orderBy;
		// A caller's sort order wins; otherwise news rows sort by _id ascending and topics by
		// publish date descending. An unknown URI with no sort order already fails here.
		if (TextUtils.isEmpty(sortOrder)) {
			switch (sUriMatcher.match(uri)) {
			case PIC_NEWS:
			case PIC_NEWS_ID:
				orderBy = PicNews.Columns.DEFAULT_SORT_ORDER;
				break;
			case PIC_NEWS_TOPIC:
			case PIC_NEWS_TOPIC_ID:
				orderBy = PicNewsTopic.Columns.DEFAULT_SORT_ORDER;
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		} else {
			orderBy = sortOrder;
		}
		Cursor c;
		switch (sUriMatcher.match(uri)) {
		case PIC_NEWS:
			c = db.query(PIC_NEWS_TABLE_NAME, projection, selection,
					selectionArgs, null, null, orderBy);
			break;

		// For "PicNews/5" the path segments are "PicNews" and "5", so get(1) is the row id, bound
		// as an argument; the caller's selection is not used on this route.
		case PIC_NEWS_ID:
			c = db.query(
					PIC_NEWS_TABLE_NAME,
					projection,
					PicNews.Columns._ID + " = ?",
					new String[] { uri.getPathSegments().get(1) },
					null, null, sortOrder);
			break;
		case PIC_NEWS_TOPIC:
			c = db.query(TOPIC_TABLE_NAME, projection, selection,
					selectionArgs, null, null, orderBy);
			break;
		case PIC_NEWS_TOPIC_ID:
			c = db.query(
					TOPIC_TABLE_NAME,
					projection,
					PicNewsTopic.Columns._ID + " = ?",
					new String[] { uri.getPathSegments().get(1) },
					null, null, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Registering on the request URI lets the notifyChange calls in the write methods reach
		// this cursor.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		String s;
		switch (sUriMatcher.match(uri)) {
		case PIC_NEWS:
			s = PicNews.Columns.CONTENT_TYPE;
			break;
		case PIC_NEWS_ID:
			s = PicNews.Columns.CONTENT_ITEM_TYPE;
			break;
		case PIC_NEWS_TOPIC:
			s = PicNewsTopic.Columns.CONTENT_TYPE;
			break;
		case PIC_NEWS_TOPIC_ID:
			s = PicNewsTopic.Columns.CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return s;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		int match = sUriMatcher.match(uri);

		// Only collection URIs can be inserted into; an id URI such as "PicNews/3" is rejected.
		if (match != PIC_NEWS && match != PIC_NEWS_TOPIC)
			throw new IllegalArgumentException("Unknown URI " + uri);

		ContentValues values;
		if (initialValues != null) {
			// Copying leaves the caller's ContentValues untouched, and a null argument still
			// yields an empty row that takes the column defaults.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		long rowId = 0;
		switch (match) {
		case PIC_NEWS:
			rowId = db.insert(PIC_NEWS_TABLE_NAME, null, values);
			break;
		case PIC_NEWS_TOPIC:
			rowId = db.insert(TOPIC_TABLE_NAME, null, values);
			break;
		}

		Uri u = null;
		// SQLiteDatabase.insert returns -1 on failure, such as a duplicate topic_id, so only
		// positive ids build a result URI; a failure returns null without notifying.
		if (rowId > 0) {
			switch (match) {
			case PIC_NEWS:
				u = ContentUris.withAppendedId(PicNews.Columns.CONTENT_URI,
						rowId);
				break;
			case PIC_NEWS_TOPIC:
				u = ContentUris.withAppendedId(
						PicNewsTopic.Columns.CONTENT_URI, rowId);
				break;
			}
			// Notifies on the new row's URI, e.g. ".../PicNewsTopic/12" for row 12.
			getContext().getContentResolver().notifyChange(u, null);
		}

		return u;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case PIC_NEWS:
			count = db.delete(PIC_NEWS_TABLE_NAME, where, whereArgs);
			break;
		case PIC_NEWS_ID:
			// The "#" wildcard in the matcher accepts only digits, so the id joined into the
			// clause is numeric; a caller's where is wrapped in parentheses so its OR terms stay
			// inside the AND.
			String newsId = uri.getPathSegments().get(1);
			count = db.delete(
					PIC_NEWS_TABLE_NAME,
					PicNews.Columns._ID + "=" + newsId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;
		case PIC_NEWS_TOPIC:
			count = db.delete(TOPIC_TABLE_NAME, where, whereArgs);
			break;
		case PIC_NEWS_TOPIC_ID:
			String topicId = uri.getPathSegments().get(1);
			count = db.delete(
					TOPIC_TABLE_NAME,
					PicNewsTopic.Columns._ID + "=" + topicId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies even when count is zero.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		int count;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case PIC_NEWS:
			count = db.update(PIC_NEWS_TABLE_NAME, values, where, whereArgs);
			break;
		case PIC_NEWS_ID:
			// Same id-plus-where scheme as delete, e.g. "_id=7 AND (starred=0)" when where is
			// "starred=0".
			String newsId = uri.getPathSegments().get(1);
			count = db.update(
					PIC_NEWS_TABLE_NAME,
					values,
					PicNews.Columns._ID + "=" + newsId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;
		case PIC_NEWS_TOPIC:
			count = db.update(TOPIC_TABLE_NAME, values, where, whereArgs);
			break;
		case PIC_NEWS_TOPIC_ID:
			String topicId = uri.getPathSegments().get(1);
			count = db.update(
					TOPIC_TABLE_NAME,
					values,
					PicNewsTopic.Columns._ID + "=" + topicId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	static {
		// NO_MATCH makes unregistered paths return -1, which every switch sends to its default
		// case and exception.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(PicNews.AUTHORITY, "PicNews", PIC_NEWS);
		sUriMatcher.addURI(PicNews.AUTHORITY, "PicNews/#", PIC_NEWS_ID);
		sUriMatcher.addURI(PicNews.AUTHORITY, "PicNewsTopic", PIC_NEWS_TOPIC);
		sUriMatcher.addURI(PicNews.AUTHORITY, "PicNewsTopic/#",
				PIC_NEWS_TOPIC_ID);
	}
}
