/*
 * Keeps one shared progress dialog in a static field. Each showNetDialog overload ends in the
 * four-argument form, which dismisses any dialog still showing, creates and shows a new one, and
 * returns it. dismissNetDialog closes the current dialog and forgets it.
 */
package com.qualatec.nciyuan.app.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * 网络请求时的等待框；同一时刻只有一个，dismissNetDialog关闭它
 */
public class RollProgressDialog {
	/**
	 * Static, so it keeps a reference to the dialog, and through it the Context, until
	 * dismissNetDialog clears it.
	 */
	private static ProgressDialog mDialog;

	public static AlertDialog showNetDialog(Context context) {
		return showNetDialog(context, true, "正在加载，请稍候...");
	}

	public static AlertDialog showNetDialog(Context context, String message) {
		return showNetDialog(context, true, message);
	}

	public static AlertDialog showNetDialog(Context context, boolean cancelable) {
		return showNetDialog(context, cancelable, "正在加载，请稍候...");
	}

	public static AlertDialog showNetDialog(Context context, boolean cancelable, String message) {
		// A new request's dialog replaces the old one, and a dialog returned to an earlier caller
		// is already dismissed.
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		mDialog = new ProgressDialog(context);
		mDialog.setMessage(message);
		mDialog.setCancelable(cancelable);
		// Touches outside never close it; the back key does only when cancelable is true.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
		return mDialog;
	}

	/**
	 * context is not used; the current dialog is closed whichever screen asks.
	 */
	public static void dismissNetDialog(Context context) {
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		mDialog = null;
	}
}
