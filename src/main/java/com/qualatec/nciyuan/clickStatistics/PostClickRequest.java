/*
 * Builds the click-count request for one comic, typed req_comic_click_add, whose params are a JSON
 * object holding comic_id.
 */
package com.qualatec.nciyuan.clickStatistics;

import com.qualatec.nciyuan.net.bean.BaseRequestMessage;
import com.qualatec.nciyuan.net.bean.MessagType;

import org.json.JSONObject;

public class PostClickRequest extends BaseRequestMessage {

	private String bookId;

	public PostClickRequest(String bookId){
		this.bookId = bookId;
	}

	@Override
	public MessagType getType() {
		return MessagType.req_comic_click_add;
	}

	@Override
	public String getParams() {
		JSONObject object = new JSONObject();
		try {
			object.put("comic_id", bookId);
		} catch (Exception e) {
			// If put fails, an empty JSON object is sent instead.
			object = new JSONObject();
		}
		return object.toString();
	}

}
