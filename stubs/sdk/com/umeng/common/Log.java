/* Stand-in for the Umeng common SDK logger: forwards to android.util.Log. */
package com.umeng.common;

public class Log {

	private Log() {
	}

	public static void e(String tag, String msg, Exception e) {
		android.util.Log.e(tag, msg, e);
	}
}
