/* Stand-in for the Sina Weibo SDK: authorises at once with a local stand-in identity; no network. */
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

public class WeiboAuth {

	private static final String TAG = "WeiboAuth";
	private static final String EXPIRES_IN = "157679999";

	private final String appKey;

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
	}

	/**
	 * Completes on the caller's thread with a numeric uid derived from the app key and a fresh
	 * access token.
	 */
	public void anthorize(WeiboAuthListener listener) {
		int hash = appKey == null ? 0 : appKey.hashCode();
		Bundle values = new Bundle();
		values.putString("uid", String.valueOf(hash & 0x7fffffff));
		values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
		values.putString("expires_in", EXPIRES_IN);
		Log.d(TAG, "anthorize: stand-in uid " + values.getString("uid"));
		listener.onComplete(values);
	}
}
