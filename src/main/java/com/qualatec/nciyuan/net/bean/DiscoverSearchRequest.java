/*
 * Search request by tag id or keyword; getParams puts both into one JSON object.
 */
package com.qualatec.nciyuan.net.bean;

import org.json.JSONObject;

/**
 * 按标签或关键字搜索漫画
 */
public class DiscoverSearchRequest extends BaseRequestMessage {
	private String tag_id;
	private String keyword;

	@Override
	public MessagType getType() {
		return MessagType.Req_discover_search;
	}

	@Override
	public String getParams() {
		JSONObject object = new JSONObject();
		try {
			object.put("tag_id", tag_id);
			object.put("keyword", keyword);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A field left null is omitted, because org.json removes a key that is put with a null
		// value. So a keyword-only search sends just keyword.
		return object.toString();
	}

	public void setTag_id(String tag_id) {
		this.tag_id = tag_id;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
}
