/* Stand-in for the Tencent QQ SDK: the session's token, known by its app id. */
package com.tencent.connect.auth;

public class QQToken {

	private String appId;

	public QQToken(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}
}
