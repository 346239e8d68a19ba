/*
 * Posts and removes a single download-progress notification. Every call uses the same ID, so each
 * show replaces the previous notification instead of adding another.
 */
package com.qualatec.nciyuan.app.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.hd.R;

/**
 * 下载进度通知
 */
public class DownLoadNotification {
	private static final int ID = 1;

	private static NotificationManager manager() {
		return (NotificationManager) WorkInfo.getContext().getSystemService(
				Context.NOTIFICATION_SERVICE);
	}

	/** 显示下载进度：done/total张图片 */
	@SuppressWarnings("deprecation")
	public static void show(String title, int done, int total) {
		// Example: done 3 and total 10 shows 已下载 3/10 with the bar at 3 of 10. The notification
		// stays ongoing until done reaches total; after that it can be swiped away.
		Notification notification = new Notification.Builder(WorkInfo.getContext())
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title)
				.setContentText("已下载 " + done + "/" + total).setProgress(total, done, false)
				.setOngoing(done < total).build();
		manager().notify(ID, notification);
	}

	public static void cancel() {
		manager().cancel(ID);
	}
}
