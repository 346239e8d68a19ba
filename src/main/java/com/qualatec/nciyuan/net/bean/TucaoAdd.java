/*
 * Request that posts a tucao for one image. It sends chapter, comic, image and user ids, the
 * nickname, the text and the x/y position as string fields of one JSON object. Fields left null
 * are dropped from the body.
 */
package com.qualatec.nciyuan.net.bean;

import org.json.JSONObject;

/**
 * 添加吐槽，x、y为吐槽在图片上的位置
 */
public class TucaoAdd extends BaseRequestMessage {
	private String chapter_id;
	private String comic_id;
	private String image_id;
	private String nick_name;
	private String user_id;
	private String tucao_content;
	private String x;
	private String y;

	@Override
	public MessagType getType() {
		return MessagType.Req_tucao_add;
	}

	@Override
	public String getParams() {
		JSONObject object = new JSONObject();
		try {
			object.put("chapter_id", chapter_id);
			object.put("comic_id", comic_id);
			object.put("image_id", image_id);
			object.put("nick_name", nick_name);
			object.put("user_id", user_id);
			object.put("tucao_content", tucao_content);
			// The position travels as JSON strings, not numbers: setX("120") sends "x":"120". What
			// x and y mean depends on the coordinate mode described in AddTucaoView.
			object.put("x", x);
			object.put("y", y);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	public void setChapter_id(String chapter_id) {
		this.chapter_id = chapter_id;
	}

	public void setComic_id(String comic_id) {
		this.comic_id = comic_id;
	}

	public void setImage_id(String image_id) {
		this.image_id = image_id;
	}

	public void setNick_name(String nick_name) {
		this.nick_name = nick_name;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public void setTucao_content(String tucao_content) {
		this.tucao_content = tucao_content;
	}

	public void setX(String x) {
		this.x = x;
	}

	public void setY(String y) {
		this.y = y;
	}

	/**
	 * Only the text and position can be read back after the fields are set.
	 */
	public String getTucao_content() {
		return tucao_content;
	}

	public String getX() {
		return x;
	}

	public String getY() {
		return y;
	}
}
