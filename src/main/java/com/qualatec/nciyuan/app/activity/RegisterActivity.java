/*
 * Runs registration in one screen and then settles how the user's local favorites meet the
 * server's copy. doRegister validates the four fields through checkCanRegister and sends a
 * Register message with a Base64 password on a BaseAsyncTask, behind a progress dialog the user
 * cannot cancel. On success mRegisterCallBack stores the returned credentials and calls
 * remindUpdate, which either asks the user or goes straight to asyncFavorite. asyncFavorite tags a
 * FavoriteAsync request "000" (merge with local favorites) or "111" (replace them).
 * mFavoriteGetCallBack reads that id back to choose how to write the server list into the
 * database, resending on empty replies.
 */
package com.qualatec.nciyuan.app.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qualatec.nciyuan.NciyuanUserInfo;
import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.base.BaseActivity;
import com.qualatec.nciyuan.app.dialog.RollProgressDialog;
import com.qualatec.nciyuan.async.FavoriteAsyncUtil;
import com.qualatec.nciyuan.db.DBFavoriteUtil;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.net.bean.BaseRequestMessage;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;
import com.qualatec.nciyuan.net.bean.FavoriteAsync;
import com.qualatec.nciyuan.net.bean.FavoriteAsyncResult;
import com.qualatec.nciyuan.net.bean.Register;
import com.qualatec.nciyuan.net.bean.RegisterResult;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask;
import com.qualatec.nciyuan.net.util.NetState;
import com.qualatec.nciyuan.view.ToastShow;
import com.qualatec.nciyuan.vo.Favorite;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;

