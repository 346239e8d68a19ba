/*
 * Requests the "guess you like" list; it has no parameters and sends an empty JSON object.
 */
package com.qualatec.nciyuan.net.bean;

/**
 * 猜你喜欢
 */
public class GuessULikeRequest extends BaseRequestMessage {
	@Override
	public MessagType getType() {
		return MessagType.Req_guess_ulike;
	}

	@Override
	public String getParams() {
		return "{}";
	}
}
