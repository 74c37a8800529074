/*
 * Shows the picture news items of one topic in a list, picked by an index into an array of topic
 * ids passed in the launching intent, and lets the user step to the previous or next topic.
 * getData queries the content provider for the current topic's items. When there are none and the
 * network is up, it shows a progress dialog and runs a background task that fetches items through
 * PageParser, then refreshes the list. The cursor, adapter, list and position are shared by
 * getData, the click handler and the task callback, while checkContent shows or hides the empty
 * notice based on the cursor's row count.
 */
package com.priteza.pic.news;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priteza.pic.news.adapter.PicNewsAdapter;
import com.priteza.pic.news.db.PageParser;
import com.priteza.pic.news.db.PicNews;
import com.priteza.pic.news.db.PicNewsTopic;
import com.priteza.pic.news.util.NormalUtil;
import com.jallatix.android.agg.view.AdSageLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AllPicNewsActivity extends Activity implements View.OnClickListener
{
	private Context mContext;
	
	/**
	 * Index into mTopicIdList; getData only queries while it is within 0 to length minus one.
	 */
	private int mPos;
	private int mTopicIdList[];
	private Cursor mCursor;
	private ListView mListView;
	private PicNewsAdapter mAdapter;
	private ProgressDialog mDialog;
	/**
	 * Key passed to showDialog and dismissDialog, and matched in onCreateDialog.
	 */
	private static final int LOADING_DIALOG_KEY = 1;
	private AsyncTask<Integer, Integer, Integer> mLoadTask;
	
	//广告
	private String yourPublishId ="YOUR_PUBLISH_ID";
    private AdSageLayout adSageLayout;  //Banner广告条
    public static final String PUBLISHER_ID = "YOUR_PUBLISHER_ID"; //互动广告
    public static final String InlinePPID = "YOUR_INLINE_PPID"; //互动广告
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mContext = this;
		// Falls back to 0, the first topic, when the intent carries no position.
		mPos = getIntent().getIntExtra(TopicList.CLICK_POSITION, 0);
		mTopicIdList = getIntent().getIntArrayExtra(TopicList.TOPIC_ID_LIST);
		

		//查找UI控件
		setContentView(R.layout.all_pic_news_detail);
		mListView = (ListView) findViewById(R.id.list);
		
		// Runs before the adapter exists, so getData's changeCursor calls are skipped here by
		// their null checks, and the adapter is then built on the cursor it left in mCursor.
		getData();
		
		mAdapter = new PicNewsAdapter(mContext, mCursor);
		mListView.setAdapter(mAdapter);
		
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.forward).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		findViewById(R.id.support).setOnClickListener(this);
		
		findViewById(R.id.ctrl_bar).setVisibility(View.GONE);
		
        initAd();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
	    MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Cancelling the task means its onPostExecute is not delivered after the activity is gone.
		if(mCursor != null)
			mCursor.close();
		if(mLoadTask != null)
			mLoadTask.cancel(true);
        if(adSageLayout != null) adSageLayout.destroy();
	}
	
	private void initAd()
	{
		adSageLayout = new AdSageLayout(this, yourPublishId);
        LinearLayout layout = (LinearLayout) findViewById(R.id.ad_ll);
        layout.addView(adSageLayout);
	}
	
	private void getData()
	{
		if(mPos >= 0 && mPos < mTopicIdList.length)
		{
			//如果已经有游标，就关闭它
			if(mCursor != null)
				mCursor.close();
			
			//根据期刊索引查询出新闻的信息
			mCursor = getContentResolver().query(PicNews.Columns.CONTENT_URI, 
					null, "topic_id=" + mTopicIdList[mPos], null, null);
			
			// Sets the empty notice from the local query before deciding whether to fetch
			// remotely.
			checkContent(); //查询完毕，检查一下是否有内容
			
			if(mCursor == null || mCursor.getCount() <= 0) //没有结果，尝试去网上寻找
			{
				if(!NormalUtil.isNetAvailable(mContext)) //没有网络连接的话，就退出
				{
					NormalUtil.showToast(mContext, R.string.net_error);
					// With no network, still show the empty list, the title and the empty notice before
					// leaving.
					if(mAdapter != null)
						mAdapter.changeCursor(mCursor);
					setTopicName();
					checkContent();
					return;
				}
				
				//隐藏空提示
				findViewById(R.id.no_content_notice).setVisibility(View.GONE);
				// The first showDialog call makes the framework call onCreateDialog, which builds
				// mDialog.
				showDialog(LOADING_DIALOG_KEY); //显示读入对话框
				
				//开启异步任务去取数据
				final int topicId = mTopicIdList[mPos];
				mLoadTask = new AsyncTask<Integer, Integer, Integer>(){
					@Override
					protected Integer doInBackground(Integer... params) 
					{
						PageParser pp = new PageParser();
						return pp.getPicNews(mContext, topicId);
					}
					
					@Override
					protected void onPostExecute(Integer result) 
					{
						//结束读入对话框
						if(mDialog != null && mDialog.isShowing())
						{
							dismissDialog(LOADING_DIALOG_KEY);
						}
						
						// A count of zero or less is treated as failure; a result of 5, for
						// example, fills the has_new_pic_news message with 5.
						if(result <= 0) //载入失败
						{
							NormalUtil.showToast(mContext, R.string.data_loading_error);
						}
						else
						{
							NormalUtil.showToast(mContext, String.format(getString(
									R.string.has_new_pic_news), result));
							
							mAdapter.notifyDataSetChanged();
							mListView.setSelection(0);
						}
						
						checkContent();
						
						super.onPostExecute(result);
					}
				};
				mLoadTask.execute(0);
			}
			
			// Runs whether or not a fetch was started, so the list always switches to the new
			// topic's cursor and scrolls to the top.
			if(mAdapter != null)
				mAdapter.changeCursor(mCursor);
			mListView.setSelection(0);
			
			//设置期刊的名字
			setTopicName();
		}
	}
	
	//设置期刊的名字
	private void setTopicName()
	{
		//根据TopicId查找期刊的名字
		Cursor c = getContentResolver().query(PicNewsTopic.Columns.CONTENT_URI, 
				new String[] {"topic_name"}, 
				"topic_id=" + mTopicIdList[mPos], null, null);
		
		String shownName = getString(R.string.default_topic_name);
		if(c != null) //查到了
		{
			if(c.moveToFirst())
			{
				String topicName = c.getString(0);
				
				// The reluctant pattern finds the first 【...】 segment, and the substring drops
				// both one-character brackets, so "x【Cats】y" shows "Cats". Without a match, the
				// default name is kept.
				Pattern pattern = Pattern.compile("【.*?】");  
			    Matcher m = pattern.matcher(topicName);  
			    
			    if(m.find())
			    	shownName = topicName.substring(m.start() + 1, m.end() - 1);
			}
			
			c.close();
		}
		
		((TextView) findViewById(R.id.title)).setText(shownName);
	}
	
	//检查内容
	private void checkContent()
	{
		if(mCursor != null && mCursor.getCount() > 0) //有内容，就隐藏空提示
		{
			findViewById(R.id.no_content_notice).setVisibility(View.GONE);
		}
		else //没有内容，就显示空提示
		{
			findViewById(R.id.no_content_notice).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
		case LOADING_DIALOG_KEY: //显示对话框
			// Built once and reused by later showDialog calls. It is cancelable, so the back key
			// can dismiss it while the task keeps running.
			if(mDialog == null)
			{
				mDialog = new ProgressDialog(mContext);
				mDialog.setMessage(getString(R.string.data_loading));
				mDialog.setIndeterminate(true);
				mDialog.setCancelable(true);
			}
			dialog = mDialog;
			break;
		}
		return dialog;
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.back: //返回上一层
			finish();
			break;
		case R.id.forward: //向前翻页
			// Position 0 is the first topic, so there is nothing earlier to load.
			if(mPos == 0) //如果已经在第一页，就提示出来
			{
				NormalUtil.showToast(mContext, R.string.first_issue);
			}
			else
			{
				mPos--;
				getData();
			}
			break;
		case R.id.next: //向后翻页
			// The last valid index is length minus one, so next stops there rather than leaving
			// the range.
			if(mPos == mTopicIdList.length - 1) //如果已经在最后一页，就提示一下
			{
				NormalUtil.showToast(mContext, R.string.last_issue);
			}
			else
			{
				mPos++;
				getData();
			}
			break;
		}
	}
}
