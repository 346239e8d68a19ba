/*
 * Parses the server's reply to an open-platform login. createFromJSON stores the integer res_code
 * (as text) and the message in the base class. Only when the code is 0 does it read access_token,
 * nick_name and user_id from the nested "param" object.
 */
package com.qualatec.nciyuan.QQLogin;

import com.qualatec.nciyuan.log.Logger;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;

import org.json.JSONObject;

public class OpenLoginResult extends BaseResponseMessage {
	public static final String TAG = OpenLoginResult.class.getSimpleName();
	
	/**
	 * These fields stay null for any non-zero code.
	 */
	private String  access_token;
	private String user_id;
	private String nick_name;
	
	@Override
	public void createFromJSON(JSONObject json) {
		JSONObject paramJsonObject;
		Logger.d(TAG, "res_code="+json.optInt("res_code"));
		// optInt yields 0 when res_code is absent or not numeric, so such a reply takes the
		// success branch below.
		int resCode = json.optInt("res_code");
		String resMessage = json.optString("message");
		// Stored as text, so -3 becomes "-3", which callers compare with equals.
		super.setRes_code(""+resCode);
		super.setMessage(resMessage);
		
		if (resCode == 0) {
			// A code-0 reply must include "param", since the reads below use it directly; each
			// missing field becomes "".
			paramJsonObject = json.optJSONObject("param");
			this.access_token = paramJsonObject.optString("access_token","");
			this.nick_name = paramJsonObject.optString("nick_name","");
			this.user_id = paramJsonObject.optString("user_id","");
		}
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getNick_name() {
		return nick_name;
	}

	public void setNick_name(String nick_name) {
		this.nick_name = nick_name;
	}
}
