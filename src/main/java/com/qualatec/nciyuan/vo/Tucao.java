/*
 * A comment placed at point (x, y) on an image. createFromJSON reads only the content and the
 * coordinates, giving "" and 0 for missing keys. image_id comes only through setImage_id and is
 * never read back here.
 */
package com.qualatec.nciyuan.vo;

import org.json.JSONObject;

/**
 * 吐槽：图片上某点的一条评论
 */
public class Tucao {

	private String image_id;
	private String tucao_content;
	private int x;
	private int y;

	public void createFromJSON(JSONObject object) {
		tucao_content = object.optString("tucao_content");
		x = object.optInt("x");
		y = object.optInt("y");
	}

	public void setImage_id(String image_id) {
		this.image_id = image_id;
	}

	public String getTucao_content() {
		return tucao_content;
	}

	public void setTucao_content(String tucao_content) {
		this.tucao_content = tucao_content;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
}
