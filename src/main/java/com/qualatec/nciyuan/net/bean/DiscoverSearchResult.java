/*
 * Reads comic_num, which is 0 when absent, and turns each object in "comic_list" into a Comic,
 * appended in array order. A bad entry is logged and skipped, so books can hold fewer items than
 * comic_num. A second createFromJSON call appends to books rather than replacing them.
 */
package com.qualatec.nciyuan.net.bean;

import com.qualatec.nciyuan.vo.Comic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索应答结果
 * 
 */
public class DiscoverSearchResult extends BaseResponseMessage {
	private int comic_num;
	private ArrayList<Comic> books = new ArrayList<Comic>();

	public int getComic_num() {
		return comic_num;
	}

	public void setComic_num(int comic_num) {
		this.comic_num = comic_num;
	}

	public ArrayList<Comic> getBooks() {
		return books;
	}

	public void setBooks(ArrayList<Comic> books) {
		this.books = books;
	}

	@Override
	public void createFromJSON(JSONObject object) {
		comic_num = object.optInt("comic_num");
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
