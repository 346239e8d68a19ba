/*
 * Shows a confirmation dialog and finishes the given activity only when the user taps the exit
 * button. Cancel just closes the dialog, and the shown dialog is returned.
 */
package com.qualatec.nciyuan.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * 退出确认
 */
public class ExitDialog {

	public static AlertDialog show(final Activity activity) {
		return new AlertDialog.Builder(activity).setTitle("提示").setMessage("确定要退出n次元漫画吗？")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).setNegativeButton("取消", null).show();
	}
}
