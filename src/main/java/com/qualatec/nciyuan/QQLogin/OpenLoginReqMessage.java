/*
 * Builds the request body for signing in with a third-party account. The constructor captures
 * platform, open id, access token and nick name, getParams serialises them as a JSON object under
 * snake_case keys, and getType returns MessagType.Req_open_longin.
 */
package com.qualatec.nciyuan.QQLogin;

import com.qualatec.nciyuan.net.bean.BaseRequestMessage;
import com.qualatec.nciyuan.net.bean.MessagType;

import org.json.JSONObject;

/**
 * 第三方登录：platform 1 QQ，2 微博
 */
public class OpenLoginReqMessage extends BaseRequestMessage {
	private int platform;
	private String openId;
	private String accessToken;
	private String nickName;

	public OpenLoginReqMessage(int platform, String openId, String accessToken, String nickName) {
		this.platform = platform;
		this.openId = openId;
		this.accessToken = accessToken;
		this.nickName = nickName;
	}

	@Override
	public MessagType getType() {
		return MessagType.Req_open_longin;
	}

	@Override
	public String getParams() {
		JSONObject object = new JSONObject();
		// A failing put is only logged, and the string returned below then holds just the fields
		// added before it. A null field is left out, since org.json's put removes a key whose
		// value is null.
		try {
			object.put("platform", platform);
			object.put("open_id", openId);
			object.put("access_token", accessToken);
			object.put("nick_name", nickName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object.toString();
	}
}
