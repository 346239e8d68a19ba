/*
 * Parses the app-detail answer into one AppInfo, filled from the "app_info" object.
 */
package com.qualatec.nciyuan.net.bean;

import com.qualatec.nciyuan.vo.AppInfo;

import org.json.JSONObject;

/**
 * 推荐应用详情应答
 */
public class GetApkDetailResult extends BaseResponseMessage {
	private AppInfo appInfo;

	@Override
	public void createFromJSON(JSONObject json) {
		JSONObject object = json.optJSONObject("app_info");
		// If "app_info" is missing or not an object, appInfo stays null and callers get null.
		if (object != null) {
			appInfo = new AppInfo();
			appInfo.createFromJSON(object);
		}
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}
}