/**
 * 注册界面
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = RegisterActivity.class.getSimpleName();
	
	/**
	 * 注册
	 */
	private Button confirmButton;
	
	/**
	 *  邮箱及昵称输入框
	 */
	private EditText emailEditText, niceNameEditText;
	
	/**
	 * 设置密码框
	 */
	private EditText passwdEditText, confirmPasswdEditText;
	private TextView backLoginTextView;
	/**
	 * mRegisterTask is cleared when its result arrives; mFavoriteGetTask is replaced by each sync
	 * request and each resend.
	 */
	private BaseAsyncTask mFavoriteGetTask, mRegisterTask;
	private int syncRetries = 0;// 同步没有应答时已重发的次数
	
	/**
	 * Set in doRegister just after the task starts and dismissed in mRegisterCallBack.onResult,
	 * which relies on it being set.
	 */
	private AlertDialog mDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ncy_activity_register);
		ToastShow.INIT(this);
		initView();
		setTitle("注  册");
		
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		backLoginTextView=(TextView) this.findViewById(R.id.back_login_textview);
		backLoginTextView.setOnClickListener(this);
		emailEditText = (EditText) this.findViewById(R.id.email_edit);
		niceNameEditText = (EditText) this.findViewById(R.id.nicename_edit);
		passwdEditText = (EditText) this.findViewById(R.id.passwd_edit);
		confirmPasswdEditText = (EditText) this.findViewById(R.id.confirm_passwd_edit);
		confirmButton = (Button) this.findViewById(R.id.bt_register);
		// 设置点击事件
		confirmButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_login_textview: {
			// LoginActivity is started without finishing this activity, so back returns here.
			Intent intent=new Intent(this,LoginActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.bt_register:{
			doRegister();
			break;
		}
		default:break;
		    
		}
	}
	
	/**
	 * All four values are trimmed, so leading or trailing spaces in either password are dropped
	 * before comparing and encoding.
	 */
	private void doRegister() {
		String email = emailEditText.getText().toString().trim();
		String niceName = niceNameEditText.getText().toString().trim();
		String passwd = passwdEditText.getText().toString().trim();
		String confirmPasswd = confirmPasswdEditText.getText().toString().trim();
		if (checkCanRegister(email, niceName, passwd, confirmPasswd)) {
			Register message=new Register();
			message.setName(email);
			message.setNick_name(niceName);
			//Base64编码
			byte [] bytes=Base64.encodeBase64(passwd.getBytes());
			try {
				String encodedPassword=new String(bytes,"utf-8");
				message.setPassword(encodedPassword);
				// The dialog is shown only after execute and cannot be cancelled, so no second
				// register request can start while one is waiting.
				mRegisterTask=new BaseAsyncTask(mRegisterCallBack);
				mRegisterTask.execute(message);
				mDialog = RollProgressDialog.showNetDialog(RegisterActivity.this);
				mDialog.setCancelable(false);
			} catch (Exception e) {
				// If this is reached before execute, nothing is sent and no dialog is shown; the
				// failure is only logged.
				e.printStackTrace();
				Log.e(TAG, "注册出错");
			}
			
		}

	}
	private boolean isEmail(String EmailStr) {
		   String str = "^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		   Pattern pemail = Pattern.compile(str);
		   Matcher m = pemail.matcher(EmailStr);
		   return m.matches(); 
	}
	/**
	 * 检测是否符合提交条件
	 */
	private boolean checkCanRegister(String email, String niceName, String passwd, String confirmPasswd) {
		// Checks run in order and stop at the first failure. Field problems set an error on that
		// field and focus it; a password mismatch or a network state of -1 is shown as a toast
		// instead.
		boolean canRegister=false;
		if (email.length() == 0) {
			emailEditText.setError("邮箱账号不能为空");
			emailEditText.requestFocus();
		} else if (niceName.length() == 0) {
			niceNameEditText.setError("昵称不能为空");
			niceNameEditText.requestFocus();
		} else if (passwd.length() == 0) {
			passwdEditText.setError("密码不能为空");
			passwdEditText.requestFocus();
		} else if (confirmPasswd.length() == 0) {
			confirmPasswdEditText.setError("确认密码不能为空");
			confirmPasswdEditText.requestFocus();
		}else if(!isEmail(email)){
			emailEditText.setError("请输入正确的邮箱地址");
			emailEditText.requestFocus();
		}else if (!confirmPasswd.equals(passwd)) {
			ToastShow.showMessage( "密码和确认密码不一致");
		} else if(NetState.checkNetState(this)==-1){
			ToastShow.showMessage("请连接网络后再注册");
		}else{
			canRegister=true;
		}
		return canRegister;
	}
	
	/**
	 * onCreate supplies the RegisterResult the task fills, which is the type onResult casts a
	 * successful response to.
	 */
	BaseAsyncTask.CallBack mRegisterCallBack=new BaseAsyncTask.CallBack() {
		
		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			// Dismissing first closes the dialog on every branch, including null and error
			// replies.
			mDialog.dismiss();
			mRegisterTask=null;
			if(result==null){
				ToastShow.showMessage("服务器访问失败，请重试");
				
			}else if(result.getRes_code().equals("0")){
				RegisterResult r=(RegisterResult) result;
				NciyuanUserInfo.getUser().setAccessToken(r.getToken());
				NciyuanUserInfo.getUser().setUser_id(r.getUser_id());
				NciyuanUserInfo.getUser().setUserName(r.getNick_name());
				NciyuanUserInfo.getUser().setAuth_time(r.getAuthor_time());
				MobclickAgent.onEvent(RegisterActivity.this, "register", r.getNick_name());
				MobclickAgent.onEvent(RegisterActivity.this, "login", r.getNick_name());
				// Credentials are kept both in the in-memory NciyuanUserInfo and in WorkInfo, and
				// syncing is switched on.
				WorkInfo.put("user_id", r.getUser_id());
				WorkInfo.put("access_token", r.getToken());
				WorkInfo.put("author_time", r.getAuthor_time());
				WorkInfo.put("user_name", r.getNick_name());
				WorkInfo.put("allow_synchro", true);
				// Result 100 goes to the caller; finishing is left to remindUpdate, which may
				// still need to ask about favorites.
				setResult(100);
				
				remindUpdate();
				
				}else{
					ToastShow.showMessage(result.getMessage());
				}
		}
		
		@Override
		public BaseResponseMessage onCreate() {
			return new RegisterResult();
		}
		
	};
