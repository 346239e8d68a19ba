/*
 * Broadcast receiver that posts a reminder notification and resets the "dateChangeCount" counter
 * to 0 in the "nciyuanInfo" preferences. The notification plays the default sound, opens
 * HomeActivity when tapped and disappears after being tapped.
 */
package com.qualatec.nciyuan.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.qualatec.nciyuan.app.activity.HomeActivity;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.log.Logger;
import com.qualatec.nciyuan.util.Constant;

public class DelayReceiver extends BroadcastReceiver implements Constant{

	public static final String TAG = DelayReceiver.class.getSimpleName() ;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d(TAG, "DelayReceiver");
		showNotify(context);
		SharedPreferences nciyuanInfo = context.getSharedPreferences("nciyuanInfo", Context.MODE_PRIVATE);
		// commit() writes the value synchronously, so the reset is stored before onReceive
		// returns.
		nciyuanInfo.edit().putInt("dateChangeCount", 0).commit();

	}
	
	private void showNotify(Context context){
		Notification notification = new Notification();
		notification.defaults = Notification.DEFAULT_SOUND;
		CharSequence contentTitle = "n次元漫画";
		CharSequence contentText = "主人，这么久都没有来看伦家了，好寂寞丫！";
		// Request code 0 and flags 0 are passed, so every broadcast builds the same PendingIntent
		// targeting HomeActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, HomeActivity.class), 0);
		notification.icon = R.drawable.ic_launcher;
		// This assigns the flags rather than OR-ing them, so FLAG_AUTO_CANCEL is the only flag
		// set.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.tickerText = "新番上架啦";
		notification.contentIntent = contentIntent;
		// Sets the title, text and intent; the custom contentView is assigned afterwards so the
		// standard view set here does not replace it.
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		notification.contentView = new RemoteViews(context.getPackageName(), R.layout.update_notification_layout);
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 means each broadcast replaces the notification posted by the previous one
		// instead of adding another.
		manager.notify(0, notification);
	}

}
