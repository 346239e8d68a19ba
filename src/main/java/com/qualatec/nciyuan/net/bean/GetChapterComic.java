/*
 * Request for one chapter and its images, keyed by chapter id. It is sent as {"chapter_id": ...},
 * and the key is dropped while the id is unset.
 */
package com.qualatec.nciyuan.net.bean;

import org.json.JSONObject;

/**
 * 按章节id获取章节及其图片
 */
public class GetChapterComic extends BaseRequestMessage {
	private String chapter_id;

	@Override
	public MessagType getType() {
		return MessagType.Req_getchapter_comic;
	}

	@Override
	public String getParams() {
		JSONObject object = new JSONObject();
		try {
			object.put("chapter_id", chapter_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	public void setChapter_id(String chapter_id) {
		this.chapter_id = chapter_id;
	}
}
