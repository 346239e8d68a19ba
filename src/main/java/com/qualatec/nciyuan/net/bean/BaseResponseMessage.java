/*
 * Holds the result code, message text and message id that every response has. Subclasses fill
 * their own fields from the response JSON in createFromJSON.
 */
package com.qualatec.nciyuan.net.bean;

import org.json.JSONObject;

/**
 * 基础应答消息：res_code "0"为成功，message为说明，id为所应答的消息id
 */
public abstract class BaseResponseMessage {
	private String res_code;
	private String message;
	private String messageId;

	public abstract void createFromJSON(JSONObject json);

	public String getRes_code() {
		return res_code;
	}

	public void setRes_code(String res_code) {
		this.res_code = res_code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
}
