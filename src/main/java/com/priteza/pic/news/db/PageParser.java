/*
 * Scrapes a remote blog over HTTP and stores what it finds through the content provider.
 * getNewTopics reads the first list page, keeps entries whose titles contain the app name, fetches
 * each one's publish date and inserts topic rows. getPicNews later reads one topic's detail page,
 * splits it into titled items and inserts one news row per item. Pages are read as GB2312 with
 * their lines joined, so patterns can span source lines. getPic downloads one image to local
 * storage; the private readers print network errors and return empty text or a date of 0 instead
 * of throwing.
 */
package com.priteza.pic.news.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.priteza.pic.news.R;
import com.priteza.pic.news.util.DateConversionUtil;
import com.priteza.pic.news.util.NormalUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageParser {
	/**
	 * Appending a topic id gives that topic's detail page, read by getTopicPublishDate and
	 * getPicNewsText.
	 */
	public final static String DETAIL_URL_PREFIX = "http://www.dapenti.com/blog/more.asp?name=xilei&id=";
	/**
	 * Prefix, page number and suffix give a list page; getNewTopics only reads page 1.
	 */
	public final static String PAGE_URL_PREFIX = "http://www.dapenti.com/blog/blog.asp?name=xilei&subjectid=70&page=";
	public final static String PAGE_URL_SUFFIX = "&#comment_block";

	public int getNewTopics(Context context) {
		int count = 0;

		// Stays null when the topic table is empty, which the later check treats as nothing stored
		// yet.
		ArrayList<Integer> listTopic = null;
		Cursor c = context.getContentResolver().query(
				PicNewsTopic.Columns.CONTENT_URI,
				new String[] { PicNewsTopic.Columns.TOPIC_ID }, null, null,
				null);

		if (c != null) {
			if (c.moveToFirst()) {
				listTopic = new ArrayList<Integer>();
				do {
					listTopic.add(c.getInt(0));
				} while (c.moveToNext());
			}
			c.close();
		}

		String orginalHtml = getPageText(PAGE_URL_PREFIX + "1" + PAGE_URL_SUFFIX);
		String temp;
		Pattern p = Pattern.compile("<li>.*?</li>");
		Matcher m = p.matcher(orginalHtml);

		while (m.find()) {
			temp = orginalHtml.substring(m.start(), m.end());
			// Drops the 4-character "<li>" and 5-character "</li>" around the match.
			temp = temp.substring(4, temp.length() - 5);
			int index1 = temp.indexOf("href=more.asp?name=xilei&id=");
			int index2 = temp.indexOf(">");
			// The id starts right after the 28-character href prefix and runs to the first ">";
			// the name runs from there to the last "<". E.g. the prefix followed by
			// "123>Title</a>" gives 123 and "Title".
			int topic_id = Integer.valueOf(temp.substring(index1 + 28, index2));
			String topic_name = temp.substring(index2 + 1,
					temp.lastIndexOf("<"));

			// Entries whose name lacks the app_name string are skipped, not counted.
			if (!topic_name.contains(context.getString(R.string.app_name)))
				continue;
			// Stops at the first topic already stored, so entries after it on the page are not
			// examined.
			if (listTopic != null && listTopic.contains(topic_id))
				break;

			long publish_date = getTopicPublishDate(topic_id);

			ContentValues cv = new ContentValues();
			cv.put(PicNewsTopic.Columns.TOPIC_ID, topic_id);
			cv.put(PicNewsTopic.Columns.TOPIC_NAME, topic_name);
			cv.put(PicNewsTopic.Columns.PUBLISH_DATE, publish_date);
			// A null result means the provider's insert failed, for example on the unique
			// topic_id, and ends the scan.
			if (context.getContentResolver().insert(
					PicNewsTopic.Columns.CONTENT_URI, cv) == null) {
				break;
			}

			count += 1;
			// Breaks once count reaches 5, so at most five topics are added per call.
			if (count > 4) {// limit
				break;
			}
		}
		return count;
	}

	public int getPicNews(Context context, int topic_id) {
		int count = 0;
		String temp = "";
		String orginalHtml = getPicNewsText(topic_id);

		// Each paragraph opening with a 【…】 heading starts an item; the text up to the next
		// heading is that item's body.
		Pattern p = Pattern.compile("<P>【.*?】.*?</P>");
		Matcher m = p.matcher(orginalHtml);
		ArrayList<Integer> index = new ArrayList<Integer>();
		ArrayList<String> pictitle = new ArrayList<String>();

		int i = 0;
		while (m.find()) {
			// Cuts the 3-character "<P>" and 4-character "</P>", then strips tags and &nbsp; to
			// leave the title.
			temp = orginalHtml.substring(m.start() + 3, m.end() - 4);
			temp = temp.replaceAll("<.*?>", "");
			temp = temp.replaceAll("&nbsp;", "");
			pictitle.add(temp);
			// Body bounds are stored as start/end pairs: the first heading gives only its end, and
			// each later one closes the previous body with its start and opens the next with its
			// end. Three headings give [e0, s1, e1, s2, e2, last].
			if (i == 0) {
				index.add(m.end());
			} else {
				index.add(m.start());
				index.add(m.end());
			}
			i++;
		}

		if (index.size() != 0) {
			// The last body ends 4 characters past where the all_edit string starts.
			index.add(orginalHtml.indexOf(context.getString(R.string.all_edit))
					+ 4);
		}

		// n headings give 2n bounds, so this holds whenever any heading was found; with none both
		// sides are 0 and nothing is inserted.
		if (pictitle.size() * 2 == index.size()) {
			for (int j = 0; j < index.size(); j += 2) {
				temp = orginalHtml.substring(index.get(j),
						index.get(j + 1));

				Pattern p1 = Pattern.compile("<IMG.*?src=\"");
				Matcher m2 = p1.matcher(temp);
				int startIndex;
				int endIndex;
				int startPositon;
				int endPosition;
				String oldString;
				String urlAddress;
				String newString;
				String returnString = temp;
				// Searches the unchanged segment but edits returnString, turning each "<IMG ...
				// src=\"url\">" into "#!#url#!#" so the picture address survives the tag stripping
				// below.
				while (m2.find()) {
					startPositon = m2.start();
					startIndex = m2.end();
					endIndex = temp.indexOf("\">", startIndex);
					oldString = temp.substring(startPositon, endIndex + 2);
					urlAddress = temp.substring(startIndex, endIndex);
					newString = "#!#" + urlAddress + "#!#";
					returnString = returnString.replace(oldString, newString);
				}

				returnString = returnString
						.replaceAll("<.*?>", "");
				// Two passes shrink runs of newlines, e.g. four become one; each "@" then starts
				// after a blank line.
				returnString = returnString.replaceAll("&nbsp;", "\n");
				returnString = returnString.replaceAll("\n\n\n", "\n");
				returnString = returnString.replaceAll("\n\n", "\n");
				returnString = returnString.replaceAll("@", "\n\n@");

				// Only the last item is cut at the data_addr2 string.
				if (j == index.size() - 2) {
					returnString = returnString.substring(0, returnString
							.indexOf(context
									.getString(R.string.data_addr2)));
				}

				ContentValues cv = new ContentValues();
				cv.put(PicNews.Columns.TOPIC_ID, topic_id);
				// item_id is the item's position, 0 for j=0, 1 for j=2 and so on; the insert
				// result is not checked, so count counts attempts.
				cv.put(PicNews.Columns.ITEM_ID, j / 2);
				cv.put(PicNews.Columns.TITLE, pictitle.get(j / 2));
				cv.put(PicNews.Columns.CONTENT, returnString);
				context.getContentResolver().insert(
						PicNews.Columns.CONTENT_URI, cv);

				count += 1;
			}
		}

		return count;
	}

	/**
	 * Downloads sUrl into /sdcard/PicNews/ under the name from NormalUtil.getFormatPicName. An
	 * existing file is kept and still counts as success. The download is written to a ".part" file
	 * that takes the picture's name only once it is whole, so one that is cut off is fetched again
	 * next time; false is returned after a caught exception or a cut-off download.
	 */
	public boolean getPic(String sUrl) {
		boolean isSuccessful = false;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(sUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();

			File file2 = new File(NormalUtil.PIC_PATH);
			if (!file2.exists()) {
				file2.mkdirs();
			}
			String sPicName = NormalUtil.getFormatPicName(sUrl);

			File file = new File(NormalUtil.PIC_PATH + sPicName);
			// The connection is opened before this check, so a file already on disk still costs a
			// request.
			if (!file.exists()) {
				File part = new File(NormalUtil.PIC_PATH + sPicName + ".part");
				OutputStream myOutput = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[1024];
					int length;
					while ((length = is.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
					}

					myOutput.flush();
				} finally {
					myOutput.close();
				}
				// getContentLength is -1 when the server sends no length, which skips the size
				// check.
				if (conn.getContentLength() >= 0 && part.length() != conn.getContentLength()) {
					throw new IOException("cut off: " + sUrl);
				}
				part.renameTo(file);
			}
			is.close();
			isSuccessful = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return isSuccessful;
	}

	// 获取页面html文本
	private String getPageText(String sUrl) {
		// Lines are appended with no separator, so patterns such as "<li>.*?</li>" can match text
		// that spanned several lines; after a read error the text gathered so far, possibly empty,
		// is returned.
		String tempCon;
		StringBuffer sb = new StringBuffer();
		try {
			URL url = new URL(sUrl);
			InputStream is = url.openStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is,
					"gb2312"));
			try {
				while ((tempCon = br.readLine()) != null) {
					sb.append(tempCon);
				}
			} finally {
				br.close();
				is.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

	// 获取专题发布日期
	private long getTopicPublishDate(int topic_id) {
		// Stays 0 when the page cannot be read or no line holds the publish marker.
		long date = 0;
		String tempCon;
		try {
			URL url = new URL(DETAIL_URL_PREFIX + topic_id);
			InputStream is = url.openStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is,
					"gb2312"));
			try {
				while ((tempCon = br.readLine()) != null) {
					if (tempCon.contains("发布于")) {
						Pattern p = Pattern.compile("发布于.*?<");
						Matcher m = p.matcher(tempCon);
						if (m.find()) {
							// Skips the 3-character marker at the match start and the trailing
							// "<", leaving the date text for DateConversionUtil.date2long.
							String strDate = tempCon.substring(m.start() + 3,
									m.end() - 1);
							date = DateConversionUtil.date2long(strDate);
							break;
						}
					}
				}
			} finally {
				br.close();
				is.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return date;
	}

	// 获取一图专题中综合编辑之前部分文本
	private String getPicNewsText(int topic_id) {
		String orginalHtml = "";
		String temp;
		try {
			URL url = new URL(DETAIL_URL_PREFIX + topic_id);
			InputStream is = url.openStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is,
					"gb2312"));

			StringBuffer sb = new StringBuffer();
			try {
				// Reading stops after the first line with the stop marker, so that line is kept
				// and the rest of the page is never read.
				while ((temp = br.readLine()) != null) {
					sb.append(temp);
					if (temp.contains("综合编辑")) {
						break;
					}
				}
			} finally {
				br.close();
				is.close();
			}
			orginalHtml = sb.toString();
			// When the second marker is present, everything before its first occurrence is
			// dropped, so headings earlier in the page are not matched.
			if (orginalHtml
					.contains("每天一图卦，让我们更清楚地了解这个世界")) {
				orginalHtml = orginalHtml.substring(orginalHtml
						.indexOf("每天一图卦，让我们更清楚地了解这个世界"));
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return orginalHtml;
	}
}
