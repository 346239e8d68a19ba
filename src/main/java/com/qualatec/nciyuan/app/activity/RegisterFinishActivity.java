/*
 * Finishes a registration whose account name and code arrive as Intent extras, collecting a
 * nickname and password and requiring the agreement box to be checked. A click on the finish
 * button validates in order, then sends a Register message with code, name, nickname and a Base64
 * password on a BaseAsyncTask behind a progress dialog the user cannot cancel. mRegisterCallBack
 * dismisses the dialog and, on res_code "0", stores the credentials, enables syncing, returns
 * result 100 and finishes.
 */
package com.qualatec.nciyuan.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.qualatec.nciyuan.NciyuanUserInfo;
import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.base.BaseActivity;
import com.qualatec.nciyuan.app.adapter.ErrorTextWatcher;
import com.qualatec.nciyuan.app.dialog.RollProgressDialog;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.net.bean.BaseRequestMessage;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;
import com.qualatec.nciyuan.net.bean.Register;
import com.qualatec.nciyuan.net.bean.RegisterResult;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask;
import com.qualatec.nciyuan.net.util.NetState;
import com.qualatec.nciyuan.view.ToastShow;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;

/**
 * 完成注册
 */
public class RegisterFinishActivity extends BaseActivity {
	/**
	 * 用户昵称
	 */
	private EditText et_user_nickname;

	/**
	 * Read from the "name" and "code" extras in initData and sent unchanged; a missing extra
	 * leaves null.
	 */
	private String name;
	private String code;

	private EditText et_password;
	private TextView tv_agreement;
	private Button bt_finish_register;
	private CheckBox cb_agreement;

	BaseAsyncTask mRegisterTask;
	private AlertDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ncy_activity_register_finish);
		setTitle("注册");
		initData();
		initView();
	}

	private void initData() {
		Intent it = getIntent();
		name = it.getStringExtra("name");
		code = it.getStringExtra("code");
	}

	private void initView() {
		et_user_nickname = (EditText) findViewById(R.id.et_user_nickname);
		et_user_nickname.addTextChangedListener(new ErrorTextWatcher(et_user_nickname));
		et_password = (EditText) findViewById(R.id.et_password);
		et_password.addTextChangedListener(new ErrorTextWatcher(et_password));
		initAllowAgreement();
		initAgreement();
		initFinishRegister();
	}



	/**
	 * 同意用户协议勾选框
	 */
	private void initAllowAgreement() {
		cb_agreement = (CheckBox) findViewById(R.id.cb_agreement);
		cb_agreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isAgreement = isChecked;
			}
		});
		// If the box was unchecked, this change goes through the listener just set and turns
		// isAgreement true.
		cb_agreement.setChecked(true);

	}

	/**
	 * 用户注册协议
	 */
	private void initAgreement() {
		tv_agreement = (TextView) findViewById(R.id.tv_agreement);
		TextPaint paint = tv_agreement.getPaint();
		// setFlags replaces the paint's flag set instead of adding to it, so only the underline
		// flag remains.
		paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_agreement.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				String url = "http://wiki.comics.example/index.php?title=%E7%94%A8%E6%88%B7%E5%8D%8F%E8%AE%AE";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		});

	}

	private void initFinishRegister() {
		findViewById(R.id.bt_finish_register).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The nickname is tested after trimming but sent as typed. The password is not
				// trimmed and must be 1 to 100 characters.
				String nickName = et_user_nickname.getText().toString();
				String password = et_password.getText().toString();
				if (!isAgreement) {
					ToastShow.showMessage("请查阅并同意相关协议");
					
				} else if (nickName.trim().length() == 0) {
					et_user_nickname.setError("用户昵称不能为空");
					et_user_nickname.requestFocus();
				} else if (password.length() == 0) {
					et_password.setError("必须要设置登录密码");
					et_password.requestFocus();
				} else if (password.length() > 100) {
					et_password.setError("密码这么长，您记得住吗？");
					et_password.requestFocus();
				}else if(NetState.checkNetState(RegisterFinishActivity.this)==-1){
					ToastShow.showMessage("请连接网络后再注册");
				}	else {
					Register message=new Register();
					message.setCode(code);
					message.setName(name);
					//Base64编码
					byte [] bytes=Base64.encodeBase64(password.getBytes());
					try {
						String encodedPassword=new String(bytes,"utf-8");
						message.setNick_name(nickName);
						message.setPassword(encodedPassword);
						mRegisterTask=new BaseAsyncTask(mRegisterCallBack);
						mRegisterTask.execute(message);
						mDialog=RollProgressDialog.showNetDialog(RegisterFinishActivity.this);
						mDialog.setCancelable(false);
					} catch (Exception e) {
					}
					
				}

			}
		});
	}

	/**
	 * Updated only by the checkbox listener and read by the finish button.
	 */
	private boolean isAgreement=false;
	/**
	 * 取消注册
	 */
	DialogInterface.OnCancelListener mOncCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			// cancel(true) may interrupt the running request; the reference is then dropped.
			mRegisterTask.cancel(true);
			mRegisterTask=null;

		}
	};
	/**
	 * 注册返回
	 */
	BaseAsyncTask.CallBack mRegisterCallBack=new BaseAsyncTask.CallBack() {
		
		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			// Dismissed before branching, so the dialog closes on null, error and success alike.
			mDialog.dismiss();
			mRegisterTask=null;
			if(result==null){
				ToastShow.showMessage("服务器访问失败，请重试");
				
			}else if(result.getRes_code().equals("0")){
				//存储授权信息
				RegisterResult r=(RegisterResult) result;
				NciyuanUserInfo.getUser().setAccessToken(r.getToken());
				NciyuanUserInfo.getUser().setUser_id(r.getUser_id());
				NciyuanUserInfo.getUser().setUserName(r.getNick_name());
				NciyuanUserInfo.getUser().setAuth_time(r.getAuthor_time());
				MobclickAgent.onEvent(RegisterFinishActivity.this, "register", r.getNick_name());
				MobclickAgent.onEvent(RegisterFinishActivity.this, "login", r.getNick_name());
				WorkInfo.put("user_id", r.getUser_id());
				WorkInfo.put("access_token", r.getToken());
				WorkInfo.put("author_time", r.getAuthor_time());
				WorkInfo.put("user_name", r.getNick_name());
				// The result is set before finish so the caller receives 100; finish does not end
				// this method, so the remaining put and the toast still run.
				setResult(100);
				finish();
				WorkInfo.put("allow_synchro", true);//默认允许同步
				ToastShow.showMessage("注册完成");
				
			}else{
				ToastShow.showMessage(result.getMessage());
			}
		}
		
		@Override
		public BaseResponseMessage onCreate() {
			return new RegisterResult();
		}
	};

	private boolean isEmail(String s) {
		Pattern pattern = Pattern.compile("^/w+([-.]/w+)*@/w+([-]/w+)*/.(/w+([-]/w+)*/.)*[a-z]{2,3}$");
		Matcher matcher = pattern.matcher(s);
		return matcher.matches();
	}

}
