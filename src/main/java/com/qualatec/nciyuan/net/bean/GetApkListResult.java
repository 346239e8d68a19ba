/*
 * Turns the "apk_list" array of the answer into AppInfo objects, kept in the order the server sent
 * them.
 */
package com.qualatec.nciyuan.net.bean;

import com.qualatec.nciyuan.vo.AppInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推荐应用列表应答
 */
public class GetApkListResult extends BaseResponseMessage {
	private ArrayList<AppInfo> appinfos = new ArrayList<AppInfo>();

	@Override
	public void createFromJSON(JSONObject json) {
		JSONArray array = json.optJSONArray("apk_list");
		// A missing array ends the loop at once and leaves the list empty. Results are appended to
		// the list made with the object, so parse once per instance.
		for (int i = 0; array != null && i < array.length(); i++) {
			AppInfo app = new AppInfo();
			app.createFromJSON(array.optJSONObject(i));
			appinfos.add(app);
		}
	}

	public ArrayList<AppInfo> getAppinfos() {
		return appinfos;
	}
}
