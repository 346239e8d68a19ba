/*
 * A serializable record of one recommended app, filled by createFromJSON and read through getters;
 * a few fields also have setters. Parsing never throws. Missing strings become empty, a missing
 * size becomes 0, and apk_image_urls stays an empty array unless the key holds an array.
 */
package com.qualatec.nciyuan.vo;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推荐应用
 */
public class AppInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String apk_id;
	private String apk_name;
	private String apk_cover_url;
	private String comic_author;
	private String recommend;
	private String app_package;
	private String apk_download_url;
	private String apk_desc;
	private String[] apk_image_urls = new String[0];
	private long app_size;

	public void createFromJSON(JSONObject object) {
		apk_id = object.optString("apk_id");
		apk_name = object.optString("apk_name");
		apk_cover_url = object.optString("apk_cover_url");
		comic_author = object.optString("comic_author");
		recommend = object.optString("recommend");
		app_package = object.optString("app_package");
		// Unlike the other strings, a missing download url stays null, so callers can tell an
		// absent url from an empty one.
		apk_download_url = object.optString("apk_download_url", null);
		apk_desc = object.optString("apk_desc");
		JSONArray urls = object.optJSONArray("apk_image_urls");
		if (urls != null) {
			// A present array replaces the default with a new array of the same length, holding
			// one entry per item.
			apk_image_urls = new String[urls.length()];
			for (int i = 0; i < urls.length(); i++) {
				apk_image_urls[i] = urls.optString(i);
			}
		}
		app_size = object.optLong("app_size");
	}

	public String getApk_id() {
		return apk_id;
	}

	public String getApk_name() {
		return apk_name;
	}

	public String getApk_cover_url() {
		return apk_cover_url;
	}

	public String getComic_author() {
		return comic_author;
	}

	public String getRecommend() {
		return recommend;
	}

	public String getApp_package() {
		return app_package;
	}

	public String getApk_download_url() {
		return apk_download_url;
	}

	public void setApk_download_url(String apk_download_url) {
		this.apk_download_url = apk_download_url;
	}

	public String getApk_desc() {
		return apk_desc;
	}

	public void setApk_desc(String apk_desc) {
		this.apk_desc = apk_desc;
	}

	public String[] getApk_image_urls() {
		// Returns the field itself, so changes made by a caller show up here.
		return apk_image_urls;
	}

	public void setApk_image_urls(String[] apk_image_urls) {
		this.apk_image_urls = apk_image_urls;
	}

	public long getApp_size() {
		return app_size;
	}

	public void setApp_size(long app_size) {
		this.app_size = app_size;
	}
}
