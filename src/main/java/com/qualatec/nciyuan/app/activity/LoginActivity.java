/*
 * Signs a user in with a name and password, or hands off to QQ or Weibo helpers, then reconciles
 * local favorites with the server copy. The login button sends a Base64-encoded Login message
 * through a BaseAsyncTask. On a "0" result code, the login callback writes the token and user
 * fields into NciyuanUserInfo and WorkInfo, marks the result OK and calls remindUpdate.
 * remindUpdate picks merge or replace, and asyncFavorite carries that choice as the message id to
 * the favorites callback, which rewrites the local favorites table. finish() is called right after
 * the favorites request starts, so its callback runs while the activity is finishing.
 */
package com.qualatec.nciyuan.app.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.qualatec.nciyuan.NciyuanUserInfo;
import com.qualatec.nciyuan.QQLogin.OpenLoginResult;
import com.qualatec.nciyuan.QQLogin.TencentQQHelper;
import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.base.BaseActivity;
import com.qualatec.nciyuan.app.dialog.RollProgressDialog;
import com.qualatec.nciyuan.app.util.ActivityStart;
import com.qualatec.nciyuan.async.FavoriteAsyncUtil;
import com.qualatec.nciyuan.db.DBFavoriteUtil;
import com.qualatec.nciyuan.db.DBUtil;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.log.Logger;
import com.qualatec.nciyuan.net.bean.BaseRequestMessage;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;
import com.qualatec.nciyuan.net.bean.FavoriteAsync;
import com.qualatec.nciyuan.net.bean.FavoriteAsyncResult;
import com.qualatec.nciyuan.net.bean.Login;
import com.qualatec.nciyuan.net.bean.LoginResult;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask;
import com.qualatec.nciyuan.net.util.NetState;
import com.qualatec.nciyuan.sinaWeibo.SinaWeiboSSOHelper;
import com.qualatec.nciyuan.view.ToastShow;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.Favorite;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	public static final String TAG = LoginActivity.class.getSimpleName();
	public static final int REQUEST = 0x0a; // 请求码，10

	private AlertDialog dialog;
	private EditText et_user_name;
	private EditText et_password;
	private LinearLayout weiboLinearLayout, qqLinearLayout;
	/**
	 * Holds the most recent favorites sync task; each resend replaces it.
	 */
	private BaseAsyncTask mFavoriteGetTask;
	private int syncRetries = 0;// 同步没有应答时已重发的次数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ncy_activity_login);
		setTitle("登  录");
		initView();
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		et_user_name = (EditText) findViewById(R.id.et_user_name);
		et_password = (EditText) findViewById(R.id.et_password);

		weiboLinearLayout = (LinearLayout) findViewById(R.id.weibo_login_layout);
		qqLinearLayout = (LinearLayout) findViewById(R.id.qq_login_layout);

		weiboLinearLayout.setOnClickListener(this);
		qqLinearLayout.setOnClickListener(this);

		initRegister();
		initLogin();
		initRetrieve();
	}

	/**
	 * 注册
	 */
	private void initRegister() {
		findViewById(R.id.tv_register).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The login screen is finished before registration opens, so it does not
						// stay on the back stack under it.
						LoginActivity.this.finish();
						ActivityStart
								.startActivity(
										LoginActivity.this,
										new Intent(LoginActivity.this,
												RegisterActivity.class));
					}
				});

	}

	/**
	 * 账号密码登录
	 */
	private void initLogin() {
		findViewById(R.id.bt_login).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = et_user_name.getText().toString();
				String password = et_password.getText().toString();

				// The name is checked first, so when both fields are blank only the name field
				// shows an error and takes focus.
				if (name.equals("")) {
					et_user_name.setError("账号不能为空");
					et_user_name.requestFocus();
				} else if (password.equals("")) {
					et_password.setError("密码不能为空");
					et_password.requestFocus();
				} else {
					// The keyboard is hidden before the modal progress dialog covers the form.
					et_password.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
					dialog = RollProgressDialog.showNetDialog(LoginActivity.this);
					// Cancelling the progress dialog also cancels the running login request
					// through mOnCancelListener.
					dialog.setOnCancelListener(mOnCancelListener);
					dialog.setMessage("正在进行登录");
					dialog.show();
					loginTask = new BaseAsyncTask(mLoginCallBack);
					Login message = new Login();
					// The password is sent Base64-encoded: "abc" becomes "YWJj". Base64 output is
					// ASCII only, so building a UTF-8 string from it keeps the same characters.
					byte[] bytes = Base64.encodeBase64(password.getBytes());
					try {
						password = new String(bytes, "utf-8");
						message.setPassword(password);
						message.setName(name);
						loginTask.execute(message);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				}
			}
		});

	}

	/**
	 * 找回密码
	 */
	private void initRetrieve() {
		findViewById(R.id.tv_retrieve_password).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String url = "http://m.comicsite.example/passport/password_index.htm";
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(intent);
					}
				});
	}

	// ================================== Net ==============================

	private BaseAsyncTask loginTask;
	
	DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			// loginTask is null until the first submitted login, hence the check.
			if(loginTask != null){
				loginTask.cancel(true);
			}
		}
	};

	BaseAsyncTask.CallBack mLoginCallBack = new BaseAsyncTask.CallBack() {
		@Override
		public void onResult(BaseResponseMessage result, String messageId) {

			dialog.dismiss();
			// A null result is treated as a connection failure. A non-"0" res_code shows the
			// server's own message and leaves the screen open for another try.
			if (result == null) {
				ToastShow.showMessage("网络连接异常，请重试");

			} else {
				if (!result.getRes_code().equals("0")) {
					ToastShow.showMessage(result.getMessage());
				} else {
					// onCreate below supplies a LoginResult as the response object, which this
					// cast relies on.
					LoginResult r = (LoginResult) result;
					
					// 保存登录的用户信息
					NciyuanUserInfo.getUser().setLoginType(0);
					// Login type 0 marks an account-and-password login. The same user fields are
					// also copied into WorkInfo under the keys below.
					NciyuanUserInfo.getUser().setAccessToken(
							r.getToken());
					NciyuanUserInfo.getUser().setUser_id(r.getUser_id());
					NciyuanUserInfo.getUser().setUserName(r.getNick_name());
					NciyuanUserInfo.getUser().setAuth_time(r.getAuthor_time());
					MobclickAgent.onEvent(LoginActivity.this, "login",
							r.getNick_name());
					WorkInfo.put("user_id", r.getUser_id());
					WorkInfo.put("access_token", r.getToken());
					WorkInfo.put("author_time", r.getAuthor_time());
					WorkInfo.put("user_name", r.getNick_name());
					// The OK result is set here, before any path in remindUpdate calls finish().
					setResult(RESULT_OK);
					// 允许同步收藏
					WorkInfo.put("allow_synchro", true);
					remindUpdate();
				}
			}

		}

		@Override
		public BaseResponseMessage onCreate() {
			return new LoginResult();
		}
	};

	/**
	 * With no local favorites there is nothing to keep, so it requests a replace sync (false) and
	 * finishes at once. Otherwise it asks whether to keep them: yes merges (true), no replaces
	 * (false), and both buttons finish the activity.
	 */
	@SuppressLint("NewApi")
	protected void remindUpdate() {
		List<Favorite> favorites = DBFavoriteUtil.queryAllFavorites();
		if (favorites.size() == 0) {
			asyncFavorite(false);
			finish();
		} else {
			AlertDialog.Builder builder = null;
			// Below API 15 the builder uses the default theme. Newer devices get the Holo light
			// theme, and @SuppressLint silences the API-level warning for that constructor.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				builder = new AlertDialog.Builder(LoginActivity.this);
			} else {
				builder = new AlertDialog.Builder(LoginActivity.this,
						AlertDialog.THEME_HOLO_LIGHT);
			}
			// The dialog cannot be dismissed with back, so the user must pick one of the two
			// buttons.
			builder.setCancelable(false);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Do Nothing
				}
			});
			builder.setTitle("收藏同步提醒");
			builder.setMessage("是否保留当前收藏的作品？");
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					asyncFavorite(true);
					finish();
				}
			});
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					asyncFavorite(false);
					finish();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * The choice travels only as the message id. true sends "000" (merge into local) and false
	 * sends "111" (replace local). The callback reads it back from messageId.
	 */
	private void asyncFavorite(boolean async) {
		FavoriteAsync message = new FavoriteAsync();
		message.setMessageId(async ? "000" : "111");
		mFavoriteGetTask = new BaseAsyncTask(mFavoriteGetCallBack);
		mFavoriteGetTask.execute(message);
	}

	BaseAsyncTask.CallBack mFavoriteGetCallBack = new BaseAsyncTask.CallBack() {

		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			if (result == null) {
				// NetState -1 means no connection. The sync is then abandoned with a notice
				// instead of being resent.
				if (NetState.checkNetState(LoginActivity.this) == -1) {
					ToastShow.showMessage("网络已断开，收藏同步失败，收藏同步将在网络再次连接时自动开始!");
				} else if (syncRetries++ >= FavoriteAsyncUtil.MAX_RETRY) {
					ToastShow.showMessage("收藏同步失败");
				} else {
					FavoriteAsync message = new FavoriteAsync();
					message.setMessageId(messageId);
					mFavoriteGetTask = new BaseAsyncTask(mFavoriteGetCallBack);
					mFavoriteGetTask.execute(message);
				}
			} else {
				// 获取到已收藏的漫画列表
				FavoriteAsyncResult r = (FavoriteAsyncResult) result;
				List<Favorite> list = r.getFavorite_list();
				// 如果messageId的值是000，则表示不清空本地缓存，将云端数据合并到本地
				boolean async = messageId.equals("000");
				if (async) {
					// 同步云端收藏到本地端
					List<Favorite> favorites = DBFavoriteUtil.queryAllFavorites();
					// 遍历本地收藏，并和云端收藏匹配--->从本地中删除不存在与云端的数据(已同步过的数据)
					for (Favorite f : favorites) {
						// Merge step one: a local favorite missing from the cloud list is deleted
						// only if it was synced before. Never-synced local entries stay, so they
						// can be pushed up at the end.
						boolean delete = true;
						for (Favorite t : list) {
							// A cloud entry matches a local one when the cloud entry's comic id
							// equals the local favorite's id.
							if (t.getComic().getId().equals(f.getId())) {
								delete = false;
								break;
							}
						}
						if (delete) {
							if (f.isAsynced()) {
								// 之前同步过的数据由于云端不存在而被删除
								DBFavoriteUtil.delete(f);
							}
						}
					}

					// 遍历云端收藏--->将不存在于本地的数据添加到本地
					for (Favorite t : list) {
						// Merge step two reuses the list read before step one's deletions. This is
						// harmless because the deleted rows had no cloud match.
						boolean save = true;
						for (Favorite f : favorites) {
							if (t.getComic().getId().equals(f.getId())) {
								// 比较时间
								if (f.getModify_time() < t.getModify_time()) {
									DBFavoriteUtil.deleteFavorite(f);
									t.setAsynced(true);
									DBFavoriteUtil.createOrUpdate(t);// 本地数据没有时间新则保存/replace
								} else {
									// 本地收藏时间晚则没同步过的置为已同步
									f.setAsynced(true);
									f.setCreate_time(t.getCreate_time());
									DBFavoriteUtil.update(f);
								}
								save = false;
								break;
							}
						}
						// Cloud entries with no local counterpart are stored as already synced.
						if (save) {
							// 把没同步的默认置为已同步
							t.setAsynced(true);
							DBFavoriteUtil.createOrUpdate(t);
						}
					}

					// 没有同步给云端更新的数据也需要同步到云端
					FavoriteAsyncUtil.requestPostAsync();
				} else {// 将云端数据和本地端数据覆盖
					// Replace path: the whole local table is cleared and rebuilt from the cloud
					// list alone.
					DBFavoriteUtil.deleteAllFavorites();// 清空本地端收藏
					// 同步云端数据
					for (Favorite f : list) {
						// If the comic is already stored locally, its last chapter is updated from
						// the cloud's last-read chapter, and that stored comic is attached to the
						// favorite. Otherwise the favorite keeps the comic object from the reply.
						Comic c = DBUtil.getComicForId(f.getComic().getComic_id());
						if (c != null) {
							c.setLast_chapter(f.getLast_read_chapter());
                            DBUtil.createOrUpdate(c);
							f.setComic(c);
						}
						f.setAsynced(true);
						DBFavoriteUtil.createOrUpdate(f);
					}
				}
			}

		}

		@Override
		public BaseResponseMessage onCreate() {
			// Supplies the response type that the cast in onResult expects.
			return new FavoriteAsyncResult();
		}
	};

	@Override
	public void onClick(View v) {
		// Only the two third-party login layouts are registered with this listener. Other buttons
		// use their own anonymous listeners.
		switch (v.getId()) {
		case R.id.weibo_login_layout:

			doWeiboLoggin();
			break;
		case R.id.qq_login_layout:
			Logger.d(TAG,"QQ loggin Button click");
			doQQLoggin();
			break;
		default:
			break;
		}

	}

    /** QQ登陆 */
	private void doQQLoggin() {

		new TencentQQHelper(this).login();
	}

	/** 微博登陆 */
	private void doWeiboLoggin() {
		Logger.d(TAG, "doWeiboLoggin");
		new SinaWeiboSSOHelper(this);
	}
	
	/**
	 * Stores only the user id and nickname from an OpenLoginResult. Unlike the account login, it
	 * sets no token or login type, sets no result and does not finish.
	 */
	BaseAsyncTask.CallBack mOpenLoginCallBack = new BaseAsyncTask.CallBack() {
		
		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			OpenLoginResult openLoginResult = (OpenLoginResult)result;
		
			// 获取用户信息
			String userId = openLoginResult.getUser_id();
			String nickName = openLoginResult.getNick_name();
			
			Logger.d(TAG, "userId=" + userId + "\n" + "nickName=" + nickName);
			// 保存登录的用户信息
			NciyuanUserInfo.getUser().setUser_id(userId);
			NciyuanUserInfo.getUser().setUserName(nickName);

			MobclickAgent.onEvent(LoginActivity.this, "login", nickName);
			WorkInfo.put("user_id", userId);
			WorkInfo.put("user_name", nickName);
		}
		
		@Override
		public com.qualatec.nciyuan.net.bean.BaseResponseMessage onCreate() {
			return new OpenLoginResult();
		}
	};
}
