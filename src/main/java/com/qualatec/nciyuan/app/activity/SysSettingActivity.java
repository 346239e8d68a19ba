/*
 * Shows the settings screen, restoring each toggle from WorkInfo on every resume and writing it
 * back through checkbox listeners whenever it changes. Each labelled text row flips its checkbox,
 * so the change goes through that checkbox's listener. Cache clearing runs a DeleteFile task on
 * the comics save path while mHandler re-measures the cache size every two seconds through
 * GetFileSpace. A non-null deleteTask marks a clean in progress; the task's result or the dialog's
 * cancel clears it and stops the refresh loop. Screen orientation is picked in a separate activity
 * started with request code 100.
 */
package com.qualatec.nciyuan.app.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.qualatec.nciyuan.NciyuanUserInfo;
import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.base.BaseActivity;
import com.qualatec.nciyuan.app.dialog.RollProgressDialog;
import com.qualatec.nciyuan.app.util.ActivityStart;
import com.qualatec.nciyuan.async.FavoriteAsyncUtil;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.net.util.NetState;
import com.qualatec.nciyuan.util.DeleteFile;
import com.qualatec.nciyuan.util.DeleteFile.CallBack;
import com.qualatec.nciyuan.util.FileUtil;
import com.qualatec.nciyuan.view.ToastShow;

/**
 * 系统设置页面
 */
