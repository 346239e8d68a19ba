/*
 * Requests the recommended-app list; the call takes no parameters, so it sends an empty JSON
 * object.
 */
package com.qualatec.nciyuan.net.bean;

/**
 * 获取推荐应用列表
 */
public class GetApkList extends BaseRequestMessage {
	@Override
	public MessagType getType() {
		return MessagType.Req_apk_list;
	}

	@Override
	public String getParams() {
		return "{}";
	}
}
