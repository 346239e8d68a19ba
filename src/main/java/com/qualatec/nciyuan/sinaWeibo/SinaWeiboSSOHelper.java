/*
 * Runs a Sina Weibo login in three asynchronous steps that share the accessToken and dialog
 * fields. The constructor starts OAuth authorization. AuthListener then parses and saves the token
 * and requests the user's profile. UserRequstListener reads screen_name from that profile and
 * sends an open-login request through BaseAsyncTask. mWeiboLoginCallBack handles the server's
 * reply by storing the user or starting ModifyNickNameAcitivity, and then finishes the calling
 * Activity.
 */
package com.qualatec.nciyuan.sinaWeibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.qualatec.nciyuan.NciyuanUserInfo;
import com.qualatec.nciyuan.QQLogin.ModifyNickNameAcitivity;
import com.qualatec.nciyuan.QQLogin.OpenLoginReqMessage;
import com.qualatec.nciyuan.QQLogin.OpenLoginResult;
import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.dialog.RollProgressDialog;
import com.qualatec.nciyuan.log.Logger;
import com.qualatec.nciyuan.net.bean.BaseRequestMessage;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask;
import com.qualatec.nciyuan.view.ToastShow;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SinaWeiboSSOHelper {

    private static final String TAG = SinaWeiboSSOHelper.class.getSimpleName();
	
	/**
	 * This must be an Activity, because the login callback casts it in order to finish it.
	 */
	private Context context;

    private AuthListener authListener;

    /**
     * Set in AuthListener.onComplete. The profile request and the login callback read its uid and
     * token from it.
     */
    private Oauth2AccessToken accessToken;

    /**
     * Created only in AuthListener.onComplete and dismissed by the later steps on each handled
     * outcome.
     */
    private AlertDialog dialog;

    // Weibo Web Authorize object
    private WeiboAuth weiboAuth;

    // Your App Key from Sina Weibo Open Platform
    private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";

    // Redirect URL contained in your Weibo App Settings Page
    private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";

    // Scope for Authorize
    private static final String SCOPE = "email";

     
    /**
     * Authorization begins as soon as the helper is built, so each instance represents one login
     * attempt.
     */
    public SinaWeiboSSOHelper(Context context){
    	this.context = context;

        weiboAuth = new WeiboAuth(context, APP_KEY, REDIRECT_URL, SCOPE);
	 	authListener = new AuthListener();
        weiboAuth.anthorize(authListener);
    }
    
    
    private class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            Logger.d(TAG, "onComplete");
            accessToken = Oauth2AccessToken.parseAccessToken(values);
            // The progress dialog is shown before the token is checked; an invalid session
            // closes it again.
            dialog = RollProgressDialog.showNetDialog(context);
            dialog.setMessage("微博登陆正在进行后台注册");
            dialog.show();

            // With a valid session the token is saved, and the uid string is parsed to a long for
            // the profile lookup. For example, "123" becomes 123L.
            if (accessToken != null && accessToken.isSessionValid()) {

            	SinaAccessTokenKeeper.writeAccessToken(context, accessToken);

            	UsersAPI usersAPI = new UsersAPI(accessToken);
                usersAPI.show(Long.parseLong(accessToken.getUid()), new UserRequstListener());
            } else {
                // An invalid session ends the flow here, so the dialog shown above is closed
                // again.
                dialog.dismiss();
                Toast.makeText(context, "微博授权失败", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onWeiboException(WeiboException e) {
            // Authorization errors and cancellation only show a toast. No dialog exists yet at
            // this point because it is created only in onComplete.
            Logger.d(TAG, "onWeiboException:" + e.getMessage());
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Logger.d(TAG, "onCancel() 取消授权");
            Toast.makeText(context, "取消授权", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 微博 OpenAPI 回调接口。
     */
    private class UserRequstListener implements RequestListener {

        @Override
        public void onComplete(String response) {
            Logger.d(TAG, "response=" + response);
            // An empty response does nothing and ends the flow at this step.
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject userInfo = new JSONObject(response);
                    BaseAsyncTask openTask = new BaseAsyncTask(mWeiboLoginCallBack);
                    // The request carries 2, the Weibo uid, the Weibo token and the profile's
                    // screen_name. If screen_name is missing, getString throws a JSONException,
                    // which is handled below.
                    OpenLoginReqMessage loginReqMessage = new OpenLoginReqMessage(2, accessToken.getUid(), accessToken.getToken(), userInfo.getString("screen_name"));
                    openTask.execute(new BaseRequestMessage[]{loginReqMessage});
                    
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialog.dismiss();
                    Toast.makeText(context, "微博用户信息有误", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            dialog.dismiss();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

		public void onComplete4binary(ByteArrayOutputStream responseOS) {
		}

		public void onIOException(IOException e) {
			Log.e(TAG, e.getMessage());
		}

		public void onError(WeiboException e) {
			Log.e(TAG, e.getMessage());
		}
    }
    
    /**
     * Branches on res_code: "-3" routes to the nickname screen, "0" completes the login, and any
     * other code only shows the server message.
     */
    BaseAsyncTask.CallBack mWeiboLoginCallBack = new BaseAsyncTask.CallBack() {
		
		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			// The cast depends on onCreate below returning an OpenLoginResult as the response
			// object.
			OpenLoginResult openLoginResult = (OpenLoginResult) result;
			dialog.dismiss();
			// The Activity is finished and the message shown first. If there is no token, nothing
			// more happens. Otherwise ModifyNickNameAcitivity is started with platform 2 and the
			// Weibo uid and token.
			if(result.getRes_code().equals("-3")){
				((Activity)context).finish();
				ToastShow.showMessage(result.getMessage());
				if(accessToken == null){
					Logger.d(TAG, "token is null");
					return;
				}
				Intent intent = new Intent(context,ModifyNickNameAcitivity.class);
				intent.putExtra("platform", 2);
				intent.putExtra("openId", accessToken.getUid());
				intent.putExtra("accessToken", accessToken.getToken());
				context.startActivity(intent);
			}else if(!result.getRes_code().equals("0")){
				// The Activity stays open so that the user can retry.
				ToastShow.showMessage(result.getMessage());
			}else{
				String userId = openLoginResult.getUser_id();
				String nickName = openLoginResult.getNick_name();
				Logger.d(TAG, "userId="+userId+"\nnickName="+nickName);
				
				// The user session takes login type 2 and the server's access token, not the Weibo
				// token. Only the id and nickname are persisted through WorkInfo.
				NciyuanUserInfo.getUser().setLoginType(2);
				NciyuanUserInfo.getUser().setUser_id(userId);
				NciyuanUserInfo.getUser().setUserName(nickName);
				NciyuanUserInfo.getUser().setAccessToken(openLoginResult.getAccess_token());
				MobclickAgent.onEvent(context,"login",nickName);//友盟统计
				//持久化存储到本地
				WorkInfo.put("user_id", userId);
				WorkInfo.put("user_name", nickName);
				((Activity)context).finish();
			}
		}

		@Override
		public BaseResponseMessage onCreate() {
			return new OpenLoginResult();
		}
	};
	
}
