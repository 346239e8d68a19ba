/*
 * Response carrying one author's comics, parsed from the comic_list array.
 */
package com.qualatec.nciyuan.net.bean;

import com.qualatec.nciyuan.vo.Comic;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 作者的漫画列表应答
 */
public class ComicsForAuthorResult extends BaseResponseMessage {
	private ArrayList<Comic> comics = new ArrayList<Comic>();

	@Override
	public void createFromJSON(JSONObject json) {
		// Replaces the initial empty list with the parsed one.
		comics = Comic.listFromJSON(json.optJSONArray("comic_list"));
	}

	public ArrayList<Comic> getComics() {
		return comics;
	}
}
