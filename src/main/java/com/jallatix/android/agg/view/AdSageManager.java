/*
 * Keeps the ad aggregation configuration for the app and hands it to every registered
 * AdSageLayout. A JSON config is taken from a locally saved file, or else from a bundled asset,
 * then parsed into an extra-settings object and banner, full-screen and start-screen ration lists.
 * It is then narrowed to the networks in Adapter0's local list. A periodic network task later
 * fetches a newer config, saves it and runs it through the same parse, filter and notify steps.
 * Layout callbacks and the begin/end track calls are posted to the JallaTixManager handler, so
 * they run in the order they were posted.
 */
package com.jallatix.android.agg.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.jallatix.android.IJallaTixMessageCallback;
import com.jallatix.android.JallaTixManager;
import com.jallatix.android.JallaTixMessage;
import com.jallatix.android.JallaTixNetModule;
import com.jallatix.android.JallaTixTask;
import com.jallatix.android.JallaTixTaskModule;
import com.jallatix.android.agg.adapter.Adapter0;
import com.jallatix.android.agg.bean.AdSageAggExtra;
import com.jallatix.android.agg.bean.AdSageAggRation;
import com.jallatix.android.agg.service.AdSageAggTrackService;
import com.jallatix.android.agg.track.AdSageAggConfigMessage;
import com.jallatix.android.agg.track.AdSageAggTrackModule;
import com.jallatix.android.agg.utils.AdSageAggADUtils;
import com.jallatix.android.agg.utils.AdSageAggConstants;
import com.jallatix.android.agg.utils.AdSageAggIOUtils;
import com.jallatix.android.agg.utils.AdSageAggLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton; the config fields below are swapped as a whole each time a config is
 * parsed, so readers see either the old or the new list objects.
 */
public class AdSageManager {
	/**
	 * Created lazily on the first getInstance call.
	 */
	private static AdSageManager instance = null;
	/**
	 * Guards initAggManager so the init work and the periodic config task are set up only once per
	 * process.
	 */
	private boolean isInited = false;
	/**
	 * Application context kept from initAggManager; it stays null if initAggManager was given a
	 * null context.
	 */
	private Context context = null;
	/**
	 * Layouts that receive config changes; registerLayout keeps out duplicates, so each layout is
	 * notified once per config.
	 */
	private List<AdSageLayout> layoutList = null;
	/**
	 * These three stay null until a config has been parsed; after filterRationList they are
	 * non-null, possibly empty, lists.
	 */
	private List<AdSageAggRation> bannerRationList = null;
	private List<AdSageAggRation> fullScreenRationList = null;
	private List<AdSageAggRation> startScreenRationList = null;
	/**
	 * Null until a config parses, and set back to null when the "extra" object fails to parse,
	 * which makes isTrackOn report true.
	 */
	private AdSageAggExtra extra = null;
	/**
	 * Networks supported locally, taken once at construction; it drives both which rations survive
	 * filtering and their order.
	 */
	private List<AdSageAggRation> localRationList = null;
	private boolean isAppLevelLow = false;
	
	/**
	 * Loads the local network list here, so it is fixed for the life of the singleton.
	 */
	private AdSageManager() {
		layoutList = new ArrayList<AdSageLayout>();
		localRationList = Adapter0.getLocalTotalNetwork();
	}
	
	/**
	 * The check and assignment are not synchronized, so the first call should come from a single
	 * thread.
	 */
	public static AdSageManager getInstance() {
		if(instance == null) {
			instance = new AdSageManager();
		}
		
		return instance;
	}
	
	/**
	 * Returns this, so callers can chain the call after getInstance; later calls do nothing and
	 * keep the first context.
	 */
	public AdSageManager initAggManager(Context taskContext) {
		if(!isInited) {
			if(taskContext != null) {
				this.context = taskContext.getApplicationContext();
			}
			JallaTixManager.getInstance().initJallaTixManager(taskContext);
			// Runs the init on the handler thread: local config first, so layouts have a config
			// before the network task is registered.
			JallaTixManager.getInstance().handler.post(new Runnable() {
				@Override
				public void run() {					
					AdSageAggTrackModule.getInstance();
					initLoaclConfig();
					updateNetConfig();
				}				
			});
			// Set right after posting, before the posted work has run.
			isInited = true;
		}
		
		return this;
	}
	
