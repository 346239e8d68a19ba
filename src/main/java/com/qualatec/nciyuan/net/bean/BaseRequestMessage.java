/*
 * Builds the JSON envelope that all requests share. The constructor takes the token, user id and
 * auth time from the current user, stamps the current time in milliseconds, and takes the next
 * value of a static counter as the message id. Subclasses supply the message type and a parameter
 * string. getNetMessageContent refreshes type and param from them, then copies this class's
 * declared fields into a JSON object by reflection. toBasicNameValuePairs sends that JSON under
 * the single form key "request".
 */
package com.qualatec.nciyuan.net.bean;

import com.qualatec.nciyuan.NciyuanUserInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 基础请求消息
 * 
 */
public abstract class BaseRequestMessage {
	// 固定值--定义消息类型
	private String type = "req";
	// 固定值--用户登陆后分配token
	private String token;
	// 消息id 消息标识
	private String messageId;
	// 时间戳（精确到毫秒）
	private String time;
	// 用户信息id
	private String user_id;
	// 时间戳，标识当前授权的唯一性
	private long auth_time;
	// 具体消息的参数设置
	private String param;

	/**
	 * The user values are read once here, so a later change of token reaches an existing message
	 * only through setToken.
	 */
	public BaseRequestMessage() {
		token = NciyuanUserInfo.getUser().getAccessToken();
		user_id = NciyuanUserInfo.getUser().getUserID();
		auth_time = NciyuanUserInfo.getUser().getAuth_time();
		messageId = "0";
		param = "";
		time = System.currentTimeMillis() + "";
		// The first message in the process gets id 1, and each later construction adds one; the
		// "0" set above is overwritten at once.
		autId++;
		messageId = autId + "";
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public abstract MessagType getType();

	public abstract String getParams();

	public String getId() {
		return messageId;
	}

	public void setMessageId(String id) {
		this.messageId = id;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getNetMessageContent() {
		JSONObject object = new JSONObject();
		try {
			param = getParams();
			type = getType().toString();
			// Only this base class's fields are copied, so subclass fields reach the server only
			// through param. The static autId is also a declared field and is written too.
			Field[] fs = BaseRequestMessage.class.getDeclaredFields();
			for (Field f : fs) {
				f.setAccessible(true); // 设置些属性是可以访问的
				// 字段messageId在消息中以"id"为键
				if (f.getName().equals("messageId")) {
					object.put("id", f.get(this).toString());
					continue;
				}
				// A null field makes toString throw, and the catch then replaces the whole object
				// with an empty one, so the request is sent as "{}".
				object.put(f.getName(), f.get(this).toString());
			}

		} catch (Exception e) {
			object = new JSONObject();
		}
		return object.toString();
	}

	/**
	 * 转换为请求数据Key-Value对，JSON字符串格式化。
	 */
	public List<BasicNameValuePair> toBasicNameValuePairs() {
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		param = getParams();
		type = getType().toString();
		pairs.add(new BasicNameValuePair("request", getNetMessageContent()));
		return pairs;
	}

	private static int autId = 0;
}
