/*
 * Shows a full-screen ad in one of three forms, chosen by the intent's "type" extra: two web page
 * variants shown in a JallaTixAdPageWebView subclass, or a video played in a JallaTixVideoView on
 * a black RelativeLayout with a countdown TextView. For video, a Timer posts mUpdateResults to the
 * main-thread Handler, and mUpdateResults rewrites the countdown. Before the video completes or
 * fails, back pauses it and opens a cancel dialog; afterwards back no longer does. Playback
 * position and dialog state move through seekTime and dialogShowing across onPause,
 * onSaveInstanceState, onCreate and onResume. Play, pause and completion send tracking events.
 */
package com.jallatix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public final class JallaTixActivity extends Activity {

	/**
	 * Keys under which onSaveInstanceState stores, and the video branch of onCreate restores, the
	 * dialog flag and the playback position.
	 */
	private static final String BUNDLE_DIALOG_SHOWING = "dialog_showing";
	private static final String BUNDLE_SEEK_TIME = "seek_time";
	private static final int DIALOG_WARNING_ID = 0;
	private static final String videoSecondsText = " 秒";
	private static final String videoWillResumeText = "";
	/**
	 * Static, so one params object is shared by every instance; it makes the video container fill
	 * its parent.
	 */
	protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	private JallaTixAdPageWebView mainView;
	RelativeLayout jallaTixVideoView;
	private JallaTixVideoView mVideoView;
	private TextView overlayText;
	private String videoPath;
	private String pid;
	private String adID;
	private String adGroupID;
	private String token;
	private String customData;
	/**
	 * Whole seconds of duration captured in initVideoView; the on-screen countdown is computed
	 * fresh by getRemainingVideoTime instead.
	 */
	private int timeRemaining;
	/**
	 * Becomes true only in the completion and error listeners; until then onKeyDown turns back
	 * into the cancel dialog.
	 */
	private boolean allowBackKey;
	/**
	 * Playback position in milliseconds, saved on pause, on back press and on state save, and used
	 * again by onCreate, onResume and the dialog's resume handlers.
	 */
	private int seekTime;
	/**
	 * True while the cancel dialog should be up; startVideo then only seeks without starting, and
	 * onCreateDialog builds nothing while it is false.
	 */
	private boolean dialogShowing;
	Dialog dialog;
	private Timer timer;
	/**
	 * Set only for the two web page types and null on the video screen, which is why onKeyDown and
	 * onPause check it first.
	 */
	JallaTixAdWebChromeClient jallaTixAdWebChromeClient;
	/**
	 * Static flags are shared by all instances and outlive activity recreation; onVideoViewDestroy
	 * resets the first two.
	 */
	private static boolean streamingVideo;
	private static boolean videoError;
	/**
	 * Set by onConfigurationChanged and cleared by the next onMediaPlay, which then skips one play
	 * report.
	 */
	private static boolean ConfigurationChange;
	private static int textSize;
	/**
	 * The Handler is created in the constructor, so it is bound to the main thread's looper; Timer
	 * ticks post through it because only that thread may touch overlayText.
	 */
	final Handler mHandler;
	final Runnable mUpdateResults;
	private final String imageUrl = null;

	static {
		streamingVideo = false;
		videoError = false;
		ConfigurationChange = false;
		textSize = 16;
	}

	public JallaTixActivity() {
		overlayText = null;
		videoPath = "";
		timeRemaining = 0;
		allowBackKey = false;
		seekTime = 0;
		dialogShowing = false;
		timer = null;
		mHandler = new Handler();
		mUpdateResults = new Runnable() {

			@Override
			public void run() {
				// overlayText is null before initVideoView and after onVideoViewDestroy, so a late
				// tick does nothing; at position 12500 of a 30000 ms video it shows 17 plus the
				// seconds suffix.
				if (overlayText != null)
					overlayText.setText(getRemainingVideoTime() + videoSecondsText);
			}

		};
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so they come first.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.requestWindowFeature(Window.FEATURE_PROGRESS);
        this.setProgressBarIndeterminateVisibility(true);
        this.setProgressBarVisibility(true);
        // The hardware acceleration flag exists only from API 11, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	Window window = this.getWindow();
        	window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        //get arg from activity to change the screen type
        if (intent.hasExtra("orientation")) {
        	// The extra is a string: "1" asks for sensor portrait, "2" for sensor landscape, and
        	// any other number leaves orientation unspecified.
        	int orientation = Integer.parseInt(intent.getStringExtra("orientation"));
        	switch (orientation) {
        	case 1:
        		orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        		break;
        	case 2:
        		orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        		break;
        	default:
        		orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        	}
        	this.setRequestedOrientation(orientation);
        }
        // The first branch builds a web page with no context menu, "vad" builds the video player,
        // and any other type builds JallaTixAdPage, the only view registered for the long-press
        // menu.
        if (type.equals("baidu")) {
        	mainView = new JallaTixBaiduPage(this, intent);
        	jallaTixAdWebChromeClient = new JallaTixAdWebChromeClient(this);
        	mainView.setWebChromeClient(jallaTixAdWebChromeClient);
        	setContentView(mainView);
        } else if (type.equals("vad")) {
        	// Restored before initVideoView, because startVideo reads dialogShowing and seekTime
        	// to decide whether to seek only or to start from zero.
        	if (savedInstanceState != null) {
        		seekTime = savedInstanceState.getInt(BUNDLE_SEEK_TIME);
        		dialogShowing = savedInstanceState.getBoolean(BUNDLE_DIALOG_SHOWING);
        	}
        	jallaTixVideoView = new RelativeLayout(this);
        	jallaTixVideoView.setLayoutParams(COVER_SCREEN_PARAMS);
        	setContentView(jallaTixVideoView);
        	// Forced false here, so initVideoView passes the "lpg" extra to setVideoPath, not
        	// setVideoURI.
        	streamingVideo = false;
        	videoPath = intent.getStringExtra("lpg");
        	pid = intent.getStringExtra("pid");
        	adID = intent.getStringExtra("adid");
        	adGroupID = intent.getStringExtra("adgroupid");
        	token = intent.getStringExtra("token");
        	// Without this extra customData stays null, and videoTrack then leaves CustomData out.
        	if(intent.hasExtra("customdata")) {
        		customData = intent.getStringExtra("customdata");
        	}
        	initVideoView();
        } else {
        	mainView = new JallaTixAdPage(this, intent);
        	jallaTixAdWebChromeClient = new JallaTixAdWebChromeClient(this);
        	mainView.setWebChromeClient(jallaTixAdWebChromeClient);
        	registerForContextMenu(mainView);
        	setContentView(mainView);
        }
    }

	/**
	 * add create context menu for ad webview
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only WebView targets get a menu; a null hit result, an unknown target or a text field
		// gets none.
		if (!(v instanceof WebView)) {
			return;
		}
		WebView webview = (WebView) v;
		WebView.HitTestResult result = webview.getHitTestResult();

		if (result == null) {
			return;
		}
		int type = result.getType();
		switch(type){
		case WebView.HitTestResult.UNKNOWN_TYPE:
		case WebView.HitTestResult.EDIT_TEXT_TYPE:
			return;
		}
		String extra = result.getExtra();
		// Only image hits add an entry: the header shows the image URL from getExtra, and the one
		// item hands that URL to a Download listener.
		switch(type) {
		case WebView.HitTestResult.IMAGE_TYPE:
			if (type == WebView.HitTestResult.IMAGE_TYPE) {
				menu.setHeaderTitle(extra);
			}
			menu.add(0, 0, 0, "保存图片").setOnMenuItemClickListener(new Download(this, extra));
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Hands a URL to JallaTixApkService with action 5 under "lpg" inside an "ExtraData" bundle.
	 */
	private class Download implements MenuItem.OnMenuItemClickListener {
		private final Activity mActivity;
		private final String mText;

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Any exception while building or starting the service is printed and swallowed;
			// returning true marks the click as consumed either way.
			try {
				Intent intent = new Intent(mActivity, JallaTixApkService.class);
				Bundle bundle = new Bundle();
				bundle.putInt("action", 5);
				bundle.putString("lpg", mText);
				intent.putExtra("ExtraData", bundle);
				mActivity.startService(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		public Download(Activity activity, String toDownload) {
			mActivity = activity;
			mText = toDownload;
		}
	}

	private void initVideoView() {
		// The container is emptied first, so running this again does not add the same child views
		// twice.
		jallaTixVideoView.removeAllViews();
		jallaTixVideoView.setBackgroundColor(Color.BLACK);
		// The player, its listeners and the text view are built once; later calls reuse them and
		// only restart playback and re-add them.
		if (mVideoView == null && overlayText == null) {
			mVideoView = new JallaTixVideoView(this);
			mVideoView.setOnPreparedListener(new IOnPreparedListener());
			mVideoView.setMediaController(new MediaController(this));
			mVideoView.setOnCompletionListener(new IOnCompletionListener());
			mVideoView.setOnErrorListener(new IOnErrorListener());
			mVideoView.setMediaPlayPauseListener(new IMediaPlayPauseListener());
			if (streamingVideo) {
				mVideoView.setVideoURI(Uri.parse(videoPath));
			} else {
				mVideoView.setVideoPath(videoPath);
			}
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mVideoView.setLayoutParams(layoutParams);
			timeRemaining = mVideoView.getDuration() / 1000;
			JallaTixLog.i(getClass(), "mVideoView.getDuration(): " + mVideoView.getDuration());
			JallaTixLog.i(getClass(), "timeRemaining: " + timeRemaining);
			overlayText = new TextView(this);
			overlayText.setTextSize(textSize);
			overlayText.setTypeface(Typeface.create("default", Typeface.BOLD), Typeface.BOLD);
			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The countdown text sits at the bottom of the container, under the centred video.
			textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			overlayText.setLayoutParams(textParams);
		}
		// startVideo runs before the views are attached and needs mVideoView to be non-null.
		startVideo();
		jallaTixVideoView.addView(mVideoView);
		jallaTixVideoView.addView(overlayText);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled in order: first close any full-screen custom view from the web chrome
		// client, then for video show the cancel dialog or, once allowed and still playing, stop
		// and finish; every other case gets default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (jallaTixAdWebChromeClient != null && jallaTixAdWebChromeClient.isCustomViewShowing()) {
				jallaTixAdWebChromeClient.onHideCustomView();
				return true;
			}
			if (mVideoView != null) {
				if (!allowBackKey) {
					// The position is saved first so that both dialog resume paths and onResume
					// continue from the same millisecond.
					seekTime = mVideoView.getCurrentPosition();
					mVideoView.pause();
					dialogShowing = true;
					showDialog(DIALOG_WARNING_ID);
					return true;
				} else if (mVideoView.isPlaying()) {
					mVideoView.stopPlayback();
					mVideoView.clearFocus();
					if (timer != null) {
						timer.cancel();
					}
					this.finish();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The flag makes the next onMediaPlay skip its play report.
		ConfigurationChange = true;
	}

	private void startVideo() {
		mVideoView.requestFocus();
		// When the dialog was up at save time, only seek, so playback stays paused behind it;
		// otherwise restart from zero.
		if (dialogShowing) {
			mVideoView.seekTo(seekTime);
		} else {
			mVideoView.seekTo(0);
			mVideoView.start();
		}
		// A cancelled Timer cannot be scheduled again, so the old one is cancelled and a fresh one
		// made; this keeps exactly one countdown thread posting.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// First tick after 500 ms, then every 100 ms, so the seconds text refreshes ten times a
		// second.
		timer.schedule(new RemainingTime(), 500L, 100L);
	}

	class IOnPreparedListener implements MediaPlayer.OnPreparedListener {

		@Override
		public void onPrepared(MediaPlayer mediaplayer) {
		}

	}

	class IOnCompletionListener implements MediaPlayer.OnCompletionListener {

		@Override
		public void onCompletion(MediaPlayer mediaplayer) {
			// Reports event "2", the same code a pause sends; allowBackKey then stops back from
			// opening the dialog.
			videoTrack("2");
			videoError = false;
			allowBackKey = true;
		}

	}

	class IOnErrorListener implements MediaPlayer.OnErrorListener {

		@Override
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
			// videoError makes every later videoTrack call send nothing; returning false tells the
			// player this listener did not handle the error.
			videoError = true;
			allowBackKey = true;
			if (timer != null) {
				timer.cancel();
			}
			return false;
		}

	}

	class IMediaPlayPauseListener implements JallaTixVideoView.MediaPlayPauseListener {

		@Override
		public void onMediaPlay() {
			// A play that follows a configuration change only clears the flag; every other play
			// reports event "1".
			if (ConfigurationChange) {
				ConfigurationChange = false;
			} else {
				videoTrack("1");
			}
		}

		@Override
		public void onMediaPause() {
			videoTrack("2");
		}

	}

	private int getRemainingVideoTime() {
		if (mVideoView == null) {
			return 0;
		}
		// Integer division truncates: 30000 ms total at 29500 ms gives 0; a position past the
		// duration would come out negative and is clamped to 0.
		int timeRemaining = (mVideoView.getDuration() - mVideoView.getCurrentPosition()) / 1000;
		if (timeRemaining < 0) {
			timeRemaining = 0;
		}
		return timeRemaining;
	}

	private void videoTrack(String videoEvent) {
		// Nothing is sent after an error, or when the video is shorter than one second, because
		// wholeTime then truncates to 0.
		if (!videoError) {
			int wholeTime = mVideoView.getDuration() / 1000;
			if (wholeTime == 0) {
				return;
			}
			JallaTixAction action = new JallaTixAction();
			action.params.putString("AdGroupID", adGroupID);
			action.params.putString("AdID", adID);
			action.params.putString("Token", token);
			if(customData != null) {
				action.params.putString("CustomData", customData);
			}
			action.params.putString("ve", videoEvent);
			// ct and wt are whole seconds; at 12.8 s into a 30.2 s video they are "12" and "30".
			action.params.putString("ct", String.valueOf(mVideoView.getCurrentPosition() / 1000));
			action.params.putString("wt", String.valueOf(wholeTime));
			action.params.putString("pid", pid);
			// Queued with the tracking module under action code 2009 with the ad identifiers, the
			// event code and both times.
			JallaTixTrackModule.getInstance().pushJallaTixAction(2009, action);
			JallaTixAction eventAction = new JallaTixAction();
			eventAction.params.putString("EventType", String.valueOf(2));
			eventAction.params.putString("Token", token);
			eventAction.params.putString("AdID", adID);
			eventAction.params.putString("AdGroupID", adGroupID);
			eventAction.params.putString("Tag", "");
			if (customData != null) {
				eventAction.params.putString("CustomData", customData);
			}
			eventAction.params.putString("PublisherID", pid);
		}
	}

	private class RemainingTime extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer thread, so it only posts; the text change itself runs on the main
			// thread.
			mHandler.post(mUpdateResults);
		}

	}

	protected void onVideoViewDestroy() {
		// The timer is stopped first so no more ticks post; then the listener and views are
		// dropped and the static flags are set back to false for the next instance; any exception
		// is logged by its message only.
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (mVideoView != null) {
				mVideoView.destroyDrawingCache();
				mVideoView.setMediaPlayPauseListener(null);
				mVideoView = null;
			}
			if (overlayText != null) {
				overlayText.destroyDrawingCache();
				overlayText = null;
			}
			streamingVideo = false;
			videoError = false;
			if (jallaTixVideoView != null) {
				jallaTixVideoView.removeAllViews();
				jallaTixVideoView = null;
			}
		} catch (Exception e) {
			JallaTixLog.e(getClass(), e.getMessage());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a playing video stores its position here; a paused one keeps the seekTime already
		// stored.
		if (mVideoView != null && mVideoView.isPlaying()) {
			seekTime = mVideoView.getCurrentPosition();
			JallaTixLog.e(getClass(), "seekTime: " + seekTime);
			mVideoView.pause();
		}
		if (jallaTixAdWebChromeClient != null && jallaTixAdWebChromeClient.isCustomViewShowing()) {
			jallaTixAdWebChromeClient.onHideCustomView();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the video screen saves state; the position is read again even if onPause already
		// stored it.
		if (mVideoView != null) {
			seekTime = mVideoView.getCurrentPosition();
			JallaTixLog.i(getClass(), "*** onSaveInstanceState ***");
			JallaTixLog.i(getClass(), "dialogShowing: " + dialogShowing + ", seekTime: " + seekTime);
			outState.putBoolean(BUNDLE_DIALOG_SHOWING, dialogShowing);
			outState.putInt(BUNDLE_SEEK_TIME, seekTime);
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// While no dialog is pending, the current dialog field, which may be null, is returned and
		// nothing is built.
		if (!dialogShowing) {
			return dialog;
		}
		switch (id) {
		case DIALOG_WARNING_ID:
			// The continue button and cancelling with back both resume from seekTime and clear
			// dialogShowing; the other button stops playback and finishes.
			dialog = (new AlertDialog.Builder(this)).setTitle("取消播放?").setMessage("视频未播放完毕,是否要取消播放视频?")
					.setNegativeButton("继续播放", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							seekToStart(seekTime);
							dialogShowing = false;
						}
					})
					.setPositiveButton("不再播放", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							mVideoView.stopPlayback();
							mVideoView.clearFocus();
							finish();
						}
					})
					.create();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					seekToStart(seekTime);
					dialogShowing = false;
				}
			});
			dialog.show();
			dialogShowing = true;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	private void seekToStart(int seekTime) {
		// Seeks to the given millisecond position, takes focus and plays from there.
		mVideoView.seekTo(seekTime);
		mVideoView.requestFocus();
		mVideoView.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Video teardown follows the framework's destroy, whether or not this was the video type.
		onVideoViewDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A seekTime of 0 means there is nothing to restore, and startVideo has already handled a
		// fresh start.
		if (mVideoView != null && seekTime > 0) {
			JallaTixLog.i(getClass(), "seekTime: " + seekTime);
			mVideoView.seekTo(seekTime);
			// Playback resumes unless the cancel dialog is really on screen; the test is false
			// only when dialogShowing is true and dialog exists and is showing.
			if (!dialogShowing || (dialog == null || !dialog.isShowing())) {
				mVideoView.start();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			// Ids 0, 1 and 2 match the cases in onOptionsItemSelected; an IOException on any icon
			// stops the sequence, so the items after it are not added.
			MenuItem backItem = menu.add(0, 0, 0, "后退");
			InputStream icon = getAssets().open("jallatix/back.png");
			backItem.setIcon(Drawable.createFromStream(icon, null));
			icon.close();
			MenuItem forwardItem = menu.add(0, 1, 0, "前进");
			icon = getAssets().open("jallatix/foward.png");
			forwardItem.setIcon(Drawable.createFromStream(icon, null));
			icon.close();
			MenuItem closeItem = menu.add(0, 2, 0, "关闭");
			icon = getAssets().open("jallatix/close.png");
			closeItem.setIcon(Drawable.createFromStream(icon, null));
			icon.close();
		} catch (IOException e) {
			// 图标加载失败时忽略
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// default is listed first, yet it matches only ids other than 0 to 2, and those three
		// always report the item as handled; 0 and 1 move through the page history, 2 finishes.
		switch (item.getItemId()) {
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		// The video screen has no page to go back or forward in.
		case 0:
			if (mainView != null)
				mainView.goBack();
			break;
		case 1:
			if (mainView != null)
				mainView.goForward();
			break;
		case 2:
			finish();
		}
		return handled;
	}
}
