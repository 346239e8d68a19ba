/* Stand-in for the Tencent QQ SDK: signs in at once with a local stand-in identity; no network. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {

	private static final String TAG = "Tencent";
	private static final String EXPIRES_IN = "7776000";

	private final QQToken token;
	private boolean sessionValid = false;

	private Tencent(String appId) {
		token = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public boolean isSessionValid() {
		return sessionValid;
	}

	/**
	 * Completes on the caller's thread with openid "qq-openid-" + appId and a fresh access token.
	 */
	public void login(Activity activity, String scope, IUiListener listener) {
		String openId = "qq-openid-" + token.getAppId();
		String accessToken = UUID.randomUUID().toString().replace("-", "");
		JSONObject response = new JSONObject();
		try {
			response.put("ret", 0);
			response.put("openid", openId);
			response.put("access_token", accessToken);
			response.put("expires_in", EXPIRES_IN);
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage(), null));
			return;
		}
		sessionValid = true;
		Log.d(TAG, "login: stand-in session for " + openId);
		listener.onComplete(response);
	}

	public void logout(Context context) {
		sessionValid = false;
		Log.d(TAG, "logout");
	}

	public QQToken getQQToken() {
		return token;
	}
}
