/*
 * Callback for click reporting. The response body is ignored; only the result code, or "failed"
 * when no response came back, is logged, and only in debug builds.
 */
package com.qualatec.nciyuan.clickStatistics;

import com.qualatec.nciyuan.log.Logger;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask;

import org.json.JSONObject;

/**
 * 点击上报的回调，应答只记日志
 */
public class PostClickTaskCallBack implements BaseAsyncTask.CallBack {

	@Override
	public BaseResponseMessage onCreate() {
		return new BaseResponseMessage() {
			@Override
			public void createFromJSON(JSONObject json) {
			}
		};
	}

	@Override
	public void onResult(BaseResponseMessage result, String messageId) {
		Logger.d("PostClick", "click " + messageId + " -> "
				+ (result == null ? "failed" : result.getRes_code()));
	}
}
