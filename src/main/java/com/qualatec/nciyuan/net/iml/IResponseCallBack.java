package com.qualatec.nciyuan.net.iml;

/**
 * 应答回调
 */
public interface IResponseCallBack<T> {
	/**
	 * Receives the response t together with a message id.
	 */
	void onResponse(T t, String messageId);
}
