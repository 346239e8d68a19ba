/*
 * Writes to the Android log: d and i only when BuildConfig.DEBUG is true, e always. The
 * one-argument forms use the tag nciyuan.
 */
package com.qualatec.nciyuan.log;

import android.util.Log;

/**
 * 日志，只在调试版输出
 */
public class Logger {
	private static final String TAG = "nciyuan";
	private static final boolean DEBUG = com.qualatec.nciyuan.hd.BuildConfig.DEBUG;

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (DEBUG)
			Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (DEBUG)
			Log.i(tag, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
