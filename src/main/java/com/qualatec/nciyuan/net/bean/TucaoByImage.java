/*
 * Requests all tucao for one image, sending {"image_id": ...}; the key is left out while the id is
 * unset.
 */
package com.qualatec.nciyuan.net.bean;

import org.json.JSONObject;

/**
 * 获取一张图片的吐槽
 */
public class TucaoByImage extends BaseRequestMessage {
	private String image_id;

	@Override
	public MessagType getType() {
		return MessagType.Req_tucao_by_image;
	}

	@Override
	public String getParams() {
		JSONObject object = new JSONObject();
		try {
			object.put("image_id", image_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	public void setImage_id(String image_id) {
		this.image_id = image_id;
	}
}
