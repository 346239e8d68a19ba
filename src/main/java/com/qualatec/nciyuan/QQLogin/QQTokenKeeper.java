/*
 * Stores a QQ authorisation token in the private SharedPreferences file named by PREFERENCES_NAME,
 * writing openid, access_token and expires_in as strings in one committed edit.
 */
package com.qualatec.nciyuan.QQLogin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存QQ登录授权信息
 */
public class QQTokenKeeper {
	private static final String PREFERENCES_NAME = "com_qualatec_nciyuan_qq";

	/**
	 * Each field goes under a fixed key. commit writes synchronously, so the values are saved when
	 * the method returns.
	 */
	public static void writeAccessToken(Context context, TencentQQToken token) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		pref.edit().putString("openid", token.getOpenid())
				.putString("access_token", token.getAccess_token())
				.putString("expires_in", token.getExpires_in()).commit();
	}
}