	/**
	 * A saved local config takes precedence; the bundled asset is read only when none exists, and
	 * is then copied to the local file so later starts use the saved copy.
	 */
	private void initLoaclConfig() {
		boolean isNeedWriteLocal = false;
		String jsonString = readLocalConfig();
		if(TextUtils.isEmpty(jsonString)) {
			jsonString = readOfflineFile(context);
			isNeedWriteLocal = true;
		}
		
		// When neither source yields text, nothing is parsed and layouts are not notified.
		if(!TextUtils.isEmpty(jsonString)) {
			onConfigStringReady(jsonString, isNeedWriteLocal);
		}
	}
	
	private String readLocalConfig() {
		File configFile = new File(AdSageAggIOUtils.buildLocalConfigFilePath());
		String jsonString = AdSageAggIOUtils.readStringFromFile(configFile);
		
		AdSageAggLog.i("[config] 读本地配置:" + jsonString,"readLocalConfig");
		
		return jsonString;
	}
	
	/**
	 * The asset name is built from AdSageAggConstants.Publish_Id, for example
	 * "adSageAgg_123.config" when the id is 123.
	 */
	private String readOfflineFile(Context context) {
		String jsonString = AdSageAggIOUtils.readStringFromAssets(
				context, 
				"adSageAgg_" + AdSageAggConstants.Publish_Id + ".config");
		
		AdSageAggLog.i("[config] 读取离线配置:" + jsonString,"readOfflineFile");
		
		return jsonString;
	}
	
	/**
	 * Order matters: the text is persisted before parsing, then filtered, then pushed to layouts,
	 * so layouts only see the filtered lists.
	 */
	private void onConfigStringReady(String configString, boolean isNeedWriteLocal) {
		if(isNeedWriteLocal) {
			writeLocalConfig(configString);
		}
		
		parseConfig(configString);
		
		filterRationList();
		
		notifyLayoutsConfigChanged();
	}
	
	private void writeLocalConfig(String jsonString) {
		File configFile = new File(AdSageAggIOUtils.buildLocalConfigFilePath());
		AdSageAggIOUtils.overwriteStringToFile(configFile, jsonString);
		
		AdSageAggLog.i("[config] 写本地配置:" + jsonString,"writeLocalConfig");
	}

