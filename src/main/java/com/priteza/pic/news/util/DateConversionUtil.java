package com.priteza.pic.news.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

// 时间
public class DateConversionUtil {

	private static String format = "yyyy-MM-dd HH:mm:ss";//日期格式

	/**
	 * date to long
	 * @param dateT 日期字符串
	 * @return 毫秒数, 解析失败返回0
	 */
	public static long date2long(final String dateT) {
		// Returns 0 when parsing fails, so a result of 0 cannot be told apart from the epoch
		// instant itself.
		long t = 0;
		try {
			// A new formatter per call, because SimpleDateFormat is not thread-safe.
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			Date date = sdf.parse(dateT);
			t = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return t;
	}
	
	/**
	 * long to date
	 * @param t 毫秒数
	 * @return 日期字符串
	 */
	public static String long2date(final long t) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Date d = new Date();
		d.setTime(t);
		return sdf.format(d);
	}
}
