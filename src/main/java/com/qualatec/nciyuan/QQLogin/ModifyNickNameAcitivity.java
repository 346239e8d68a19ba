/*
 * Collects a nickname by hand for a third-party login and resubmits the login with it.
 * TencentQQHelper opens this screen when the server answers "-3". onCreate reads platform, openId
 * and accessToken from the launching intent. The confirm button checks the typed name and those
 * two values, then sends an OpenLoginReqMessage through a BaseAsyncTask. The callback stores the
 * returned user in NciyuanUserInfo and WorkInfo and closes the screen on code "0"; for any other
 * code it shows the server message.
 */
package com.qualatec.nciyuan.QQLogin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qualatec.nciyuan.NciyuanUserInfo;
import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.LoginActivity;
import com.qualatec.nciyuan.app.activity.base.BaseActivity;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.log.Logger;
import com.qualatec.nciyuan.net.bean.BaseRequestMessage;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask;
import com.qualatec.nciyuan.view.ToastShow;
import com.umeng.analytics.MobclickAgent;

public class ModifyNickNameAcitivity extends BaseActivity implements View.OnClickListener{
	
	public static final String TAG = ModifyNickNameAcitivity.class.getSimpleName();
	private TextView backLoginTextView;
	private Button confirmButton;
	private EditText niceNameEditText;
	private int platform;
	private String openId = null;
	private String accessToken = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ncy_modify_name);
		ToastShow.INIT(this);
    	initView();
    	setTitle("昵称修改");
		Intent intent = getIntent();
		// Defaults to 0 when the extra is missing; TencentQQHelper always passes 1 for QQ.
		platform = intent.getIntExtra("platform", 0);
		openId = intent.getStringExtra("openId");
		accessToken = intent.getStringExtra("accessToken");
		Logger.d(TAG, "openId="+openId+"\nplatform="+platform);
	}
	
	private void initView(){
		backLoginTextView = (TextView) findViewById(R.id.back_login_textview);
		backLoginTextView.setOnClickListener(this);
		niceNameEditText = (EditText) findViewById(R.id.modify_nicename_edit);
		confirmButton = (Button) findViewById(R.id.modify_bt_register);
		confirmButton.setOnClickListener(this);
	}
	
    @Override
	public void onClick(View v) {
		switch(v.getId()){
		// Opens LoginActivity without finishing this screen, so it stays on the back stack beneath
		// it.
		case R.id.back_login_textview:
			startActivity(new Intent(this, LoginActivity.class));
			break;
		case R.id.modify_bt_register:
			doModifyRegister();
			break;
		}
	}

	/**
     * 提交修改操作
     */
    private void doModifyRegister() {// 注册

		String niceName = niceNameEditText.getText().toString();
		Logger.d(TAG, "niceName="+niceName);
		// Only a zero-length name is rejected; there is no trim, so a name of only spaces passes
		// through unchanged.
		if (niceName.length() == 0) {
			niceNameEditText.setError("昵称不能为空");
			niceNameEditText.requestFocus();
		}else if (openId == null){
			Log.e(TAG, "openId is null");
		}else if(accessToken == null){
			Log.e(TAG, "accessToken is null");
		} else {
			BaseAsyncTask openTask = new BaseAsyncTask(mOpenLoginCallBack);
			// The request carries the name the user typed in place of the nickname QQ supplied.
			OpenLoginReqMessage loginReqMessage = new OpenLoginReqMessage(platform, openId, accessToken, niceName);
			openTask.execute(loginReqMessage);
		}
	}
    
    BaseAsyncTask.CallBack mOpenLoginCallBack = new BaseAsyncTask.CallBack() {
    	
    	public void onResult(BaseResponseMessage result, String messageId) {    	
    		// The cast holds because onCreate below supplies an OpenLoginResult for this callback.
    		OpenLoginResult openLoginResult = (OpenLoginResult) result;
			// res_code is the string form of the integer code parsed in OpenLoginResult, so
			// success is compared as "0".
			if(result.getRes_code().equals("0")){
				String userId = openLoginResult.getUser_id();
				String nickName = openLoginResult.getNick_name();
				Logger.d(TAG, "userId="+userId+"\nnickName="+nickName);
				// The platform from the intent becomes the stored login type.
				NciyuanUserInfo.getUser().setLoginType(platform);
				NciyuanUserInfo.getUser().setUser_id(userId);
				NciyuanUserInfo.getUser().setUserName(nickName);
				NciyuanUserInfo.getUser().setAccessToken(openLoginResult.getAccess_token());
				MobclickAgent.onEvent(ModifyNickNameAcitivity.this, "login", nickName);
				WorkInfo.put("user_id", userId);
				WorkInfo.put("user_name", nickName);
	    		finish();
			}else{
				ToastShow.showMessage(result.getMessage());
			}
    	}
    	// Supplies the response object for this callback; returning an OpenLoginResult is what
    	// lets onResult cast its argument.
    	@Override
    	public BaseResponseMessage onCreate() {
    		return new OpenLoginResult();
    	}
    };
}
