/*
 * Renders each cursor row as a vertical run of views: a title, then text blocks and images cut out
 * of the row's content by #!#url#!# markers. bindView clears the row's LinearLayout and passes the
 * title and content to setData, which builds the pieces and asks getImageView for each picture. An
 * image is decoded from its cached file under NormalUtil.PIC_PATH when that works. Otherwise a
 * placeholder is shown, and setImageView downloads the picture with PageParser.getPic and decodes
 * the same path afterwards.
 */
package com.priteza.pic.news.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priteza.pic.news.R;
import com.priteza.pic.news.db.PageParser;
import com.priteza.pic.news.util.NormalUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PicNewsAdapter extends CursorAdapter {
	private LayoutInflater mInflater;

	private Context mContext;

	public PicNewsAdapter(Context context, Cursor c) {
		super(context, c);
	
		Log.d("cimi", "PicNewsAdapter");

		mContext = context;

		mInflater = LayoutInflater.from(context);
	}

	public void bindView(View view, Context context, Cursor cursor) {
		LinearLayout content = (LinearLayout) view.findViewById(R.id.content);
		// Rows are recycled, so the old views must go before new ones are added; each bind
		// therefore builds fresh views.
		content.removeAllViews();
		String subTopicName = cursor.getString(cursor.getColumnIndex("title"));
		String subTopicContent = cursor.getString(cursor.getColumnIndex("content"));
		setData(subTopicName, subTopicContent, content);
		// Only the final row of the cursor gets the extra data_addr line, after its own pieces.
		if(cursor.getPosition() == cursor.getCount() - 1){
			content.addView(getNameTextView(mContext.getString(R.string.data_addr)));
		}
	}

	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.pic_news_item, parent, false);
	}

	/**
	 * Splits content on #!#url#!# markers. Example: "a#!#x.jpg#!#b" gives pieceList ["a","####","b"]
	 * and picUrlList ["x.jpg"]. Each "####" takes the next picUrlList entry as an image URL, in
	 * order.
	 */
	private void setData(String subTopicName, String subTopicContent, LinearLayout content) {
		final String ptn = "#!#.*?#!#";
		Pattern p = Pattern.compile(ptn);
		Matcher m = p.matcher(subTopicContent);

		ArrayList<String> pieceList = new ArrayList<String>();
		ArrayList<String> picUrlList = new ArrayList<String>();
		ArrayList<Integer> posList = new ArrayList<Integer>();

		// Each match adds two entries, start and end, so posList always has an even size and the
		// loop below walks it in pairs.
		while (m.find()) {
			posList.add(m.start());
			posList.add(m.end());
		}

		int size = posList.size();
		int oldPos = 0;
		for (int i = 0; i < size; i = i + 2) {
			int pos1 = posList.get(i);
			int pos2 = posList.get(i + 1);

			// Text before the first marker is added only when it is not empty, but text between
			// markers is added even when empty, so two adjacent markers put an empty TextView
			// between their images.
			if (i == 0) {
				if (pos1 > 0) {
					pieceList.add(subTopicContent.substring(0, pos1));
				}
			} else {
				pieceList.add(subTopicContent.substring(oldPos, pos1));
			}
			pieceList.add("####");
			// Skips the three-character marker on each side: in "a#!#x.jpg#!#b" the match spans 1
			// to 12, and substring(4, 9) is "x.jpg".
			picUrlList.add(subTopicContent.substring(pos1 + 3, pos2 - 3));

			if (i == size - 2) {
				if (pos2 < subTopicContent.length()) {
					pieceList.add(subTopicContent.substring(pos2));
				}
			}
			oldPos = pos2;
		}
		int pos = 0;

		content.addView(getNameTextView(subTopicName));
		// With no markers there are no pieces, so the whole content is shown as one TextView.
		if (pieceList.size() == 0) {
			content.addView(getTextView(subTopicContent));
		}else{
			for (String piece : pieceList) {
				if (piece.equals("####")) {
					content.addView(getImageView(picUrlList.get(pos++)));
				} else {
					content.addView(getTextView(piece));
				}
			}
		}
	}

	private TextView getNameTextView(String name) {
		TextView tv = new TextView(mContext);
		tv.setText(name);
		tv.setTextColor(Color.rgb(128, 0, 0));
		tv.setTextSize(17);
		tv.setPadding(0, 0, 0, 8);
		return tv;
	}

	private TextView getTextView(String text) {
		TextView tv = new TextView(mContext);
		tv.setText(text);
		tv.setTextColor(Color.rgb(0, 0, 0));
		tv.setTextSize(16);
		tv.setPadding(10, 0, 10, 0);
		tv.setLineSpacing(0, 1.3f);
		return tv;
	}

	private ImageView getImageView(String url) {
		ImageView iv = new ImageView(mContext);

		// onPostExecute decodes this same fileName after getPic returns true, so both steps rely
		// on getFormatPicName giving the same name for the url.
		final String fileName = NormalUtil.PIC_PATH + NormalUtil.getFormatPicName(url);
		File file = new File(fileName);

		boolean canBitmap = false;
		if(file.exists()){
			// decodeFile returns null for a file it cannot decode, and that case is treated like a
			// missing file and leads to a download.
			Bitmap bmp = BitmapFactory.decodeFile(fileName);
			if(bmp != null){
				canBitmap = true;
				iv.setImageBitmap(bmp);
			}
		}

		if(!canBitmap){
			iv.setImageResource(R.drawable.ic_launcher);
			setImageView(iv, fileName, url);
			iv.setFocusable(false);
			iv.setClickable(true);
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {					
					NormalUtil.showToast(mContext, R.string.back);
				}
			});
		}
		return iv;
	}

	private void setImageView(final ImageView iv, final String fileName, final String url) {
		// When offline, the placeholder stays and no task is started; the image is tried again
		// only when the row is bound again.
		if (!NormalUtil.isNetAvailable(mContext)) {
			iv.setImageResource(R.drawable.ic_launcher);
		} else {
			// The task holds this ImageView; if the row is rebound before it ends, the result goes
			// to a view already removed from the layout.
			AsyncTask<Integer, Integer, Boolean> task = new AsyncTask<Integer, Integer, Boolean>() {
				@Override
				protected Boolean doInBackground(Integer... params) {
					PageParser pp = new PageParser();
					return pp.getPic(url);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {
						Bitmap bmp = BitmapFactory.decodeFile(fileName);
						if (bmp != null) {
							iv.setImageBitmap(bmp);
							iv.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Log.d("cimi", "click iv");
									NormalUtil.showToast(mContext, R.string.back);
									File file = new File(fileName);
	                                if(file != null && file.isFile()){
	                                    Intent intent = new Intent();
	                                    intent.setAction(android.content.Intent.ACTION_VIEW);
	                                    intent.setDataAndType(Uri.fromFile(file), "image/*");
	                                    mContext.startActivity(intent);		                                    
	                                }
								}});
						}else{
							iv.setImageResource(R.drawable.ic_launcher);
						}
					}else{
						iv.setImageResource(R.drawable.ic_launcher);
					}
					super.onPostExecute(result);
				}
			};
			task.execute(0);
		}
	}
}
