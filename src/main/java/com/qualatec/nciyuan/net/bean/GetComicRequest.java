/*
 * Request for one comic's details. The id kept in bookId goes out under the key "comic_id", not
 * "bookId".
 */
package com.qualatec.nciyuan.net.bean;

import org.json.JSONObject;

/**
 * 获取漫画详情
 */
public class GetComicRequest extends BaseRequestMessage {
	private String bookId;

	@Override
	public MessagType getType() {
		return MessagType.Req_getcomic_comic;
	}

	@Override
	public String getParams() {
		JSONObject object = new JSONObject();
		try {
			object.put("comic_id", bookId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}
}
