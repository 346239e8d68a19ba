/*
 * Response with the server's favorites, each built by Favorite.createFromJSON from one entry of
 * favorite_list.
 */
package com.qualatec.nciyuan.net.bean;

import com.qualatec.nciyuan.vo.Favorite;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步收藏应答：云端的收藏列表
 */
public class FavoriteAsyncResult extends BaseResponseMessage {
	private ArrayList<Favorite> favorite_list = new ArrayList<Favorite>();

	@Override
	public void createFromJSON(JSONObject json) {
		JSONArray array = json.optJSONArray("favorite_list");
		// A missing array leaves the list empty. An entry that throws JSONException is skipped,
		// and the rest are still added.
		for (int i = 0; array != null && i < array.length(); i++) {
			try {
				Favorite favorite = new Favorite();
				favorite.createFromJSON(array.getJSONObject(i));
				favorite_list.add(favorite);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public ArrayList<Favorite> getFavorite_list() {
		return favorite_list;
	}
}
