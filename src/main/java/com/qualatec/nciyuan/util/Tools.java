/*
 * Static helpers for reading system screen brightness and logging out of QQ.
 */
package com.qualatec.nciyuan.util;

import android.content.Context;
import android.provider.Settings;

import com.tencent.tauth.Tencent;

/**
 * 杂项工具
 */
public class Tools {

	/** 系统屏幕亮度0~255 */
	public static int getScreenBrightness(Context context) {
		// Returns 255 when the setting cannot be read.
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 255);
	}

	/** 注销QQ登录 */
	public static void tencentLogout(Tencent tencent, Context context) {
		// A null Tencent instance is skipped.
		if (tencent != null)
			tencent.logout(context);
	}
}
