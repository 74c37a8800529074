/*
 * Bridges script running in the ad's WebView to native Android actions. The @JavascriptInterface
 * methods are called by the page on a WebView thread. Those that change the view post to
 * adViewHandler, while requestControl and the screen getters act directly. The click methods parse
 * the track URL's query into a map and tag it with an "eventtype". They then switch on its numeric
 * "action": open an in-app page, launch or download an APK, dial or call, open the browser, or
 * send SMS. The token and id fields fill in when the query lacks them. Dialogs are owned by the
 * live poster activity from JallaTixAdPosterActivity.sAdViewMap, else this context.
 */
package com.jallatix.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class JallaTixJavascriptAgent
{
	/**
	 * Set to null by destoryJavascriptAgent; every method below that starts activities, services
	 * or reads display metrics uses it.
	 */
	private Context context;
	private final IJallaTixAdViewListener listener;
	/**
	 * Package-visible values used as fallbacks when a click's query has no token, adid or
	 * adgroupid; publisherID, and customData when non-null, are always added to the action params.
	 */
	String token;
	String adID;
	String adGroupID;
	String publisherID;
	String customData;
	
	private final JallaTixAdView adView;

	public JallaTixJavascriptAgent(Context context, JallaTixAdView adView , IJallaTixAdViewListener listener) {
		this.context = context;
		this.listener = listener;
		this.adView = adView;
	}

	/**
	 * Hands the given script to adView.runJavascript through the handler (what 1), so it runs on
	 * the handler's thread rather than the calling WebView thread.
	 */
	@JavascriptInterface
	public void deviceinfo(String cmd)
	{
		Message message = new Message();
		message.obj = cmd;
		message.what = 1;
		adViewHandler.sendMessage(message);
	}
	@JavascriptInterface
	public void destoryJavascriptAgent() {
		this.context = null;
	}
	/**
	 * Read directly on the calling thread, in physical pixels of the current display metrics.
	 */
	@JavascriptInterface
	public int getScreenWidth(){
		return	context.getResources().getDisplayMetrics().widthPixels;
	}
	@JavascriptInterface
	public int getScreenHeight()
	{
		return context.getResources().getDisplayMetrics().heightPixels;
	}
	/**
	 * Posted as what 2, which calls adView.setWindowColor with the string unchanged.
	 */
	@JavascriptInterface
	public void setBackgroundColor(String color)
	{
		Message message = adViewHandler.obtainMessage(2);
		message.obj = color;
		adViewHandler.sendMessage(message);
	}
	/**
	 * what 0 makes the handler call adView.destoryAdView when an ad view exists.
	 */
	@JavascriptInterface
	public void closeWindow() {
		adViewHandler.sendEmptyMessage(0);
	}
	/**
	 * "0" sets adView.adViewState to -1 and "1" calls sendADRequest, both on the calling thread;
	 * other numbers do nothing and non-numbers only print a stack trace.
	 */
	@JavascriptInterface
	public void requestControl(String str)
	{	
		try {
			int iState = Integer.parseInt(str);
			if(iState == 0)
			{
				if (adView != null)
				{
					adView.adViewState = -1;
				}
			}
			else if(iState == 1)
			{
				if (adView != null)
				{
					adView.sendADRequest();
				}
			}
			
	    } catch(NumberFormatException nfe) {
	    	nfe.printStackTrace();
	    }
	}
	/**
	 * Only action 1 is handled, opening the landing page with isVideo true so the activity gets
	 * type "vad"; the listener hears the click only in that case, with eventtype "2".
	 */
	@JavascriptInterface
	public void clickVideo(String trackUrl) {
		HashMap<String, String> data = JallaTixURIUtility.parserURIQuery(trackUrl);
		data.put("eventtype", String.valueOf(2));
		int actionType = 0;
		try {
			// A missing "action" passes null to Integer.valueOf, which throws
			// NumberFormatException, so actionType stays 0 and the switch does nothing.
			actionType = Integer.valueOf(data.get("action"));
		} catch (NumberFormatException e) {
			// A click without a numeric action opens nothing.
		}
		
		switch (actionType) {
		case 1:
			if (listener != null)
				listener.onJallaTixAdViewClick(this);
			processWebpageActivity(data, true);
			break;
		default:
			break;
		}
	}
	/**
	 * Each URL from parserTrackURL is queued separately as action 2011; an exception partway stops
	 * the remaining URLs and is dropped without logging.
	 */
	@JavascriptInterface
	public void adtrack(String trackUrl) {
		try {
			List<String> trackUrlList = JallaTixURIUtility.parserTrackURL(trackUrl);
			for (String urlString : trackUrlList) {
				JallaTixAction jallaTixAction = new JallaTixAction();
				jallaTixAction.params.putString("trackUrl", urlString);
				
				JallaTixTrackModule.getInstance().pushJallaTixAction(2011, jallaTixAction);
			}
		} catch (Exception e) {
		}	
	}
	
	/**
	 * Notifies the listener for every click before parsing, even when the action turns out
	 * unknown; eventtype "2" marks a native click, and actions 1 to 5 are dispatched.
	 */
	@JavascriptInterface
	public void clickAd(String trackUrl) {
		JallaTixLog.i(this.getClass(),"clickAd" + trackUrl);
		
		if (listener != null)
			listener.onJallaTixAdViewClick(this);
		HashMap<String, String> data = JallaTixURIUtility.parserURIQuery(trackUrl);
		
		// With a "pack" key, the ad's ids are stored under that package name; org.json's put with
		// a null value removes the key, so query fields that are absent simply do not appear in
		// the saved JSON.
		if (data.containsKey("pack")) {
			String packageName = data.get("pack");
			String adgroupid = data.get("adgroupid");
			String adid = data.get("adid");
			String token = data.get("token");
			String iso = data.get("iso");
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("pack", packageName);
				jsonObj.put("adgroupid", adgroupid);
				jsonObj.put("adid", adid);
				jsonObj.put("token", token);
				jsonObj.put("iso", iso);
				jsonObj.put("pid", publisherID);
				JallaTixAdModuleHelper.saveJSON(packageName,jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		data.put("eventtype", String.valueOf(2));
		int actionType = 0;
		try {
			actionType = Integer.valueOf(data.get("action"));
		} catch (NumberFormatException e) {
			// A click without a numeric action opens nothing.
		}
		
		switch (actionType) {
		case 1:
			processWebpageActivity(data, false);
			break;
		case 2:
			processAPKDownloadActionAlert(data);
			break;
		case 3:
			processActionClickToCall(data);
			break;
		case 4:
			processActionWebbrowser(data);
			break;
		case 5:
			processSendSMS(data);
			break;
		default:
			break;
		}	
	}
	private void processSendSMS(final HashMap<String,String> data) {
		String smscontent = data.get("smscontent");
		try {
			Uri smsUri= Uri.parse("smsto:");
			if (data.containsKey("smsnumbers")) {
				String smsnumbers = data.get("smsnumbers");
				smsUri = Uri.parse("smsto://"+smsnumbers.replaceAll("\\|", ";"));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO,smsUri);
			sendIntent.putExtra("sms_body", smscontent);
			context.startActivity(sendIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Like clickAd but tags eventtype "8" and skips the saved package JSON; action 3 always goes
	 * to the dialer, and action 5 is not handled.
	 */
	@JavascriptInterface
	public void onWebClickAd(String trackUrl) {
		JallaTixLog.i(this.getClass(),"onWebClickAd");
		
		if (listener != null)
			listener.onJallaTixAdViewClick(this);
		HashMap<String, String> data = JallaTixURIUtility.parserURIQuery(trackUrl);
		data.put("eventtype", String.valueOf(8));
		int actionType = 0;
		try {
			actionType = Integer.valueOf(data.get("action"));
		} catch (NumberFormatException e) {
			// A click without a numeric action opens nothing.
		}
		
		switch (actionType) {
		case 1:
			processWebpageActivity(data, false);
			break;
		case 2:
			processAPKDownloadActionAlert(data);
			break;
		case 3:
			processActionCallInWeb(data);
			break;
		case 4:
			processActionWebbrowser(data);
			break;
		default:
			break;
		}	
	}
	/**
	 * Names the stock browser component explicitly; where it is absent, startActivity throws, the
	 * exception is logged and nothing opens.
	 */
	private void processActionWebbrowser(HashMap<String, String> data) {
		try {
			Intent i = new Intent();
			i.setComponent(new ComponentName("com.android.browser",
					"com.android.browser.BrowserActivity"));
			i.setAction("android.intent.action.VIEW");
			i.setData(Uri.parse(data.get("lpg")));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} catch (Exception e) {
			JallaTixLog.e(this.getClass(),e.getMessage());
		}
	}
	private void processActionCallInWeb(HashMap<String, String> data) {
		try {
			// The number only goes to the Dialer, where the user confirms the call, whether or not
			// the app holds the call permission.
			Intent intent = new Intent(Intent.ACTION_DIAL,
					Uri.parse(data.get("lpg").replace("tel://", "tel:")));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			JallaTixLog.e(this.getClass(),e.getMessage());
		}
	}
	private void processActionClickToCall(final HashMap<String, String> data) {
		// The config value is cast and unboxed, so "calltype" must be stored as an Integer.
		int customCallType = (Integer) JallaTixConfigureModule.getInstance().getConfigureData("calltype");
		String tipHint = data.get("tip");
		// Only calltype 1 with a non-empty "tip" asks first; every other case goes straight to the
		// dialer.
		if (customCallType == 1) {
			if (TextUtils.isEmpty(tipHint)) {
				processActionCallInWeb(data);
			} else {
				// The poster activity showing this ad view owns the dialog while it is alive and
				// not finishing; otherwise the agent's context is used.
				JallaTixAdPosterActivity.PosterEntity entity = JallaTixAdPosterActivity.sAdViewMap.get(adView.hashCode());
				AlertDialog.Builder tipdialog;
				if (entity == null || entity.mActivity == null ||entity.mActivity.isFinishing()) {
					tipdialog = new AlertDialog.Builder(context);
				} else {
					tipdialog = new AlertDialog.Builder(entity.mActivity);
				}
				final AlertDialog dialog = tipdialog.create();
				dialog.setMessage(tipHint);
				dialog.setCancelable(true);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						try {
							PackageManager pm = context.getPackageManager();
							// The permission is checked for JallaTixAppInfo.packageName, not taken
							// from context.
							int permission = pm.checkPermission("android.permission.CALL_PHONE", JallaTixAppInfo.packageName);
							boolean hasCallPhone = (permission == PackageManager.PERMISSION_GRANTED);
							if (hasCallPhone) {
								// Intent.ACTION_CALL would start a call
								Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(data.get("lpg").replace("tel://", "tel:")));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								JallaTixJavascriptAgent.this.context.startActivity(intent);
							} else {
								// Intent.ACTION_DIAL would open the Dialer Screen with a number to call
								Intent intent = new Intent(Intent.ACTION_DIAL,
										Uri.parse(data.get("lpg").replace("tel://", "tel:")));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								JallaTixJavascriptAgent.this.context.startActivity(intent);
							}
						} catch (Exception e) {
							// Inside the anonymous listener, getClass() names the listener class
							// in the log.
							JallaTixLog.e(this.getClass(),e.getMessage());
						}
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						dialog.cancel();
					}
				});
				dialog.show();
			}
		} else {
			processActionCallInWeb(data);
		}
	}
	/**
	 * Keys that are absent default to "". If the package with that version is installed, its
	 * activity is launched. Otherwise the APK is looked for under the external Downloads folder,
	 * named after the last segment of the "lpg" URL path. A download already in progress only
	 * shows a toast. An existing file leads to an install prompt. Anything else reaches the
	 * optional tip dialog and then the download.
	 */
	private void processAPKDownloadActionAlert(HashMap<String, String> data) {
		
		String packageName="";
		if (data.containsKey("packagename"))
			packageName = data.get("packagename");
		String activityName="";
		if (data.containsKey("activityname"))
			activityName = data.get("activityname");
		String versionName="";
		if (data.containsKey("version"))
			versionName = data.get("version");
		String downloadTip="";
		if (data.containsKey("tip"))
			downloadTip = data.get("tip");
		
		// Every caller sets "eventtype" first; a web click ("8") is retagged "9".
		if (data.get("eventtype").equals("8") || "8" == data.get("eventtype"))
			data.put("eventtype", String.valueOf(9));
		
		if (judgeInstall(packageName,versionName)) {
			try {
				Intent mIntent = new Intent();
				ComponentName comp = new ComponentName(packageName, activityName);
				mIntent.setComponent(comp);
				mIntent.setAction("android.intent.action.MAIN");
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mIntent.addCategory("android.intent.category.LAUNCHER");
				this.context.startActivity(mIntent);
			} catch (Exception e) {
				JallaTixLog.e(this.getClass(), e.getMessage());
			}
		} else {
			try {
		        File downloadDir = null;
		        String apkPath="";
				File sdcardDir = Environment.getExternalStorageDirectory();  
				try {
					// NoSuchFieldError covers runtimes where Environment.DIRECTORY_DOWNLOADS is
					// missing, falling back to a literal "Download" folder.
					downloadDir = new File(sdcardDir.getPath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/");
				}catch(NoSuchFieldError e)
				{
					
					downloadDir = new File(sdcardDir.getPath() + "/Download/");
				}
		        downloadDir.mkdirs();
				URL downloadURL = new URL(data.get("lpg"));
				File file = new File(downloadURL.getFile());
				try {
					apkPath = sdcardDir.getPath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + file.getName();
				}catch(NoSuchFieldError e)
				{
					apkPath = sdcardDir.getPath() + "/Download/" + file.getName();				
				}
				File apkLocal = new File(apkPath);
				
				// Matched on the full "lpg" URL, not the local path, so the same APK under another
				// URL is not caught here.
				if (JallaTixApkService.downloadingSet.contains(data.get("lpg"))) {
					Toast.makeText(JallaTixAppInfo.appContext , "程序正在下载中，无需重复下载，请等待...", Toast.LENGTH_SHORT).show();
					return;
				}
		        // The prompt's positive button asks JallaTixApkService (action 6) to handle the
		        // local path; returning here stops any new download.
		        if(apkLocal.exists()) {
		        	final String apkPathFinal = apkPath;
		        	JallaTixAdPosterActivity.PosterEntity entity = JallaTixAdPosterActivity.sAdViewMap.get(adView.hashCode());
		    		AlertDialog.Builder downdialog;
		    		if (entity == null || entity.mActivity == null ||entity.mActivity.isFinishing()) {
		    			downdialog = new AlertDialog.Builder(context);
		    		} else {
		    			downdialog = new AlertDialog.Builder(entity.mActivity);
		    		}
		    		
		    		final AlertDialog dialog = downdialog.create();
        			dialog.setTitle("提示");
        			dialog.setMessage("软件已经下载，是否安装？");
		            dialog.setCancelable(true);
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, "是", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							Intent intent = new Intent(JallaTixAppInfo.appContext, JallaTixApkService.class);
							Bundle bundle = new Bundle();
							bundle.putInt("action", 6);
							bundle.putString("lpg", apkPathFinal);
							intent.putExtra("ExtraData", bundle);
	    					JallaTixAppInfo.appContext.startService(intent);
		                }
					});
					
					dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "否", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							dialog.cancel();
						}
					});
					
					dialog.show();
		            return;

		        }
			} catch(Exception e)
			{
				e.printStackTrace();
			}
			// A non-empty tip needs confirmation before downloading; without one the download
			// starts at once.
			if ( downloadTip != "" && !"".equals(downloadTip) ) {
				JallaTixAdPosterActivity.PosterEntity entity = JallaTixAdPosterActivity.sAdViewMap.get(adView.hashCode());
	    		AlertDialog.Builder tipdialog;
	    		if (entity == null || entity.mActivity == null ||entity.mActivity.isFinishing()) {
	    			tipdialog = new AlertDialog.Builder(context);
	    		} else {
	    			tipdialog = new AlertDialog.Builder(entity.mActivity);
	    		}
	    		final AlertDialog downdialog = tipdialog.create();
    			downdialog.setTitle("提示");
    			downdialog.setMessage(downloadTip);
                downdialog.setCancelable(true);
                downdialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    	data.put("eventtype", String.valueOf(9));
    					JallaTixAction action = new JallaTixAction();
    					action.params.putString("EventType", data.get("eventtype"));
    					if (data.containsKey("token")) {
    						action.params.putString("Token", data.get("token"));
    					} else {
    						action.params.putString("Token", token);
    					}
    					if (data.containsKey("adid")) {
    						action.params.putString("AdID", data.get("adid"));
    					} else {
    						action.params.putString("AdID", adID);
    					}
    					if (data.containsKey("adgroupid")) {
    						action.params.putString("AdGroupID", data.get("adgroupid"));
    					} else {
    						action.params.putString("AdGroupID", adGroupID);
    					}
    					if (data.containsKey("tag")) {
    						action.params.putString("Tag", data.get("tag"));
    					}
    					if (customData != null) {
    						action.params.putString("CustomData", customData);
    					}
    					action.params.putString("PublisherID", publisherID);
    					File sdcardDir = Environment.getExternalStorageDirectory();  
    					// The download starts only when external storage exists and is writable;
    					// otherwise a toast is shown.
    					boolean sdCardExist = sdcardDir.exists() && sdcardDir.canWrite();
    					if (sdCardExist) {
    						processAPKDownloadAction(data);
    					}else {
    						Toast toast = Toast.makeText(context, "Can't find sdcard!", 5);
    		                toast.show();    
    					}
                    }
                });
                downdialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                    }
                });
                downdialog.show();
			} else {
				processAPKDownloadAction(data);
			}
		}
	}
	private void processAPKDownloadAction(HashMap<String, String> data) {
		try {
			Intent intent = new Intent(this.context, JallaTixApkService.class);
			Bundle bundle = new Bundle();
			bundle.putInt("action", 0);
			bundle.putString("lpg", data.get("lpg"));
			if (data.containsKey("name"))
				bundle.putString("name", data.get("name"));
			else {
				File temp = new File(data.get("lpg"));
				bundle.putString("name", temp.getName());
			}
			if (data.containsKey("pack")) {
				bundle.putString("pack", data.get("pack"));
			}
			intent.putExtra("ExtraData", bundle);
			if (this.context != null)
				this.context.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Opens JallaTixActivity with type "vad" or "ad". Unlike the params, the intent's adid,
	 * adgroupid and token come straight from the query, so absent keys arrive there as null rather
	 * than as the field fallbacks.
	 */
	private void processWebpageActivity(HashMap<String, String> data ,boolean isVideo) {
		JallaTixAction action = new JallaTixAction();
		action.params.putString("EventType", data.get("eventtype"));
		if (data.containsKey("token")) {
			action.params.putString("Token", data.get("token"));
		} else {
			action.params.putString("Token", token);
		}
		if (data.containsKey("adid")) {
			action.params.putString("AdID", data.get("adid"));
		} else {
			action.params.putString("AdID", adID);
		}
		if (data.containsKey("adgroupid")) {
			action.params.putString("AdGroupID", data.get("adgroupid"));
		} else {
			action.params.putString("AdGroupID", adGroupID);
		}
		if (data.containsKey("tag")) {
			action.params.putString("Tag", data.get("tag"));
		}
		if (customData != null) {
			action.params.putString("CustomData", customData);
		}
		action.params.putString("PublisherID", publisherID);
		if (data.containsKey("orientation")) {
			action.params.putString("orientation", data.get("orientation"));
		}
		try {
			Intent intent = new Intent(this.context, JallaTixActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (isVideo) {
				intent.putExtra("type", "vad");
			} else {
				intent.putExtra("type", "ad");
			}
			if (data.containsKey("orientation")) {
				intent.putExtra("orientation", data.get("orientation"));
			}
			intent.putExtra("lpg", data.get("lpg"));
			intent.putExtra("adid", data.get("adid"));
			intent.putExtra("adgroupid", data.get("adgroupid"));
			intent.putExtra("token", data.get("token"));
			intent.putExtra("pid", publisherID);
			if (customData != null) {
				intent.putExtra("customdata", customData);
			}
			this.context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			JallaTixLog.e(this.getClass(), "com.jallatix.android.JallaTixActivity not found");
		}
	}
	/**
	 * Returns false whenever getPackageInfo throws, which it does for a package that is not
	 * installed, or when the package or version names do not match.
	 */
	private Boolean judgeInstall(String packageName,String versionName)
	{
		boolean result = false;
		try {
			PackageInfo packinfo = context.getPackageManager().getPackageInfo(packageName, 0);
			if ((packinfo.packageName == packageName || packageName.equals(packinfo.packageName))
					&& packinfo.versionName == versionName || versionName.equals(packinfo.versionName)) {
				result = true;	
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this agent. what 0
	 * destroys the ad view, 1 runs a script and 2 sets the window colour.
	 */
	private final Handler adViewHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0 && adView != null) {
				adView.destoryAdView();
			}else if (msg.what == 1 && adView != null) {
				adView.runJavascript((String)msg.obj);
			}else if (msg.what == 2) {
				adView.setWindowColor((String)msg.obj);
		    }
		}
	};
	
}
