/*
 * Reads the login answer's token, user id, nickname and author_time; RegisterResult reuses this
 * parsing.
 */
package com.qualatec.nciyuan.net.bean;

import org.json.JSONObject;

/**
 * 登录应答
 */
public class LoginResult extends BaseResponseMessage {
	private String token;
	private String user_id;
	private String nick_name;
	private long author_time;

	@Override
	public void createFromJSON(JSONObject json) {
		// Missing string fields become null rather than "", so callers can test them with a null
		// check.
		token = json.optString("token", null);
		user_id = json.optString("user_id", null);
		nick_name = json.optString("nick_name", null);
		// A missing author_time reads as -1.
		author_time = json.optLong("author_time", -1);
	}

	public String getToken() {
		return token;
	}

	public String getUser_id() {
		return user_id;
	}

	public String getNick_name() {
		return nick_name;
	}

	public long getAuthor_time() {
		return author_time;
	}
}
