package com.qualatec.nciyuan.net.bean;

import com.qualatec.nciyuan.NciyuanUserInfo;

import org.json.JSONObject;

/**
 * Favorite-sync request whose only parameter is the user id. The id is read from the current user
 * when the object is built, at the same moment the base constructor reads it.
 */
public class FavoriteAsync extends BaseRequestMessage {
	public static final String TAG = FavoriteAsync.class.getSimpleName();

	@Override
	public MessagType getType() {
		return MessagType.Req_favorite_sync;
	}

	@Override
	public String getParams() {
		JSONObject object = new JSONObject();
		try {
			object.put("user_id", user_id);
		} catch (Exception e) {

		}
		return object.toString();
	}

	private String user_id;

	public FavoriteAsync() {
		user_id = NciyuanUserInfo.getUser().getUserID();
	}
}
