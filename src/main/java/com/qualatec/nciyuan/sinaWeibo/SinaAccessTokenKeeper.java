/*
 * Saves a Weibo OAuth token to private shared preferences under a fixed file name.
 */
package com.qualatec.nciyuan.sinaWeibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 保存微博授权信息
 */
public class SinaAccessTokenKeeper {
	private static final String PREFERENCES_NAME = "com_qualatec_nciyuan_weibo";

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Stores uid, token and the value of getExpiresTime, the last under the key "expires_in".
		// commit writes synchronously on the calling thread.
		pref.edit().putString("uid", token.getUid())
				.putString("access_token", token.getToken())
				.putLong("expires_in", token.getExpiresTime()).commit();
	}
}
