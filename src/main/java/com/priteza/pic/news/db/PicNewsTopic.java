/*
 * Defines the topic table's URI, MIME types and column names, under the authority taken from
 * PicNews.
 */
package com.priteza.pic.news.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class PicNewsTopic {
	private PicNewsTopic() {
	}

	public static final class Columns implements BaseColumns {
		private Columns() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ PicNews.AUTHORITY + "/PicNewsTopic");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.cimi.picnews.topic";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.cimi.picnews.topic";
		/**
		 * Puts the highest publish date first; NewsProvider uses it when a topic query gives no
		 * order.
		 */
		public static final String DEFAULT_SORT_ORDER = Columns.PUBLISH_DATE + " DESC";

		public static final String TOPIC_ID = "topic_id";
		public static final String TOPIC_NAME = "topic_name";
		public static final String PUBLISH_DATE = "publish_date";
	}
}
