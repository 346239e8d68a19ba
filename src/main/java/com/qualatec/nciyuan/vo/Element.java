/*
 * A recommend slot read from JSON: an int position and the comic it shows. getInt and
 * getJSONObject throw JSONException on a missing key, so a slot without index or comic aborts the
 * parse.
 */
package com.qualatec.nciyuan.vo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐位：位置序号和它展示的漫画(或标签)
 */
public class Element implements Serializable {
	private static final long serialVersionUID = 1L;

	private int index;
	private Comic comic;

	public void createFromJSON(JSONObject object) throws JSONException {
		index = object.getInt("index");
		comic = new Comic();
		comic.createFromJSON(object.getJSONObject("comic"));
	}

	public int getIndex() {
		return index;
	}

	public Comic getComic() {
		return comic;
	}
}
