/*
 * Asks the user to rate the app. show first marks key as true in the given preferences. The
 * positive button opens the package's store page through a market: URI. The negative button,
 * labelled with EXIT, finishes the activity only when exit is true.
 */
package com.qualatec.nciyuan.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * 评分邀请，只出现一次：显示时在prefs中记下key。exit为true时关闭后退出界面
 */
public class MarkExitDialog {
	/**
	 * Static, so a label set through setEXIT applies to every later dialog in the process.
	 */
	private static String EXIT = "残忍地退出";

	/** 设置拒绝按钮的文字 */
	public static void setEXIT(String exit) {
		EXIT = exit;
	}

	public static AlertDialog show(final Activity activity, SharedPreferences preferences,
			String key, final boolean exit) {
		// Saved before the dialog appears, so the flag is set however the dialog is closed.
		preferences.edit().putBoolean(key, true).commit();
		return new AlertDialog.Builder(activity).setTitle("给个好评吧")
				.setMessage("喜欢n次元漫画吗？去给我们打个分吧！")
				.setPositiveButton("去评分", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If no app handles market: links, the launch throws
						// ActivityNotFoundException. It is only logged, and the user stays on the
						// current screen.
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse("market://details?id=" + activity.getPackageName())));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton(EXIT, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// When exit is false, declining just closes the dialog.
						if (exit)
							activity.finish();
					}
				}).show();
	}
}
