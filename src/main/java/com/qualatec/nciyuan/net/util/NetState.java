/*
 * Reports the active network as an int code (-1 none, 0 non-mobile, 1 mobile) and can also warn
 * the user about it. Each public entry point picks a warn mode and delegates to the private
 * checkNetState. That method caches an application context, reads the state through getNetState,
 * then either shows a toast (softWarn) or runs callback or dialog logic (hardWarn). State lives in
 * static fields: the cached context lets later calls pass null, and the callback stays stored
 * until the next hard-warn call replaces it.
 */
package com.qualatec.nciyuan.net.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.qualatec.nciyuan.NciyuanUserInfo;
import com.qualatec.nciyuan.app.dialog.NetWarnDialog;
import com.qualatec.nciyuan.view.ToastShow;

/**网络状况工具类
 * 
 * 该类有三种使用方式：一：仅获取当前的网络类型；二：获取当前的网络类型并软提示网络状态(用户体验较好的提示方式)；
 * 三：获取当前网络类型并判断是否需要硬提示网络状况，并依据用户的操作进行回调
 * 注：为优化体验，三种方式只选其一即可
 */
public class NetState {

	private final static String TAG = NetState.class.getSimpleName();

	/**
	 * Only checkNetStateForHardWarn assigns this, and it keeps its value across calls. A hard-warn
	 * call with a null callback clears it, so hardWarn then notifies no one.
	 */
	private static INetCallBack mCallBack = null;
	
	/**
	 * Holds the application context from the most recent non-null context passed in. If no context
	 * was ever supplied, checkNetState throws.
	 */
	private static Context mContext = null;

	/**
	 * Returns -1 when there is no active network or it is not connected. Otherwise it lower-cases
	 * the type name: "mobile" gives 1 and any other connected type gives 0. For example, "WIFI"
	 * becomes "wifi" and gives 0.
	 */
	private static int getNetState(Context context) {
		int netState = -1; // 返回值 -1代表没有网 1代表移动网络 0代表WIFI

		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = manager.getActiveNetworkInfo();

		String netTypeName = null;
		String extraInfo = null;

		if (networkInfo != null && networkInfo.isConnected()) {
			netTypeName = networkInfo.getTypeName().toLowerCase();
			extraInfo = networkInfo.getExtraInfo();
			Log.d("debug", "typeName: " + netTypeName + "  extraName: " + extraInfo);
			if (netTypeName != null) {
				netState = netTypeName.equals("mobile") ? 1 : 0;
			}
		}
		return netState;
	}

	public static int checkNetState(Context context) {
		return checkNetState(context, -1);
	}

	public static int checkNetStateForSoftWarn(Context context) {
		return checkNetState(context, 0);
	}

	/**
	 * The callback is stored before the check runs. This class itself calls onConfirm or
	 * onNoneNet, never onCancel.
	 */
	public static int checkNetStateForHardWarn(Context context, INetCallBack callBack) {
		mCallBack = callBack;
		return checkNetState(context, 1);
	}

	/**
	 * warnMode: 0 shows a toast, 1 runs the hard-warn flow, any other value only returns the state.
	 */
	private static int checkNetState(Context context, int warnMode) {
		if (context != null)
			mContext = context.getApplicationContext();
		if (mContext == null)
			throw new NullPointerException("传入了一个空的Context获取网络连接状态！");
		int netState = getNetState(mContext);
		switch (warnMode) {
		case 0:
			softWarn(netState);
			break;
		case 1:
			// hardWarn receives the caller's context, not the cached application context, and
			// NetWarnDialog is shown on it.
			hardWarn(context, netState);
			break;
		default:
			break;
		}
		return netState;
	}

	private static void softWarn(int netState) {
		switch (netState) {
		case -1:
			ToastShow.showMessage("无连接");
			break;
		case 0:
			ToastShow.showMessage("Wifi连接");
			break;
		case 1:
			ToastShow.showMessage("移动网络连接");
			break;

		default:
			break;
		}
	}

	private static void hardWarn(Context context, int netState) {
		switch (netState) {
		case -1:
			Log.d(TAG, "无连接");
			if (mCallBack != null)
				mCallBack.onNoneNet();
			break;
		case 0:
			Log.d(TAG, "Wifi连接");
			if (mCallBack != null)
				mCallBack.onConfirm();
			break;
		case 1:
			Log.d(TAG, "移动网络连接");
			// On mobile data the flow continues straight to onConfirm only when allow_mobile_net
			// is set. Otherwise the dialog asks the user and receives the stored callback.
			if (NciyuanUserInfo.allow_mobile_net) {
				if (mCallBack != null)
					mCallBack.onConfirm();
			} else {
				NetWarnDialog.show(context, "您目前的网络为2G/3G,\n需要继续访问吗？", mCallBack);
			}
			break;

		default:
			break;
		}
	}

	public interface INetCallBack {
		void onConfirm();

		void onCancel();

		void onNoneNet();
	}

}
