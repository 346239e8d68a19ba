/*
 * Holds the signed-in user's name, token, id, last auth time and login type in one lazily created
 * shared instance. Every string field starts as "nciyuan", which setUser_id treats as the
 * signed-out id, and WorkInfo fills the instance from saved preferences when the app starts.
 */
package com.qualatec.nciyuan;

import com.qualatec.nciyuan.db.DBFavoriteUtil;

public class NciyuanUserInfo {
	/**
	 * Created on the first getUser() call and reused afterwards; the private constructor keeps
	 * getUser() as the only way to get it.
	 */
	private static NciyuanUserInfo mUser;
	private String user_name = "nciyuan";
	private String access_token = "nciyuan";
	private String user_id = "nciyuan";
	/**
	 * Stays -1 until set, which matches the -1 WorkInfo.getLong returns for a missing key.
	 */
	private long auth_time = -1;
	private int loginType = 0;
	// 是否允许使用移动网络
	public static boolean allow_mobile_net = false;

	public static NciyuanUserInfo getUser() {
		if (mUser == null) {
			mUser = new NciyuanUserInfo();
		}
		return mUser;
	}

	private NciyuanUserInfo() {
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
	 * Passing "nciyuan" also deletes the favourite records marked as deleted and starts the async
	 * favourite cleanup; a null id throws NullPointerException at equals, after the field has
	 * already been set.
	 */
	public void setUser_id(String user_id) {
		this.user_id = user_id;
		if (user_id.equals("nciyuan")) {
			DBFavoriteUtil.deleteAllIsDelete();
			DBFavoriteUtil.cleanFavoriteAsy();
		}
	}

	/**
	 * 用户授权方式0代表未认证、1代表微博、2代表QQ
	 * 
	 * @return
	 */
	public int getLoginType() {
		return loginType;
	}

	/**
	 * 用户授权方式0代表未认证、1代表微博、2代表QQ
	 */
	public void setLoginType(int login_type) {
		this.loginType = login_type;
	}

}
