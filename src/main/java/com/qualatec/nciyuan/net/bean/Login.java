/*
 * Account login request. It sends name and password as a JSON object, and fields never set are
 * left out of it.
 */
package com.qualatec.nciyuan.net.bean;

import org.json.JSONObject;

/**
 * 账号登录，password为Base64编码
 */
public class Login extends BaseRequestMessage {
	private String name;
	private String password;

	@Override
	public MessagType getType() {
		return MessagType.Req_Login;
	}

	@Override
	public String getParams() {
		JSONObject object = new JSONObject();
		try {
			object.put("name", name);
			// The password goes out exactly as set; no encoding is applied here.
			object.put("password", password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
