/* Stand-in for the Umeng analytics SDK: records events locally; no network. */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	/**
	 * Every event reported so far, as "eventId:label" (for a map, the label is the map's
	 * entries in key order, e.g. "{app_name=Foo}"). Tests may read or clear it.
	 */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	private MobclickAgent() {
	}

	public static void updateOnlineConfig(Context context) {
		Log.d(TAG, "updateOnlineConfig: nothing to fetch in the stand-in");
	}

	public static void onEvent(Context context, String eventId, String label) {
		record(eventId + ":" + label);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		String label = map == null ? "null" : new TreeMap<String, String>(map).toString();
		record(eventId + ":" + label);
	}

	private static void record(String event) {
		events.add(event);
		Log.d(TAG, "onEvent " + event);
	}
}
