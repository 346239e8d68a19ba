/*
 * Checks for app updates through Umeng and can download an APK with a progress dialog. The
 * download runs on its own thread and each callback is posted to the main looper, which updates or
 * closes the dialog. On success, the system installer is opened for the saved file.
 */
package com.qualatec.nciyuan.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.qualatec.nciyuan.app.activity.IUpdateListener;
import com.qualatec.nciyuan.net.download.DownloadCallBack;
import com.qualatec.nciyuan.net.download.GetFileRequest;
import com.qualatec.nciyuan.view.ToastShow;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateStatus;

import java.io.File;

/**
 * 应用更新
 */
public class UpdateUtil {
	private Context mContext;

	public UpdateUtil(Context context) {
		mContext = context;
	}

	/** 检查一次更新，结果告知实现了IUpdateListener的界面 */
	public void doSingleUpdate() {
		// The listener is set globally on UmengUpdateAgent, so a later call replaces it.
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus) {
				// Status Yes maps to 1 and every other status to 0. Nothing is reported unless the
				// context implements IUpdateListener.
				if (mContext instanceof IUpdateListener)
					((IUpdateListener) mContext).onUpdateType(updateStatus == UpdateStatus.Yes ? 1 : 0);
			}
		});
		UmengUpdateAgent.update(mContext);
	}

	/**
	 * 后台下载安装包，显示进度，完成后交给系统安装
	 * 
	 * @param url 安装包地址
	 * @param name 保存的文件名，为空时取地址中的文件名
	 * @param force 强制更新：下载时不能取消进度框
	 * @param size 安装包大小(字节)，0表示取应答中的长度
	 */
	public void downLoadAPK(String url, String name, boolean force, long size) {
		// Callbacks come from the download thread; the dialog may only be touched on the main
		// thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		final ProgressDialog dialog = new ProgressDialog(mContext);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage("正在下载，请稍候...");
		dialog.setCancelable(!force);
		dialog.setMax(100);
		dialog.show();
		// An empty name takes the last URL segment, e.g. ".../app-2.apk" gives "app-2.apk".
		String fileName = name.length() > 0 ? name : url.substring(url.lastIndexOf('/') + 1);
		String saveDir = mContext.getExternalFilesDir("apk").getAbsolutePath();
		final GetFileRequest request = new GetFileRequest(new DownloadCallBack() {
			@Override
			public void doResult(final File file) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						// A null file closes the dialog without installing.
						if (file != null)
							install(file);
					}
				});
			}

			@Override
			public void doLoadSize(final long total, final int loaded) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Progress is in percent, e.g. 512000 of 2048000 gives 25. Skipping total
						// 0 avoids dividing by zero when the length is unknown.
						if (total > 0)
							dialog.setProgress((int) (loaded * 100 / total));
					}
				});
			}

			@Override
			public void doError(String msg) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						ToastShow.showMessage("下载失败，请重试");
					}
				});
			}
		}, saveDir, url, fileName, size);
		// The download runs on a plain thread, not a pool, so each call starts a new one.
		new Thread(request).start();
	}

	/** 打开系统的安装界面 */
	private void install(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// NEW_TASK lets a non-Activity context start the installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
