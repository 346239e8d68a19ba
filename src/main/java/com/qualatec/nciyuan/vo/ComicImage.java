/*
 * Holds one page image of a chapter as read from JSON. createFromJSON fills every field with
 * optString, so a missing key gives an empty string rather than null, and the getters only read
 * those values back.
 */
package com.qualatec.nciyuan.vo;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 漫画的一页图片
 */
public class ComicImage implements Serializable {
	private static final long serialVersionUID = 1L;

	private String image_id;
	private String image_url;
	// 真实地址，为空时使用image_url
	private String real_image_url;
	// 真实地址的来源页，作为Referer
	private String capture_url;
	private String chapter_id;

	public void createFromJSON(JSONObject object) {
		image_id = object.optString("image_id");
		image_url = object.optString("image_url");
		// An absent key reads as "", so the empty case the field's comment describes arrives here
		// as an empty string, not null.
		real_image_url = object.optString("real_image_url");
		capture_url = object.optString("capture_url");
		chapter_id = object.optString("chapter_id");
	}

	public String getImage_id() {
		return image_id;
	}

	public String getImage_url() {
		return image_url;
	}

	public String getReal_image_url() {
		return real_image_url;
	}

	public String getCapture_url() {
		return capture_url;
	}

	public String getChapter_id() {
		return chapter_id;
	}
}
