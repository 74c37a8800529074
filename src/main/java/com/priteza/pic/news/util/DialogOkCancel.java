/*
 * A Dialog whose content comes from the dialog_ok_cancel layout, with setters that attach click
 * listeners to its ok and cancel views. The setters use findViewById, so they work only after
 * onCreate has set the content.
 */
package com.priteza.pic.news.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.priteza.pic.news.R;

// 消息对话框
public class DialogOkCancel extends Dialog {
    
    public DialogOkCancel(final Context context) {
    	super(context);
    }

    public DialogOkCancel(final Context context, final int theme) {
    	super(context, theme);
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_ok_cancel);
		
		//默认取消事件
		setOnCancelBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
    
    /**
     * 设置确定按钮响应事件
     * @param onClickListener
     */
    public void setOnOkBtnClickListener(final View.OnClickListener onClickListener) {
    	findViewById(R.id.ok).setOnClickListener(onClickListener);
    }
    
    /**
     * 设置取消按钮响应事件
     * @param onClickListener
     */
    public void setOnCancelBtnClickListener(final View.OnClickListener onClickListener) {
    	findViewById(R.id.cancel).setOnClickListener(onClickListener);
    }
}
