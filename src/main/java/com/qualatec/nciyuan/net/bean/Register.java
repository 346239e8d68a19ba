/*
 * Registration request that sends name, nickname, password and code as one JSON object. Each field
 * left unset is omitted from the body, because org.json drops null values.
 */
package com.qualatec.nciyuan.net.bean;

import org.json.JSONObject;

/**
 * 注册，password为Base64编码
 */
public class Register extends BaseRequestMessage {
	private String name;
	private String nick_name;
	private String password;
	private String code;

	@Override
	public MessagType getType() {
		return MessagType.Req_register;
	}

	@Override
	public String getParams() {
		JSONObject object = new JSONObject();
		try {
			object.put("name", name);
			object.put("nick_name", nick_name);
			object.put("password", password);
			// The code is sent as a plain string alongside the account fields.
			object.put("code", code);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNick_name(String nick_name) {
		this.nick_name = nick_name;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
