/*
 * Binds each topic row to a list item, showing an optional 【...】 tag apart from the headline, and
 * the publish date as text from DateConversionUtil.long2date.
 */
package com.priteza.pic.news.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.priteza.pic.news.R;
import com.priteza.pic.news.util.DateConversionUtil;

public class TopicListAdapter extends CursorAdapter {
	private LayoutInflater mInflater;

	public TopicListAdapter(Context context, Cursor c) {
		super(context, c);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView topic_name = (TextView) view.findViewById(R.id.topic_name);
		TextView one_news_name = (TextView) view.findViewById(R.id.one_news_name);
		TextView publish_date = (TextView) view.findViewById(R.id.publish_date);
		
		String topicName = cursor.getString(cursor.getColumnIndex("topic_name"));
		String date = DateConversionUtil.long2date(cursor.getLong(cursor.getColumnIndex("publish_date")));

		
        // Non-greedy, so only the first bracketed tag matches: "【A】b【C】" shows "【A】" and "b【C】".
        // Text before the tag is dropped, so "x【A】y" shows "【A】" and "y".
        java.util.regex.Pattern p = java.util.regex.Pattern.compile("【.*?】");  
        java.util.regex.Matcher m = p.matcher(topicName);  
		if(m.find()){
			topic_name.setVisibility(View.VISIBLE);
			topic_name.setText(topicName.substring(m.start(), m.end()));
			one_news_name.setText(topicName.substring(m.end()));
		}else{
			// Without a tag, the tag view is hidden and the whole name becomes the headline.
			topic_name.setVisibility(View.GONE);
			one_news_name.setText(topicName);
		}
		
		publish_date.setText(date);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.topic_item, parent, false);
	}

}
