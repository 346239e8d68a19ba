/* Stand-in for the Umeng update SDK: answers "no update" unless a test sets standInStatus; no network. */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

	private static final String TAG = "UmengUpdateAgent";
	private static UmengUpdateListener mListener;
	/** The answer of every check; only a test sets it. */
	public static int standInStatus = UpdateStatus.No;

	private UmengUpdateAgent() {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		mListener = listener;
	}

	/** Checks for an update; the stand-in answers standInStatus. */
	public static void update(Context context) {
		Log.d(TAG, "update: status " + standInStatus);
		if (mListener != null)
			mListener.onUpdateReturned(standInStatus);
	}
}
