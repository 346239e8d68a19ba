/*
 * Welcome-sync request whose only parameter is the time passed to the constructor. That time is
 * sent under "time" inside param.
 */
package com.qualatec.nciyuan.net.bean;

import com.umeng.common.Log;

import org.json.JSONObject;

/**
 * 欢迎信息请求消息
 * 
 */
public class WelcomeRequestMessage extends BaseRequestMessage {
	public static final String TAG = WelcomeRequestMessage.class.getSimpleName();

	@Override
	public MessagType getType() {
		return MessagType.Req_Sync_Wlc;
	}

	@Override
	public String getParams() {
		JSONObject object = new JSONObject();
		try {
			object.put("time", mTime);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return object.toString();
	}

	String mTime;

	public WelcomeRequestMessage(String time) {
		// super() fills token, user and id before mTime is set.
		super();
		this.mTime = time;
	}

}
