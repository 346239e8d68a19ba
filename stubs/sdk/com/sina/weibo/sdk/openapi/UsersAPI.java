/* Stand-in for the Sina Weibo SDK users API: returns a stand-in profile at once; no network. */
package com.sina.weibo.sdk.openapi;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI {

	/** Screen name reported by show; tests may change it. */
	public static String standInScreenName = "微博读者";

	private final Oauth2AccessToken accessToken;

	public UsersAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	/** Completes on the caller's thread with a JSON string holding "id" and "screen_name". */
	public void show(long uid, RequestListener listener) {
		if (accessToken == null || !accessToken.isSessionValid()) {
			listener.onWeiboException(new WeiboException("access token is not valid"));
			return;
		}
		JSONObject user = new JSONObject();
		try {
			user.put("id", uid);
			user.put("screen_name", standInScreenName);
		} catch (JSONException e) {
			listener.onWeiboException(new WeiboException(e.getMessage()));
			return;
		}
		listener.onComplete(user.toString());
	}
}
