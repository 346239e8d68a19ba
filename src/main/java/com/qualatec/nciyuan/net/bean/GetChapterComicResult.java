/*
 * Builds a Chapter from the "chapter" object of the answer; getChapter returns null when that
 * object is absent or fails to parse.
 */
package com.qualatec.nciyuan.net.bean;

import com.qualatec.nciyuan.vo.Chapter;

import org.json.JSONObject;

/**
 * 章节应答，带全部图片
 */
public class GetChapterComicResult extends BaseResponseMessage {
	private Chapter chapter;

	@Override
	public void createFromJSON(JSONObject json) {
		JSONObject object = json.optJSONObject("chapter");
		if (object == null)
			return;
		try {
			chapter = new Chapter();
			chapter.createFromJSON(object);
		} catch (Exception e) {
			e.printStackTrace();
			chapter = null;
		}
	}

	public Chapter getChapter() {
		return chapter;
	}
}
