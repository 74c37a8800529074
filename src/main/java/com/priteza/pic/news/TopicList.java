/*
 * Shows the stored topic rows in a list, fetches new topics on a background task, and opens
 * AllPicNewsActivity when a row is tapped. onCreate queries the topic table once and keeps that
 * cursor for the adapter, for setTopicIdList and for checkContent. It then starts a fetch through
 * refresh, and the fetch's onPostExecute rebuilds the id array and the empty-content notice from
 * the same cursor. The loading dialog is built on first use in onCreateDialog. A clear-cache
 * button deletes the cached picture folder after the user confirms.
 */
package com.priteza.pic.news;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.priteza.doit.all.DoitAll;
import com.priteza.pic.news.adapter.TopicListAdapter;
import com.priteza.pic.news.db.PageParser;
import com.priteza.pic.news.db.PicNewsTopic;
import com.priteza.pic.news.util.DialogOkCancel;
import com.priteza.pic.news.util.NormalUtil;
import com.priteza.pic.news.util.SDCardUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

public class TopicList extends Activity implements View.OnClickListener {

	private Context mContext;

	/**
	 * One cursor over the whole topic table, shared by the adapter, setTopicIdList and
	 * checkContent; it is opened in onCreate and closed in onDestroy.
	 */
	private Cursor mCursor;

	private TopicListAdapter mAdapter;
	
	private ProgressDialog mDialog;

	private ListView mListView;

	/**
	 * Set only when refresh actually starts a fetch, so it stays null while the network is
	 * unavailable.
	 */
	private AsyncTask<Integer, Integer, Integer> mLoadTask;

	public static final String CLICK_POSITION = "click_position";
	public static final String TOPIC_ID_LIST = "topic_id_list";

	/**
	 * Topic ids in cursor row order, sent with the tapped position so the next screen can map a
	 * position to an id.
	 */
	private int[] mTopicIdList;

	private static final int LOADING_DIALOG_KEY = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DoitAll.getInstance(this).setAppId("YOUR_APP_ID", "YOUR_APP_SECRET");
		DoitAll.getInstance(this).setIconId(R.drawable.ic_launcher);

		setContentView(R.layout.topic_list);

		mContext = this;
		
		findViewById(R.id.refresh).setOnClickListener(this);
		findViewById(R.id.clear_cache).setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.list);

		mCursor = getContentResolver().query(PicNewsTopic.Columns.CONTENT_URI, null, null, null, null);
		
		setTopicIdList();
		checkContent();

		// A missing or empty table starts a fetch at once, with the loading dialog shown over the
		// screen.
		if (mCursor == null || mCursor.getCount() <= 0) {
			refresh();
		}
		mAdapter = new TopicListAdapter(mContext, mCursor);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mContext, AllPicNewsActivity.class);
				intent.putExtra(CLICK_POSITION, position);
				intent.putExtra(TOPIC_ID_LIST, mTopicIdList);
				startActivity(intent);
			}
		});
		
		// A fetch that the empty table started above is not started twice.
		if (mLoadTask == null) {
			findViewById(R.id.refresh).performClick();
		}
		
		//检测网络是否更新
		UmengUpdateAgent.update(this);
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCursor != null) {
			mCursor.close();
		}
		
		// cancel(true) may interrupt the running fetch, and a cancelled AsyncTask does not run
		// onPostExecute, so no toast or dialog call reaches the destroyed activity.
		if(mLoadTask != null){
			mLoadTask.cancel(true);
		}
	}

	private void refresh() {
		// When offline, only a toast is shown; the notice, the dialog and mLoadTask are left
		// unchanged.
		if (!NormalUtil.isNetAvailable(mContext)) {
			NormalUtil.showToast(mContext, R.string.net_error);
		} else {
			findViewById(R.id.no_content_notice).setVisibility(View.GONE);
			showDialog(LOADING_DIALOG_KEY);
			
			mLoadTask = new AsyncTask<Integer, Integer, Integer>() {
				@Override
				protected Integer doInBackground(Integer... params) {
					PageParser pp = new PageParser();
					return pp.getNewTopics(mContext);
				}

				@Override
				protected void onPostExecute(Integer result) {
					// Dismisses only while the dialog is still showing, because setCancelable lets
					// the user close it with back before the fetch ends.
					if(mDialog != null && mDialog.isShowing()){
						dismissDialog(LOADING_DIALOG_KEY);
					}
					// Example: a result of 3 shows has_new_topic formatted with 3 and rebuilds the
					// id array; 0 or a negative value only shows no_new_topic.
					if (result <= 0) {
						NormalUtil.showToast(mContext, R.string.no_new_topic);
					} else {
						NormalUtil
								.showToast(mContext, String.format(getString(R.string.has_new_topic), result));
						setTopicIdList();
					}
					// Runs in both branches, so the notice that was hidden when the fetch began
					// comes back if the table is still empty.
					checkContent();

					super.onPostExecute(result);
				}
			};
			mLoadTask.execute(0);
		}
	}

	/**
	 * Rebuilds mTopicIdList in cursor row order, so a list position is also an index into this
	 * array. A missing or empty cursor gives an empty array.
	 */
	private void setTopicIdList() {
		if (mCursor == null) {
			mTopicIdList = new int[0];
			return;
		}
		mTopicIdList = new int[mCursor.getCount()];
		// Walking every row moves the cursor, so its position is saved here and restored
		// afterwards.
		int savedPosition = mCursor.getPosition();
		if (mCursor.moveToFirst()) {
			int i = 0;
			do {
				mTopicIdList[i++] = mCursor.getInt(mCursor.getColumnIndex("topic_id"));
			} while (mCursor.moveToNext());
		}
		mCursor.moveToPosition(savedPosition);
	}

	private void checkContent() {
		if (mCursor == null || mCursor.getCount() <= 0) {
			findViewById(R.id.no_content_notice).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.no_content_notice).setVisibility(View.GONE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The field dialog is built once and reused by every later showDialog with this key.
		// Unknown ids return null.
		ProgressDialog dialog = null;
		switch (id) {
		case LOADING_DIALOG_KEY: {
			if (this.mDialog == null) {
				this.mDialog = new ProgressDialog(mContext);
				this.mDialog.setMessage(getString(R.string.data_loading));
				this.mDialog.setIndeterminate(true);
				this.mDialog.setCancelable(true);
			}
			dialog = this.mDialog;
			break;
		}
		}
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.refresh:
			refresh();
			break;
		case R.id.clear_cache:
			showClearCacheDialog();
			break;
		}	
	}

	private void showClearCacheDialog() {
		final DialogOkCancel dialog = new DialogOkCancel(this, R.style.dialog);
		dialog.show();
		
		dialog.setOnOkBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With the cached files gone, PicNewsAdapter finds no file under PIC_PATH and
				// falls back to its placeholder and a new download.
				SDCardUtil.deleteFolderFile(NormalUtil.PIC_PATH, true);
				NormalUtil.showToast(mContext, R.string.clear_cache_success);
				dialog.dismiss();
			}
		});
	}
}
