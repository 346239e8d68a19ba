/*
 * Parses the comic-detail answer's "info" object into a Comic; getInfo returns null when it is
 * missing or fails to parse.
 */
package com.qualatec.nciyuan.net.bean;

import com.qualatec.nciyuan.vo.Comic;

import org.json.JSONObject;

/**
 * 漫画详情应答
 */
public class GetComicResult extends BaseResponseMessage {
	private Comic info;

	@Override
	public void createFromJSON(JSONObject json) {
		JSONObject object = json.optJSONObject("info");
		if (object == null)
			return;
		try {
			info = new Comic();
			info.createFromJSON(object);
		} catch (Exception e) {
			// Resetting to null hides a partly filled Comic from callers after a parse error.
			e.printStackTrace();
			info = null;
		}
	}

	public Comic getInfo() {
		return info;
	}
}
