/* Stand-in for the Sina Weibo SDK: error reported to Weibo listeners. */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
