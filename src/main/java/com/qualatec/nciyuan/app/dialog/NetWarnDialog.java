/*
 * Shows a warning with the given message and reports the user's choice through
 * NetState.INetCallBack: continue calls onConfirm and cancel calls onCancel.
 */
package com.qualatec.nciyuan.app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.qualatec.nciyuan.net.util.NetState;

/**
 * 移动网络提醒：继续则onConfirm，取消则onCancel
 */
public class NetWarnDialog {

	/**
	 * Not cancelable, so the back key cannot close it; one of the two buttons must be pressed.
	 */
	public static AlertDialog show(Context context, String message, final NetState.INetCallBack callBack) {
		return new AlertDialog.Builder(context).setTitle("网络提醒").setMessage(message)
				.setCancelable(false)
				.setPositiveButton("继续", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A null callback is allowed; the buttons then only close the dialog.
						if (callBack != null)
							callBack.onConfirm();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callBack != null)
							callBack.onCancel();
					}
				}).show();
	}
}
