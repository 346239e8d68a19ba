/*
 * Converts the "tag_list" array of the answer into DiscoverTag objects in server order.
 */
package com.qualatec.nciyuan.net.bean;

import com.qualatec.nciyuan.vo.DiscoverTag;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 标签列表应答
 */
public class TagSearchResult extends BaseResponseMessage {
	private ArrayList<DiscoverTag> tag_list = new ArrayList<DiscoverTag>();

	@Override
	public void createFromJSON(JSONObject json) {
		JSONArray array = json.optJSONArray("tag_list");
		// A missing array leaves the list empty. Entries are appended to the existing list, so
		// parse once per instance.
		for (int i = 0; array != null && i < array.length(); i++) {
			DiscoverTag tag = new DiscoverTag();
			tag.createFromJSON(array.optJSONObject(i));
			tag_list.add(tag);
		}
	}

	public ArrayList<DiscoverTag> getTag_List() {
		return tag_list;
	}
}
