/*
 * Request for one recommended app's details. It sends the chosen id as {"apk_id": ...}, and an
 * unset id leaves the key out.
 */
package com.qualatec.nciyuan.net.bean;

import org.json.JSONObject;

/**
 * 获取推荐应用详情
 */
public class GetApkDetail extends BaseRequestMessage {
	private String apk_id;

	@Override
	public MessagType getType() {
		return MessagType.Req_apk_detail;
	}

	@Override
	public String getParams() {
		JSONObject object = new JSONObject();
		try {
			// With org.json, putting a null value removes the key, so an unset id gives "{}".
			object.put("apk_id", apk_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	public void setApk_id(String apk_id) {
		this.apk_id = apk_id;
	}
}
