/* Stand-in for the Tencent QQ SDK: callback interface for sign-in and API calls. */
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
