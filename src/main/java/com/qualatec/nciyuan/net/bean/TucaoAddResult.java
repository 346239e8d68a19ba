/*
 * The answer to adding a tucao needs no extra parsing; callers check res_code and message.
 */
package com.qualatec.nciyuan.net.bean;

import org.json.JSONObject;

/**
 * 添加吐槽应答，只有res_code和message
 */
public class TucaoAddResult extends BaseResponseMessage {

	@Override
	public void createFromJSON(JSONObject json) {
	}
}
