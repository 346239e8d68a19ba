/*
 * Recommendation request with no parameters; it sends an empty JSON object.
 */
package com.qualatec.nciyuan.net.bean;

/**
 * 漫画推荐
 */
public class ComicsRecommend extends BaseRequestMessage {
	@Override
	public MessagType getType() {
		return MessagType.Req_comics_recommend;
	}

	@Override
	public String getParams() {
		return "{}";
	}
}
