/*
 * Parses the "comic_list" array into Comic objects, each meant to carry its last chapter.
 */
package com.qualatec.nciyuan.net.bean;

import com.qualatec.nciyuan.vo.Comic;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 漫画最后更新章节的应答，每部漫画带last_chapter
 */
public class LastupdateForComicsResult extends BaseResponseMessage {
	private ArrayList<Comic> comics = new ArrayList<Comic>();

	@Override
	public void createFromJSON(JSONObject json) {
		// Replaces the list set at construction with whatever Comic.listFromJSON returns for the
		// array.
		comics = Comic.listFromJSON(json.optJSONArray("comic_list"));
	}

	public ArrayList<Comic> getComics() {
		return comics;
	}
}
