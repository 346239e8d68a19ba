/*
 * Parses the tucao list for one image together with the image id the server echoes back.
 */
package com.qualatec.nciyuan.net.bean;

import com.qualatec.nciyuan.vo.Tucao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一张图片的吐槽应答
 */
public class TucaoByImageResult extends BaseResponseMessage {
	private String image_id;
	private List<Tucao> tucao_list = new ArrayList<Tucao>();

	@Override
	public void createFromJSON(JSONObject json) {
		// Without a fallback, optString yields "" rather than null when image_id is missing.
		image_id = json.optString("image_id");
		JSONArray array = json.optJSONArray("tucao_list");
		// A missing "tucao_list" leaves the list empty. Items are appended in server order, so
		// each instance should parse only once.
		for (int i = 0; array != null && i < array.length(); i++) {
			Tucao tucao = new Tucao();
			tucao.createFromJSON(array.optJSONObject(i));
			tucao_list.add(tucao);
		}
	}

	public String getImage_id() {
		return image_id;
	}

	public List<Tucao> getTucao_list() {
		return tucao_list;
	}
}
