/*
 * Drives QQ sign-in through the Tencent SDK, then logs in or registers with the app's server.
 * login() starts an SDK login, or logs out if a session is already valid. On SDK success it saves
 * the token, shows a progress dialog and chains into requestQQUserInfo, which fetches the QQ
 * nickname and sends an OpenLoginReqMessage with platform 1. mQQLoginCallBack closes the dialog
 * and branches on the server code: "0" saves the user, "-3" opens ModifyNickNameAcitivity, and any
 * other code logs out. The Tencent instance is static and shared. token, dialog and qqUserInfo
 * belong to each helper and are set in login for the later callbacks to read.
 */
package com.qualatec.nciyuan.QQLogin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.qualatec.nciyuan.NciyuanUserInfo;
import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.dialog.RollProgressDialog;
import com.qualatec.nciyuan.log.Logger;
import com.qualatec.nciyuan.net.bean.BaseRequestMessage;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask;
import com.qualatec.nciyuan.util.Tools;
import com.qualatec.nciyuan.view.ToastShow;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentQQHelper {

	public static final String TAG = TencentQQHelper.class.getSimpleName();

	private Context context;
	/**
	 * Created by whichever of the constructor or getmTencent runs first, and then reused with the
	 * context that created it.
	 */
	private static Tencent mTencent = null;
	private static final String SCOPE = "get_simple_NciyuanUserInfo";
	private static final String APP_ID = "YOUR_QQ_APP_ID";
	/**
	 * Set only after a login completes, so requestQQUserInfo must not run before login has
	 * succeeded.
	 */
	private UserInfo qqUserInfo;
	private TencentQQToken token = null;
	private AlertDialog dialog;

	/**
	 * The context must be an Activity, because login and the server callback cast it.
	 */
	public TencentQQHelper(Context context) {
		this.context = context;
		if (mTencent == null) {
			mTencent = Tencent.createInstance(APP_ID, context);
		}
	}

	public void login() {
		// With a valid session this call acts as a logout toggle rather than a fresh login.
		if (!mTencent.isSessionValid()) {
			Logger.d(TAG, "login");
			mTencent.login((Activity) context, SCOPE, new BaseUIListener() {
				@Override
				protected void doComplete(JSONObject obj) {
					Logger.d(TAG, "login openid=" + obj.optString("openid"));
					token = new TencentQQToken();
					dialog = RollProgressDialog.showNetDialog(context);
					dialog.setMessage("QQ登陆正在进行后台注册");
					dialog.show();
					// A missing key skips the setters after it: if expires_in is absent, openid
					// and access_token are set, yet the token is still saved and the chain
					// continues.
					try {
						token.setOpenid(obj.getString("openid"));
						token.setAccess_token(obj.getString("access_token"));
						token.setExpires_in(obj.getString("expires_in"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					QQTokenKeeper.writeAccessToken(context, token);
					// Built from the SDK's own QQToken, not from the token object filled above.
					qqUserInfo = new UserInfo(context, mTencent.getQQToken());
					requestQQUserInfo(token);
				}
			});
		} else {
			Logger.d(TAG, "logout");
			Tools.tencentLogout(mTencent, context);
		}
	}

	public void requestQQUserInfo(final TencentQQToken token) {
		qqUserInfo.getUserInfo(new BaseUIListener() {
			@Override
			protected void doComplete(JSONObject obj) {
				Logger.d(TAG, "getUserInfo obj=" + obj.toString());
				// If the reply lacks "nickname", null is sent as the nickname.
				String nickname=null;
				try {
					nickname = obj.getString("nickname");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// 开始登陆操作并注册
				BaseAsyncTask openTask = new BaseAsyncTask(mQQLoginCallBack);
				// 1 marks QQ, matching setLoginType(1) and the platform extra below.
				OpenLoginReqMessage loginReqMessage = new OpenLoginReqMessage(
						1, token.getOpenid(), token.getAccess_token(), nickname);
				openTask.execute(loginReqMessage);
			}

			@Override
			public void onError(UiError e) {
				// No server request follows an error or cancel, so the dialog shown in login must
				// be closed here.
				dialog.dismiss();
				super.onError(e);
			}

			@Override
			public void onCancel() {
				dialog.dismiss();
				super.onCancel();
			}
		});
	}

	BaseAsyncTask.CallBack mQQLoginCallBack = new BaseAsyncTask.CallBack() {

		public void onResult(BaseResponseMessage result, String messageId) {
			OpenLoginResult openLoginResult = (OpenLoginResult) result;
			// Dismissed before branching, so every outcome closes the dialog.
			dialog.dismiss();
			// The server wants a different nickname: the host closes, QQ is logged out, and the
			// nickname screen gets the token so it can resend the login.
			if (result.getRes_code().equals("-3")) { // 返回-3时去修改昵称
				((Activity) context).finish();
				// 退出qq账号
				Tools.tencentLogout(mTencent, context);
				ToastShow.showMessage(result.getMessage());
				// token is set only in login's doComplete, so it is null if requestQQUserInfo ran
				// without that path on this helper.
				if (token == null) {
					Logger.d(TAG, "token is null");
				} else {
					Intent intent = new Intent(context,
							ModifyNickNameAcitivity.class);
					intent.putExtra("platform", 1);
					intent.putExtra("openId", token.getOpenid());
					intent.putExtra("accessToken", token.getAccess_token());
					context.startActivity(intent);
				}
			} else if (result.getRes_code().equals("0")) {
				String userId = openLoginResult.getUser_id();
				String nickName = openLoginResult.getNick_name();
				Logger.d(TAG, "userId=" + userId + "\nnickName=" + nickName);
				NciyuanUserInfo.getUser().setLoginType(1);
				NciyuanUserInfo.getUser().setUser_id(userId);
				NciyuanUserInfo.getUser().setUserName(nickName);
				NciyuanUserInfo.getUser().setAccessToken(openLoginResult.getAccess_token());
				MobclickAgent.onEvent(context, "login",
						nickName);
				WorkInfo.put("user_id", userId);
				WorkInfo.put("user_name", nickName);
				((Activity) context).finish();
			} else {
				// Logging out means the next login() call starts a fresh SDK login instead of
				// toggling to logout.
				Tools.tencentLogout(mTencent, context);
				ToastShow.showMessage(result.getMessage());
			}
		}

		@Override
		public BaseResponseMessage onCreate() {
			return new OpenLoginResult();
		}
	};

	/**
	 * 自定义监听器实现IUiListener接口后，需要实现的3个方法
	 * onComplete完成 onError错误 onCancel取消
	 */
	public class BaseUIListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			// Casts every SDK response to JSONObject; subclasses override doComplete, not
			// onComplete.
			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject obj) {
		}

		@Override
		public void onError(UiError e) {
			Toast.makeText(context, e.errorMessage, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(context, "取消操作", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Lets code without a helper instance reach the same shared Tencent object, creating it if
	 * needed.
	 */
	public static Tencent getmTencent(Context mContext) {
		if (mTencent == null) {
			mTencent = Tencent.createInstance(APP_ID, mContext);
		}
		return mTencent;
	}
}
