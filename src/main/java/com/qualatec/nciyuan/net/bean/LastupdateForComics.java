/*
 * Batch request for the last updated chapter of several comics. Ids gather in a JSON array that
 * getParams wraps as {"comic_ids": [...]}.
 */
package com.qualatec.nciyuan.net.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 根据comicid批量获取其最后更新章节
 */
public class LastupdateForComics extends BaseRequestMessage {
	private JSONArray comic_ids = new JSONArray();

	@Override
	public MessagType getType() {
		return MessagType.Req_lastupdate_for_comics;
	}

	@Override
	public String getParams() {
		JSONObject object = new JSONObject();
		try {
			object.put("comic_ids", comic_ids);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	/**
	 * Appends in call order and keeps duplicates, e.g. addComicId(3) then addComicId(7) sends
	 * {"comic_ids":[3,7]}.
	 */
	public void addComicId(int comicId) {
		comic_ids.put(comicId);
	}
}
