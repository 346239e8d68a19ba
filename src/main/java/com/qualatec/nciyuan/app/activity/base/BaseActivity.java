/*
 * Base for screens with the shared title bar. setTitle writes into the bar's text view when the
 * layout has one and otherwise falls back to the window title. onBack, wired to a view click, acts
 * like the back key.
 */
package com.qualatec.nciyuan.app.activity.base;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.qualatec.nciyuan.hd.R;

/**
 * 界面基类：标题栏(ncy_commend_title)的标题与返回
 */
public class BaseActivity extends Activity {
	protected final String TAG = getClass().getSimpleName();

	/** 设置标题栏的标题，没有标题栏时设置窗口标题 */
	public void setTitle(String title) {
		// Must run after setContentView; before that, findViewById returns null and the window
		// title is set instead.
		TextView tv = (TextView) findViewById(R.id.tv_commend_title);
		if (tv != null)
			tv.setText(title);
		else
			super.setTitle(title);
	}

	/** 标题栏的返回 */
	public void onBack(View v) {
		onBackPressed();
	}
}
