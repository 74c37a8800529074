/*
 * Static helpers: a network check, a toast with its own styled view, and a file name built from an
 * image URL.
 */
package com.priteza.pic.news.util;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.priteza.pic.news.R;

/**
 * 常用工具类
 */
public class NormalUtil {
	
	public static final String PIC_PATH = "/sdcard/PicNews/";
	
	/**
	 * 如果有网络则返回true,否则返回false
	 * @param context
	 * @return
	 */
	public static boolean isNetAvailable(Context context) {  
        ConnectivityManager conn = (ConnectivityManager)(context.getSystemService(Context.CONNECTIVITY_SERVICE));  
        NetworkInfo info = conn.getActiveNetworkInfo();  
        // Both no active network and a network that is not available give false.
        return (info != null && info.isAvailable());  
    }
	
	/**
	 * 显示Toast
	 * @param context 上下文
	 * @param msg 显示消息
	 */
	public static void showToast(Context context, String msg) {
		// A plain TextView is the whole toast view: white 15sp centred text on the toast_bg
		// drawable, with 20 px padding at the sides.
		TextView tv = new TextView(context);
		tv.setBackgroundResource(R.drawable.toast_bg);
		tv.setTextColor(Color.WHITE);
		tv.setText(msg);
		tv.setTextSize(15);
		tv.setPadding(20, 0, 20, 0);
		tv.setGravity(Gravity.CENTER);
		
		Toast toast = new Toast(context);
	    toast.setView(tv);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * 显示Toast
	 * @param resId
	 */
	public static void showToast(Context context, int resId) {
		// Resolves the string resource, then shows it like any other message.
		String msg = context.getString(resId);
		
		showToast(context, msg);
	}
	
	public static String getFormatPicName(String imgUrl) {
		return imgUrl.replaceAll("/", "--").replaceAll(":", "__");
	}
}
