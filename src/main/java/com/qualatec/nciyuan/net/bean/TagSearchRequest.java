/*
 * Requests the discover-page tag list; it has no parameters and sends an empty JSON object.
 */
package com.qualatec.nciyuan.net.bean;

/**
 * 获取发现页的标签列表
 */
public class TagSearchRequest extends BaseRequestMessage {
	@Override
	public MessagType getType() {
		return MessagType.Req_discover_tag;
	}

	@Override
	public String getParams() {
		return "{}";
	}
}
