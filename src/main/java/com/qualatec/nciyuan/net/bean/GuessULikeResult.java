/*
 * Fills books with one Comic per object in "comic_list", in array order. A missing list leaves
 * books empty. An entry that fails to parse is logged and skipped while the rest are still read.
 */
package com.qualatec.nciyuan.net.bean;

import com.qualatec.nciyuan.vo.Comic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 猜你喜欢
 * 
 */
public class GuessULikeResult extends BaseResponseMessage {
	private List<Comic> books = new ArrayList<Comic>();

	public List<Comic> getBooks() {
		return books;
	}

	@Override
	public void createFromJSON(JSONObject object) {
		JSONArray array = object.optJSONArray("comic_list");
		if (array == null) {
			return;
		}
		int len = array.length();
		for (int i = 0; i < len; i++) {
			try {
				Comic book = new Comic();
				book.createFromJSON(array.getJSONObject(i));
				books.add(book);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
