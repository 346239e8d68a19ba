/*
 * Keeps the user's name, token, id and last auth time in one lazily created shared instance, with
 * the same fields and signed-out defaults as NciyuanUserInfo but without a login type.
 */
package com.qualatec.nciyuan;

import com.qualatec.nciyuan.db.DBFavoriteUtil;

public class UserInfo {
	/**
	 * Built on the first getUser() call; later calls return the same object.
	 */
	private static UserInfo mUser;
	private String user_name = "nciyuan";
	private String access_token = "nciyuan";
	private String user_id = "nciyuan";
	private long auth_time = -1;
	// 是否允许使用移动网络
	public static boolean allow_mobile_net = false;

	public static UserInfo getUser() {
		if (mUser == null) {
			mUser = new UserInfo();
		}
		return mUser;
	}

	private UserInfo() {
	}

	/**
	 * 上次认证时间
	 * 
	 * @return
	 */
	public long getAuth_time() {
		return auth_time;
	}

	public void setAuth_time(long auth_time) {
		this.auth_time = auth_time;
	}

	public String getUserName() {
		return user_name;
	}

	public void setUserName(String user_name) {
		this.user_name = user_name;
	}

	public String getAccessToken() {
		return access_token;
	}

	public void setAccessToken(String access_token) {
		this.access_token = access_token;
	}

	public String getUserID() {
		return user_id;
	}

	/**
	 * The field is set first, then an id of "nciyuan" clears the favourite data through
	 * DBFavoriteUtil; a null id throws NullPointerException at equals.
	 */
	public void setUser_id(String user_id) {
		this.user_id = user_id;
		if (user_id.equals("nciyuan")) {
			DBFavoriteUtil.deleteAllIsDelete();
			DBFavoriteUtil.cleanFavoriteAsy();
		}
	}

}
