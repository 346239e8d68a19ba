/* Stand-in for the Umeng update SDK: never finds an update; no network. */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

	private static final String TAG = "UmengUpdateAgent";
	private static UmengUpdateListener mListener;

	private UmengUpdateAgent() {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		mListener = listener;
	}

	/** Checks for an update; the stand-in always answers UpdateStatus.No. */
	public static void update(Context context) {
		Log.d(TAG, "update: no update available");
		if (mListener != null)
			mListener.onUpdateReturned(UpdateStatus.No);
	}
}
