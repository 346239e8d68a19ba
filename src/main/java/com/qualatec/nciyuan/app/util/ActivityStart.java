/*
 * Opens screens from an activity: reading through ReadLoadingActivity, a plain start, and a
 * no-network dialog that links to the wireless settings.
 */
package com.qualatec.nciyuan.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.qualatec.nciyuan.app.activity.ReadLoadingActivity;

/**
 * 界面跳转
 */
public class ActivityStart {

	/** 开始阅读：先经ReadLoadingActivity取得章节，intent带comic、chapter_index、page */
	public static void startReadActivity(Activity activity, Intent intent) {
		// Overrides any component the caller set, so callers only need to fill the extras.
		intent.setClass(activity, ReadLoadingActivity.class);
		activity.startActivity(intent);
	}

	public static void startActivity(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}

	/** 没有网络时提醒，可去设置网络 */
	public static void remindNoneNet(final Activity activity) {
		new AlertDialog.Builder(activity).setTitle("网络不可用").setMessage("当前没有可用的网络，请检查网络设置")
				.setPositiveButton("设置网络", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system wireless settings. The cancel button has no listener
						// and only closes the dialog.
						activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}).setNegativeButton("取消", null).show();
	}
}
