/*
 * Lets the user pick the reading orientation. onCreate ticks one of two boxes from the stored
 * "orientation" value. Tapping either label or box calls choose, which stores the value, returns
 * it as a RESULT_OK extra and closes the screen.
 */
package com.qualatec.nciyuan.app.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;

import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.base.BaseActivity;
import com.qualatec.nciyuan.hd.R;

/**
 * 阅读屏幕方向选择：0横屏，1竖屏(Configuration.ORIENTATION_PORTRAIT)，
 * 存入"orientation"并以同名extra返回
 */
public class ScreenOrientationSettingActivity extends BaseActivity {
	public static final String TAG = ScreenOrientationSettingActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ncy_activity_screen_setting);
		setTitle("屏幕方向");

		// Any stored value other than ORIENTATION_PORTRAIT, including landscape's 0, ticks the
		// landscape box.
		boolean portrait = WorkInfo.getInt("orientation") == Configuration.ORIENTATION_PORTRAIT;
		((CheckBox) findViewById(R.id.cb_landscape)).setChecked(!portrait);
		((CheckBox) findViewById(R.id.cb_portrait)).setChecked(portrait);

		OnClickListener landscapeListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				choose(0);
			}
		};
		OnClickListener portraitListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				choose(Configuration.ORIENTATION_PORTRAIT);
			}
		};
		// Label and checkbox share one listener, so tapping either chooses the same value. The
		// checkbox's own toggle does not matter, because the screen finishes.
		findViewById(R.id.tv_landscape).setOnClickListener(landscapeListener);
		findViewById(R.id.cb_landscape).setOnClickListener(landscapeListener);
		findViewById(R.id.tv_portrait).setOnClickListener(portraitListener);
		findViewById(R.id.cb_portrait).setOnClickListener(portraitListener);
	}

	private void choose(int orientation) {
		// Saved before returning, so the setting persists even if the caller ignores the result.
		WorkInfo.put("orientation", orientation);
		Intent data = new Intent();
		data.putExtra("orientation", orientation);
		setResult(RESULT_OK, data);
		finish();
	}
}