//同步结果
	BaseAsyncTask.CallBack mFavoriteGetCallBack = new BaseAsyncTask.CallBack() {

		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			// A null result with a network still up re-sends the same message id, at most
			// FavoriteAsyncUtil.MAX_RETRY times; then the failure is shown.
			if (result == null) {

				if (NetState.checkNetState(RegisterActivity.this) == -1) {
					ToastShow.showMessage("网络已断开，收藏同步失败，收藏同步将在网络再次连接时自动开始!");
				} else if (syncRetries++ >= FavoriteAsyncUtil.MAX_RETRY) {
					ToastShow.showMessage("收藏同步失败");
				} else {

					// Reusing messageId keeps the resend in the same merge or replace mode.
					FavoriteAsync message = new FavoriteAsync();
					message.setMessageId(messageId);
					mFavoriteGetTask = new BaseAsyncTask(mFavoriteGetCallBack);
					mFavoriteGetTask.execute(message);

				}
			} else {

				FavoriteAsyncResult r = (FavoriteAsyncResult) result;
				ArrayList<Favorite> favorites = r.getFavorite_list();
				boolean async = false;
             //查询是否有同步标识
				if (messageId.equals("000")) {

					async = true;

				}

				if (async) {

					// Local entries are matched by comparing each server favorite's comic id with
					// the local favorite's id.
					List<Favorite> localFavorites = DBFavoriteUtil.queryAllFavorites();
					// 服务器不存在且已同步过的本地收藏，删除
					for (Favorite localF : localFavorites) {
						boolean exist = false;
						for (Favorite f : favorites) {
							if (f.getComic().getId().equals(localF.getId())) {
								exist = true;
								break;
							}
						}
						if (!exist) {
							// Local favorites not yet marked synced are kept even when the server
							// lacks them.
							if (localF.isAsynced()) {
								DBFavoriteUtil.delete(localF);
							}
						}
					}
					// When ids match, the newer modify_time wins: local 100 and server 200
					// installs the server copy, while equal times keep the local entry.
					// Server-only entries are inserted, all marked synced.
					for (Favorite f : favorites) {
						boolean exist = false;
						for (Favorite localF : localFavorites) {
							if (f.getComic().getId().equals(localF.getId())) {
								exist = true;
								//本地存储的修改时间小于服务器存储的修改时间，更新本地收藏信息
								if (localF.getModify_time() < f.getModify_time()) {
									DBFavoriteUtil.deleteFavorite(localF);
									f.setAsynced(true);
									DBFavoriteUtil.createOrUpdate(f);
								} else {
									//保留本地收藏，标记为已同步并沿用服务器的创建时间
									localF.setAsynced(true);
									localF.setCreate_time(f.getCreate_time());
									DBFavoriteUtil.update(localF);
								}
								break;
							}
						}
						if (!exist) {
							f.setAsynced(true);
							DBFavoriteUtil.createOrUpdate(f);
						}
					}
					// Reached only after the merge; the replace branch does not call it.
					FavoriteAsyncUtil.requestPostAsync();
				} else {
					// Replace mode discards every local favorite and stores the server list,
					// marking each one synced.
					DBFavoriteUtil.deleteAllFavorites();
					for (Favorite f : favorites) {
						f.setAsynced(true);
						DBFavoriteUtil.createOrUpdate(f);
					}
				}
			}

		}

		@Override
		public BaseResponseMessage onCreate() {

			return new FavoriteAsyncResult();
		}
	};
	//同步提示
	@SuppressLint("NewApi")
	protected void remindUpdate() {
		// With no local favorites there is nothing to keep, so the replace request is sent without
		// asking.
		List<Favorite> favorites = DBFavoriteUtil.queryAllFavorites();
		if (favorites.size() == 0) {
			asyncFavorite(false);
			ToastShow.showMessage("注册完成");
			finish();
		} else {
			final AlertDialog.Builder builder;

			// The themed constructor is used only from ICE_CREAM_SANDWICH_MR1 on; older versions
			// get the default dialog theme.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				
				builder = new AlertDialog.Builder(RegisterActivity.this);
			} else {
				
				builder = new AlertDialog.Builder(RegisterActivity.this, AlertDialog.THEME_HOLO_LIGHT);
			}
			// The dialog cannot be cancelled, so the user must pick one of the two buttons, and
			// each path finishes the activity.
			builder.setCancelable(false);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			builder.setTitle("收藏同步提醒");
			builder.setMessage("是否保留当前收藏的作品？");
			// "Yes" keeps local favorites by sending the merge request; "No" sends the replace
			// request.
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					asyncFavorite(true);
					ToastShow.showMessage("注册完成");
					finish();
				}
			});
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					asyncFavorite(false);
					ToastShow.showMessage("注册完成");
					finish();
				}
			});
			builder.create().show();
		}
	}
	/**
	 * Called once per registration, from either branch of remindUpdate; the sync result arrives in
	 * mFavoriteGetCallBack.
	 */
	private void asyncFavorite(boolean async) {
		FavoriteAsync message = new FavoriteAsync();
		message.setMessageId(async ? "000" : "111");
		mFavoriteGetTask = new BaseAsyncTask(mFavoriteGetCallBack);
		mFavoriteGetTask.execute(message);
	}
}