	/**
	 * Parses into temporaries and assigns the fields only once every read has succeeded; a
	 * JSONException leaves all four fields as they were.
	 */
	private void parseConfig(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			// getJSONObject throws when "extra" is missing, which aborts the whole parse.
			AdSageAggExtra tempExtra = parseExtraJson(json.getJSONObject("extra"));
			List<AdSageAggRation> tempBannerRationList = null;
			List<AdSageAggRation> tempFullScreenRationList = null;
			List<AdSageAggRation> tempStartScreenRationList = null;
			
			// The choice sets AdSageAggConstants.DEFAULT_COUNTRY and selects which prefix, "cn_"
			// or "en_", the ration arrays are read from.
			if(checkShouldLoadCNList(tempExtra)) {
				//用中文
				AdSageAggLog.i("[地域优化] 使用中文平台");
				
				AdSageAggConstants.DEFAULT_COUNTRY = 86;
				
				// A missing array leaves that list null, and filterRationList turns it into an
				// empty list.
				if(json.has("cn_banner_rations")) {
					tempBannerRationList = parseRationJson(json.getJSONArray("cn_banner_rations"));
				}
				
				if(json.has("cn_fullscreen_rations")) {
					tempFullScreenRationList = parseRationJson(json.getJSONArray("cn_fullscreen_rations"));
				}
				
				if(json.has("cn_startscreen_rations")) {
					tempStartScreenRationList = parseRationJson(json.getJSONArray("cn_startscreen_rations"));
				}	
				
				AdSageAggLog.s("mstempFullScreenRationListg", tempFullScreenRationList);
			} else {
				//用en
				AdSageAggLog.i("[地域优化] 使用英文平台；");
				
				AdSageAggConstants.DEFAULT_COUNTRY = 0;
				
				if(json.has("en_banner_rations")) {
					tempBannerRationList = parseRationJson(json.getJSONArray("en_banner_rations"));
				}
				
				if(json.has("en_fullscreen_rations")) {
					tempFullScreenRationList = parseRationJson(json.getJSONArray("en_fullscreen_rations"));
				}
				
				if(json.has("en_startscreen_rations")) {
					tempStartScreenRationList = parseRationJson(json.getJSONArray("en_startscreen_rations"));
				}			
			}
			
			// All four fields are assigned together, so a partial parse never replaces only some
			// of the lists.
			extra = tempExtra;
			bannerRationList = tempBannerRationList;
			fullScreenRationList = tempFullScreenRationList;
			startScreenRationList = tempStartScreenRationList;		
			
			AdSageAggLog.s("fullScreenRationList", fullScreenRationList);
			AdSageAggLog.i("[config] 配置文件解析完毕","parseConfigurationString");
		} catch (JSONException e) {
			AdSageAggLog.w("[config] 配置文件JSON解析出现异常","parseConfigurationString");
		}
	}
	
	/**
	 * Returns null for a null object or when any required key is missing or mistyped, since the
	 * catch below drops the half-filled object.
	 */
	private AdSageAggExtra parseExtraJson(JSONObject json) {
		AdSageAggExtra tempExtra = null;
		
		if(json == null) {
			return tempExtra;
		}
		
		tempExtra = new AdSageAggExtra();
		
		try {
			tempExtra.update_date = json.getInt("update_date");
			tempExtra.cycleTime = json.getInt("cycle_time");			
			tempExtra.locationOn = json.getInt("location_on");
			tempExtra.btnBannerClose = json.getInt("btnBannerClose") == 1;
			tempExtra.setfsTimeUp = json.getInt("setfsTimeUp");
			// These two keys are optional; when absent the fields keep whatever default
			// AdSageAggExtra gives them.
			if(json.has("fsIntervalTime"))							{tempExtra.isRotateFullAd = json.getInt("fsIntervalTime") == 1;}
			if(json.has("setfsIntervalTime"))						{tempExtra.fullAdRotateTime = json.getInt("setfsIntervalTime");}
			
			// country_on, track_on and click_on are read as strings and converted; a missing key
			// or empty string gives the default, 0 for countryOn and clickOn and 1 for trackOn.
			try {
				String country_on = json.getString("country_on");
				if(!TextUtils.isEmpty(country_on)) {
					tempExtra.countryOn = Integer.valueOf(country_on);
				} else {
					tempExtra.countryOn = 0;
				}
			} catch (JSONException e) {
				tempExtra.countryOn = 0;
			}
			
			try {
				String track_on = json.getString("track_on");
				if(!TextUtils.isEmpty(track_on)) {
					tempExtra.trackOn = Integer.valueOf(track_on);
				} else {
					tempExtra.trackOn = 1;
				}
			} catch (JSONException e) {
				tempExtra.trackOn = 1;
			}
			
			try {
				String click_on = json.getString("click_on");
				if(!TextUtils.isEmpty(click_on)) {
					tempExtra.clickOn = Integer.valueOf(click_on);
				} else {
					tempExtra.clickOn = 0;
				}
			} catch (JSONException e) {
				tempExtra.clickOn = 0;
			}
	
			//服务器的动画类型映射为本地动画类型
			int animType = json.getInt("transition");
			// Maps the server's transition code to the local one, for example server 1 gives local
			// 2 and server 6 gives local 3; unknown codes give 0.
			switch(animType) {
			case 0: tempExtra.transition = 0; break;
			case 1: tempExtra.transition = 2; break;
			case 2: tempExtra.transition = 1; break;
			case 3: tempExtra.transition = 2; break;
			case 4: tempExtra.transition = 1; break;
			case 5: tempExtra.transition = 5; break;
			case 6: tempExtra.transition = 3; break;
			case 7: tempExtra.transition = 4; break;
			default: tempExtra.transition = 0; break;
			}
			JSONObject bg_color = json.getJSONObject("background_color_rgb");
			tempExtra.bgRed = bg_color.getInt("red");
			tempExtra.bgGreen = bg_color.getInt("green");
			tempExtra.bgBlue = bg_color.getInt("blue");
			// The alpha value is multiplied by 255, so an alpha of 1 becomes 255 and 0 stays 0;
			// the same holds for the text colour below.
			tempExtra.bgAlpha = bg_color.getInt("alpha") * 255;
			
			JSONObject text_color = json.getJSONObject("text_color_rgb");
			tempExtra.fgRed = text_color.getInt("red");
			tempExtra.fgGreen = text_color.getInt("green");
			tempExtra.fgBlue = text_color.getInt("blue");
			tempExtra.fgAlpha = text_color.getInt("alpha") * 255;			
		} catch (JSONException e) {
			AdSageAggLog.w("[config] 配置文件JSON解析发生异常","parseExtraJson");
			tempExtra = null;
		}		
		
		return tempExtra;
	}
	
	/**
	 * Returns null when the array is null or any entry fails, so one bad entry discards the whole
	 * list rather than just that entry.
	 */
	private List<AdSageAggRation> parseRationJson(JSONArray json) {
		if(json == null) {
			return null;
		}
		
		List<AdSageAggRation> outList = new ArrayList<AdSageAggRation>();
		try {
			for(int i = 0; i < json.length(); i++) {
				JSONObject jsonRation = json.getJSONObject(i);
				if (jsonRation != null) {
					AdSageAggRation ration = new AdSageAggRation();

					// A missing adPlatformID leaves type at its default, and clickAdType is
					// derived from type either way.
					if (jsonRation.has("adPlatformID")) 	{ration.type = jsonRation.getInt("adPlatformID");}
					ration.clickAdType = AdSageAggADUtils.networkTypeToClickAdType(ration.type);

					if (jsonRation.has("adsRatio")) 		{ration.weight = jsonRation.getInt("adsRatio");}
					if (jsonRation.has("adPriority")) 		{ration.priority = jsonRation.getInt("adPriority");}					
					if (jsonRation.has("requestTimeout"))	{ration.requestTime = jsonRation.getInt("requestTimeout");}					

					// getString throws when "key" is missing, so "key" is required for every
					// entry, while the weight, priority and timeout keys are optional.
					String keys = jsonRation.getString("key");
					if (!TextUtils.isEmpty(keys)) {
						// A combined key such as "abc|,|def" splits into key "abc" and key2 "def";
						// without the separator, types 2 and 28 may take extra keys from key1 and
						// key2.
						int index = keys.indexOf("|,|");
						if (index < 0) {
							ration.key = keys;
							if (ration.type == 2 && jsonRation.has("key1")) {
								ration.key2 = jsonRation.getString("key1");
							}
							if (ration.type == 28) {
								if (jsonRation.has("key1")) {
									ration.key1 = jsonRation.getString("key1");
								}
								if (jsonRation.has("key2")) {
									ration.key2 = jsonRation.getString("key2");
								}
							}
						} else {
							ration.key = keys.substring(0, index);
							ration.key2 = keys.substring(index + "|,|".length());
						}
					}
					// "status" is required; values below 1 are raised to 1, so 0 or -3 both store
					// testMode 1.
					int testMode = jsonRation.getInt("status");
					if(testMode < 1) {
						testMode = 1;
					}
					ration.testMode = testMode;
					outList.add(ration);
				}
			}
		} catch (JSONException e) {
			AdSageAggLog.w("[config] 配置文件JSON解析发生异常","parseSageRationsJson");
			return null;
		}		
		
		// Sorted by AdSageAggRation's natural ordering, though filterRationList later reorders by
		// the local network list.
		Collections.sort(outList);
		
		return outList;
	}
	
	/**
	 * Keeps only rations whose type appears in the local network list, so servers' networks
	 * without a local adapter are dropped.
	 */
	private void filterRationList() {
		int localListLength = 0;
		int bannerListLength = 0;
		int fullScreenListLength = 0;
		int startScreenListLength = 0;
		
		List<AdSageAggRation> tempBannerRationList = new ArrayList<AdSageAggRation>();
		List<AdSageAggRation> tempFullScreenRationList = new ArrayList<AdSageAggRation>();
		List<AdSageAggRation> tempStartScreenRationList = new ArrayList<AdSageAggRation>();
		
		if(localRationList != null) {
			localListLength = localRationList.size();
		}
		if(bannerRationList != null) {
			bannerListLength = bannerRationList.size();
		}
		
		if(fullScreenRationList != null) {
			fullScreenListLength = fullScreenRationList.size();
		}
				
		if(startScreenRationList != null) {
			startScreenListLength = startScreenRationList.size();
		}
		
		// For each local network, only the first ration of each list with a matching type is kept,
		// so duplicates of a type drop out and the result follows the local list's order. Example:
		// local [A, B] with banner [B, A, A] gives [A, B].
		for(int i = 0; i < localListLength; i++) {
			AdSageAggRation ration1 = localRationList.get(i);
			for(int j = 0; j < bannerListLength; j++) {
				AdSageAggRation ration2 = bannerRationList.get(j);
				if(ration1.type == ration2.type) {
					tempBannerRationList.add(ration2);
					break;
				}
			}
			
			for(int j = 0; j < fullScreenListLength; j++) {
				AdSageAggRation ration2 = fullScreenRationList.get(j);
				if(ration1.type == ration2.type) {
					tempFullScreenRationList.add(ration2);
					break;
				}
			}
			
			for(int j = 0; j < startScreenListLength; j++) {
				AdSageAggRation ration2 = startScreenRationList.get(j);
				if(ration1.type == ration2.type) {
					tempStartScreenRationList.add(ration2);
					break;
				}
			}
		}
		
		// Null input lists come out as empty lists, so after this step none of the three fields is
		// null.
		bannerRationList = tempBannerRationList;
		fullScreenRationList = tempFullScreenRationList;
		startScreenRationList = tempStartScreenRationList;
	}
	
	/**
	 * Defaults to the Chinese lists when extra is null or countryOn is 0; otherwise only a device
	 * language equal to Locale.CHINESE's language code selects them.
	 */
	private boolean checkShouldLoadCNList(AdSageAggExtra tempExtra) {
		boolean shouldLoadCNList = true;
		if(tempExtra != null && tempExtra.countryOn != 0) {
			String languageString = Locale.getDefault().getLanguage();
			AdSageAggLog.i("[地域优化] 用户设置语言为：" + languageString,"checkShouldLoadCNList");
			shouldLoadCNList = Locale.CHINESE.getLanguage().equals(languageString);
		}
		
		return shouldLoadCNList;
	}
	
	/**
	 * The config request is sent from this task's run method, scheduled by JallaTixTaskModule.
	 */
	private void updateNetConfig() {
		JallaTixTaskModule.getInstance().registerJallaTixTask(new AdSageAggConfigTask());
	}
	
	/**
	 * Holds the references current at posting time, so a layout gets a consistent set even if the
	 * manager's fields are replaced before it runs.
	 */
	private class OnConfigChangedTask implements Runnable {
		private AdSageAggExtra extra = null;
		private List<AdSageAggRation> bannerRationList = null;
		private List<AdSageAggRation> fullScreenRationList = null;
		private List<AdSageAggRation> startScreenRationList = null;
		private AdSageLayout layout = null;
		
		OnConfigChangedTask(AdSageAggExtra extra,
				List<AdSageAggRation> bannerRationList,
				List<AdSageAggRation> fullScreenRationList, 
				List<AdSageAggRation> startScreenRationList, 
				AdSageLayout layout) {
			this.extra = extra;
			this.bannerRationList = bannerRationList;
			this.fullScreenRationList = fullScreenRationList;
			this.startScreenRationList = startScreenRationList;
			this.layout = layout;
		}
		
		@Override
		public void run() {
			// Skips the callback when no extra was parsed or all three lists are null, as before
			// the first config arrives.
			if(extra != null && 
					(bannerRationList != null || 
							fullScreenRationList != null || 
							startScreenRationList != null)) {
				this.layout.onReceiveConfigChanged(extra, bannerRationList, fullScreenRationList, startScreenRationList);
			}
		}
		
	}
	
	/**
	 * A newly added layout gets the current config posted at once instead of waiting for the next
	 * config change.
	 */
	void registerLayout(AdSageLayout layout) {
		if(layoutList.contains(layout)) {
			return ;
		}
		
		layoutList.add(layout);
		
		this.onConfigChanged(layout);
	}
		
	/**
	 * The current references are captured when the task is posted. A later config swaps the fields
	 * but does not change a task already queued, and the layout callback runs on the
	 * JallaTixManager handler.
	 */
	private void onConfigChanged(AdSageLayout layout) {
		JallaTixManager.getInstance().handler.post(
				new OnConfigChangedTask(
						extra, 
						bannerRationList, 
						fullScreenRationList, 
						startScreenRationList, 
						layout));		
	}
	
	/**
	 * Removing a layout that was never registered does nothing.
	 */
	void unregisterLayout(AdSageLayout layout) {
		if(!layoutList.contains(layout)) {
			return ;
		}	
		
		layoutList.remove(layout);
	}

	/**
	 * Posts one task per registered layout, each carrying the same current references.
	 */
	private void notifyLayoutsConfigChanged() {
		Iterator<AdSageLayout> temp = layoutList.iterator();
		
		while(temp.hasNext()) {
			AdSageLayout tempLayout = temp.next();
			
			this.onConfigChanged(tempLayout);
		}
	}
	
	/**
	 * Tracking counts as on until a config with track_on set to 0 has been parsed.
	 */
	public boolean isTrackOn() {
		return (extra == null || extra.trackOn != 0);
	}
	
	/**
	 * Returns the field itself, not a copy, and null before any config has been parsed.
	 */
	public List<AdSageAggRation> getBannerRationList() {
		return bannerRationList;
	}

	public List<AdSageAggRation> getFullScreenRationList() {
		return fullScreenRationList;
	}
	
	public List<AdSageAggRation> getStartScreenRationList() {
		return startScreenRationList;
	}
	
	public AdSageAggExtra getExtra() {
		return extra;
	}

	/**
	 * Only status 200 or 302 with a non-empty body is used; any other response leaves the current
	 * config untouched.
	 */
	private class AaSageAggConfigCallback implements IJallaTixMessageCallback {
		@Override
		public void onJallaTixMessageFinish(JallaTixMessage msg) {
			int statusCode = msg.result.getInt("StatusCode");
			
			AdSageAggLog.i("[config] 更新配置:statusCode = " + statusCode);
			
			if(statusCode == 200 || statusCode == 302) {
				byte[] body = msg.result.getByteArray("ResponseBody");
				// The body bytes are decoded as UTF-8 before parsing.
				String bodyString = EncodingUtils.getString(body, "UTF-8");
				AdSageAggLog.i("[config] 更新配置:bodyString = " + bodyString);
				
				if(!TextUtils.isEmpty(bodyString)) {					
					// Passing true saves the downloaded text as the local config, so the next
					// start reads it instead of the bundled asset.
					onConfigStringReady(bodyString, true);
				}
			}			
		}		
	}
	
	/**
	 * Periodic job that asks the network module for the "ag" config type, with the reply handled
	 * by AaSageAggConfigCallback.
	 */
	private class AdSageAggConfigTask extends JallaTixTask {
		public AdSageAggConfigTask() {
			isRate = true;
			// isRate and periodTime are fields of JallaTixTask, read when JallaTixTaskModule
			// schedules the task.
			periodTime = 1800L;
		}
		
		@Override
		public void run() {
			AdSageAggConfigMessage configMsg = new AdSageAggConfigMessage();
			configMsg.params.putString("AdSage_Key_Config_Type", "ag");
			configMsg.callback = new AaSageAggConfigCallback();
			JallaTixNetModule.getInstance().pushJallaTixMessage(configMsg);
		}		
	}

	/**
	 * Calls initAggManager first so the manager and handler exist; when this call performs the
	 * init, the track task is queued after the init work on the same handler.
	 */
	public void pushSystemBeginTrack(Context context, String publisherID) {
		initAggManager(context);
		JallaTixManager.getInstance().handler.post(new BeginTrackTask(context, publisherID));
	}
	
	private class BeginTrackTask implements Runnable {	    
		private Context context = null;
		private String publisherID = null;

		BeginTrackTask(Context context, String publisherID) {
			this.context = context;
			this.publisherID = publisherID;
		}
		
		@Override
		public void run() {
			AdSageAggTrackService.pushSystemBeginTrack(context, publisherID);
		}
	}

	/**
	 * Mirrors pushSystemBeginTrack, posting the end event to the same handler so begin and end run
	 * in the order they were called.
	 */
	public void pushSystemEndTrack(Context context, String publisherID) {
		initAggManager(context);
		JallaTixManager.getInstance().handler.post(new EndTrackTask(context, publisherID));
	}
	
	private class EndTrackTask implements Runnable {
		private Context context = null;
		private String publisherID = null;

		EndTrackTask(Context context, String publisherID) {
			this.context = context;
			this.publisherID = publisherID;
		}
		
		@Override
		public void run() {
			AdSageAggTrackService.pushSystemEndTrack(context, publisherID);
		}
	}
	
	/**
	 * Lists the root of the app's assets and reports whether any ".config" asset carries the given
	 * publish id; an IOException while listing gives false.
	 */
	Boolean  checkKeyisRight(Context context , String publishId){
		Boolean isCanReadOffLineConfigFile = false;
		AssetManager assetManager = context.getAssets();
		try {
			// The loop ends at the first match; files with other extensions are skipped without
			// changing the flag.
			for(String fileName : assetManager.list("")){
				if(fileName.endsWith(".config") ){
					
			        // The asset name is "adSageAgg_" (10 characters) + id + ".config" (7
			        // characters), so cutting 10 from the front and 7 from the back leaves the id;
			        // "adSageAgg_123.config" gives "123". The flag is set once any ".config"
			        // asset matches.
			        String sPublishId  = fileName.substring(10, fileName.length() - 7);

			        if (sPublishId.equals( publishId)) {
			        	isCanReadOffLineConfigFile = true;
			        	break;
			        } else {
			        	isCanReadOffLineConfigFile = false;
			        }										
				}				
			}		
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	  return isCanReadOffLineConfigFile;	
  }

}
