/*
 * INIT keeps the application context, which showMessage uses for each short toast, so INIT must
 * run before any message.
 */
package com.qualatec.nciyuan.view;

import android.content.Context;
import android.widget.Toast;

/**
 * 全局提示，INIT后可在任何界面调用
 */
public class ToastShow {
	private static Context mContext;

	public static void INIT(Context context) {
		mContext = context.getApplicationContext();
	}

	public static void showMessage(String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	}
}
