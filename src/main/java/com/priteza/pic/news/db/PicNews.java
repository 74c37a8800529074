/*
 * Holds the authority and news column names shared by NewsProvider's matcher and table and by
 * callers that build its URIs and ContentValues.
 */
package com.priteza.pic.news.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class PicNews {
	/**
	 * 0 is also the is_new column default, so a freshly inserted row counts as new.
	 */
	public static final int STATUS_IS_NEW= 0;
	public static final int STATUS_IS_NOT_NEW = 1;
	
	/**
	 * 0 likewise matches the starred default, so new rows start unstarred.
	 */
	public static final int STATUS_UN_STARRED = 0;
	public static final int STATUS_STARRED = 1;

	public static final String AUTHORITY = "com.priteza.pic.news.PicNewsProvider";

	private PicNews() {
	}
	
	public static final class Columns implements BaseColumns {
		private Columns() {
		}
		
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/PicNews");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cimi.picnews";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.cimi.picnews";
		public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
		
		public static final String TOPIC_ID = "topic_id";
		public static final String ITEM_ID = "item_id";
		public static final String TITLE = "title";
		public static final String CONTENT = "content";
		public static final String PIC_URL = "pic_url";
		public static final String PIC_PATH = "pic_path";
		public static final String IS_NEW = "is_new";
		public static final String STARRED = "starred";
	}
}