@SuppressLint("NewApi")
public class SysSettingActivity extends BaseActivity {
	public static final String TAG = SysSettingActivity.class.getSimpleName();


	
	CheckBox cb_show_time_power;//显示时间和电力
	CheckBox cb_receive_update;//推送
	CheckBox cb_allow_synchro;//同步
	CheckBox cb_allow_3g;//允许使用3g或者4g网络
	CheckBox cb_volume_flip;//音量键翻页
	TextView tv_screen_orientation;//屏幕方向
	/** 缓存清理 */
	TextView tv_cache_size;
	TextView tv_clean_cache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ncy_activity_setting);
		
		initDialog();
	}

	/**
	 * Every init runs on each resume, so listeners are reattached and the controls reread
	 * WorkInfo. setChecked fires a listener only when the state actually changes; for example, a
	 * stored true applied to a fresh unchecked box writes true back through the listener.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		initShowTimePower();//显示时间和电力
		
		initReceiveUpdate();//推送
		
		initAllowSynchro();//同步
		
		initAllo3g();//允许使用3g或者4g网络
		
		initVolumeFlip();//音量键翻页
		
		initScreenChang();//屏幕方向
		
		initCleanCache();//缓存清理
	}

	/** 当用户从更换屏幕方向返回后,赋值 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Android delivers this result before onResume, which then runs initScreenChang and sets
		// the label again from the stored WorkInfo value. A missing extra gives 0, shown as
		// landscape; ORIENTATION_PORTRAIT (1) shows portrait; any other value leaves the label as
		// it was.
		if (requestCode == 100 && data != null) {
			int orientation = data.getIntExtra("orientation", 0);
			switch (orientation) {
			case 0:
				tv_screen_orientation.setText("横屏模式");
				break;
				
			case Configuration.ORIENTATION_PORTRAIT:
				tv_screen_orientation.setText("竖屏模式");
				break;

			default:
				break;
			}
		}
	}

	/** 缓存清理 */
	private void initCleanCache() {
		findViewById(R.id.tv_clean_cache).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-null deleteTask means a clean is running, so further taps are ignored
				// until onResult or onCancel sets it back to null.
				if(deleteTask == null){
					// Replaces the ProgressDialog created in initDialog; the callbacks below
					// update this new dialog.
					deleteDialog = RollProgressDialog.showNetDialog(SysSettingActivity.this, "正在清理缓存,请稍候...");
					deleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							deleteTask.cancel();
							mHandler.removeMessages(PROGRESS_REFRESH);
							deleteTask = null;
						}
					});
					deleteDialog.setCancelable(false);
					deleteTask = new DeleteFile(new CallBack() {
						
						@Override
						public void onResult(boolean result) {
							// Storing "0B" lets later resumes show it without re-measuring.
							// Setting deleteTask to null re-enables the button and makes
							// GetFileSpace drop any measurement started during this clean.
							// Removing the message stops the refresh loop.
							deleteDialog.dismiss();
							ToastShow.showMessage("缓存清理完成");
							cache_size = "0B";
							tv_cache_size.setText(cache_size);
							deleteTask = null;
							mHandler.removeMessages(PROGRESS_REFRESH);
						}
						
						@Override
						public void onDelete(int num, int sum) {
							deleteDialog.setMessage("已清理"+num+"/已找到"+sum+"个缓存文件");
						}
					});
					deleteTask.execute(FileUtil.getComicsSavePath());
					// Starts the refresh loop: each PROGRESS_REFRESH the handler processes posts
					// the next one, so the size label keeps updating until removeMessages is
					// called.
					mHandler.obtainMessage(PROGRESS_REFRESH).sendToTarget();
				}
			}
		});

		tv_cache_size = (TextView) findViewById(R.id.tv_cache_size);
		// cache_size is kept across resumes of this instance, so the size is measured once unless
		// a clean or the refresh loop replaces it.
		if(cache_size == null){
			GetFileSpace getFileSpace = new GetFileSpace();
			getFileSpace.execute("");
		}else{
			tv_cache_size.setText(cache_size);
		}
	}

	/** 屏幕方向 */
	private void initScreenChang() {
		findViewById(R.id.tv_change_screen).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(SysSettingActivity.this, ScreenOrientationSettingActivity.class), 100);
			}
		});
		
		// Any stored value other than ORIENTATION_PORTRAIT, including 0 when nothing was stored,
		// is shown as landscape.
		int orientation = WorkInfo.getInt("orientation");
		
		tv_screen_orientation = (TextView) findViewById(R.id.tv_screen_orientation);
		if(orientation != Configuration.ORIENTATION_PORTRAIT){
			tv_screen_orientation.setText("横屏模式");
		}else{
			tv_screen_orientation.setText("竖屏模式");
		}
	}

	/** initReceiveUpdate 推送 */
	private void initReceiveUpdate() {
		cb_receive_update = (CheckBox) findViewById(R.id.cb_receive_update);
		cb_receive_update.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				WorkInfo.put("receive_update", isChecked);
			}
		});
		findViewById(R.id.tv_receive_update).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cb_receive_update.setChecked(!cb_receive_update.isChecked());
			}
		});
		
		cb_receive_update.setChecked(WorkInfo.getBoolean("receive_update"));
	}

	/** initAllowSynchro 允许同步 */
	private void initAllowSynchro() {
		cb_allow_synchro = (CheckBox) findViewById(R.id.cb_allow_synchro);
		cb_allow_synchro.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A return of -1 from checkNetState counts as no network. Turning sync on then
				// only shows the reminder and stores nothing. Unchecking, or checking while a
				// network is present, requests a favorites sync and saves the choice.
				if(isChecked && NetState.checkNetState(SysSettingActivity.this) == -1){
					ActivityStart.remindNoneNet(SysSettingActivity.this);
				}else{
					FavoriteAsyncUtil.requestGetAsync();
					WorkInfo.put("allow_synchro", isChecked);
				}
			}
		});
		findViewById(R.id.tv_allow_synchro).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user ID "nciyuan" gets a login prompt instead of a toggle, matching the
				// message that sync needs login. LoginActivity starts only from the positive
				// button.
				if(NciyuanUserInfo.getUser().getUserID().equals("nciyuan")){
					AlertDialog.Builder builder;
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
						builder = new Builder(v.getContext());
					}else{
						builder = new Builder(v.getContext(), AlertDialog.THEME_HOLO_LIGHT);
					}
					builder.setMessage("同步需要登录，现在去登录吗？");
					builder.setNegativeButton("不去", null);
					builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(SysSettingActivity.this, LoginActivity.class));
						}
					});
					builder.show();
				}else{
					cb_allow_synchro.setChecked(!cb_allow_synchro.isChecked());
				}
			}
		});
		
		cb_allow_synchro.setChecked(WorkInfo.getBoolean("allow_synchro"));
	}

	/** initAllo3g 3g,4g */
	private void initAllo3g() {
		cb_allow_3g = (CheckBox) findViewById(R.id.cb_allow_3g);
		cb_allow_3g.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				WorkInfo.put("allow_3g", isChecked);
				// Updates the static NciyuanUserInfo.allow_mobile_net together with the stored
				// preference, so both hold the same value.
				NciyuanUserInfo.allow_mobile_net = isChecked;
			}
		});
		findViewById(R.id.tv_allow_3g).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cb_allow_3g.setChecked(!cb_allow_3g.isChecked());
			}
		});
		
		cb_allow_3g.setChecked(WorkInfo.getBoolean("allow_3g"));
	}

	/** initVolumeFlip 使用音量键翻页 */
	private void initVolumeFlip() {
		cb_volume_flip = (CheckBox) findViewById(R.id.cb_volume_flip);
		cb_volume_flip.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				WorkInfo.put("volume_flip", isChecked);
			}
		});
		findViewById(R.id.tv_volume_flip).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cb_volume_flip.setChecked(!cb_volume_flip.isChecked());
			}
		});
		
		cb_volume_flip.setChecked(WorkInfo.getBoolean("volume_flip"));
	}

	/** initShowTimePower 显示时间和电力 */
	private void initShowTimePower() {
		cb_show_time_power = (CheckBox) findViewById(R.id.cb_show_time_power);
		cb_show_time_power.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				WorkInfo.put("show_time_power", isChecked);
			}
		});
		findViewById(R.id.tv_show_time_power).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cb_show_time_power.setChecked(!cb_show_time_power.isChecked());
			}
		});
		
		cb_show_time_power.setChecked(WorkInfo.getBoolean("show_time_power"));
	}

	/**
	 * Handles PROGRESS_REFRESH while a clean runs. Each pass starts a new GetFileSpace and shows
	 * the last finished measurement, which can trail by one pass, then posts itself again 2000 ms
	 * later. The no-argument Handler binds to the looper of the thread that builds the activity,
	 * normally the main thread.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROGRESS_REFRESH:
				GetFileSpace getFileSpace = new GetFileSpace();
				getFileSpace.execute("");
				if(cache_size != null){
					tv_cache_size.setText(cache_size);
				}
				sendEmptyMessageDelayed(PROGRESS_REFRESH, 2000);
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Same number as the orientation request code 100, but it is used only as a Handler message
	 * code, so the two never meet.
	 */
	private static final int PROGRESS_REFRESH = 100;
	private AlertDialog deleteDialog;
	private DeleteFile deleteTask;
	/**
	 * Last measured cache size text; null until the first GetFileSpace finishes.
	 */
	private String cache_size = null;
	/**
	 * 获取缓存空间
	 */
	private class GetFileSpace extends AsyncTask<String, Void, String>{
		// 清理过程中开始的测量，在清理结束后到达时已过时
		private final boolean duringClean = deleteTask != null;
		/**
		 * The string arguments passed to execute are ignored; FileUtil.getCacheSpace measures on
		 * the background thread.
		 */
		@Override
		protected String doInBackground(String... params) {
			return FileUtil.getCacheSpace();
		}
		@Override
		protected void onPostExecute(String result) {
			// For example, a measurement started at a two-second tick that finishes after onResult
			// set "0B" is dropped. Measurements started while no clean is running are always
			// applied.
			if (duringClean && deleteTask == null) {
				return;
			}
			cache_size = result;
			tv_cache_size.setText(result);
		}
	}

	private void initDialog() {
		// Initial dialog only: a tap on the clean-cache row replaces it with a RollProgressDialog
		// before a clean uses deleteDialog.
		deleteDialog = new ProgressDialog(this, 0);
		deleteDialog.setCancelable(false);
	}

}
