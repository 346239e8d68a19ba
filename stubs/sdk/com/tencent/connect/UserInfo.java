/* Stand-in for the Tencent QQ SDK: returns a stand-in user profile at once; no network. */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	/** Nickname reported by getUserInfo; tests may change it. */
	public static String standInNickname = "QQ读者";

	public UserInfo(Context context, QQToken token) {
	}

	/** Completes on the caller's thread. */
	public void getUserInfo(IUiListener listener) {
		JSONObject response = new JSONObject();
		try {
			response.put("ret", 0);
			response.put("nickname", standInNickname);
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage(), null));
			return;
		}
		listener.onComplete(response);
	}
}
