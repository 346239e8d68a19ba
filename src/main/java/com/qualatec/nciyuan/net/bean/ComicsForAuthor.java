/*
 * Request for an author's comics. getParams turns the author id, page size and page number into
 * the JSON parameter string.
 */
package com.qualatec.nciyuan.net.bean;

import org.json.JSONObject;

/**
 * 获取作者的其他漫画，分页
 */
public class ComicsForAuthor extends BaseRequestMessage {
	private String author_id;
	private int count;
	private int page;

	@Override
	public MessagType getType() {
		return MessagType.Req_comics_for_author;
	}

	@Override
	public String getParams() {
		JSONObject object = new JSONObject();
		try {
			object.put("author_id", author_id);
			object.put("count", count);
			object.put("page", page);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Example: author_id a1, count 10 and page 2 give {"author_id":"a1","count":10,"page":2}.
		// An unset author_id is left out, because putting null removes the key.
		return object.toString();
	}

	public void setAuthor_id(String author_id) {
		this.author_id = author_id;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setPage(int page) {
		this.page = page;
	}
}
