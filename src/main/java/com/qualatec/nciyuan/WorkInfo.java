/*
 * Acts as the app's Application object. onCreate stores the instance, reads the display metrics,
 * starts a repeating bitmap-cache purge, opens the "comic" preferences, and then loads the saved
 * user and mobile-network flag into NciyuanUserInfo. The static put/get helpers, getContext() and
 * the default-bitmap getters all use state set in onCreate, so they must not run before it. The
 * default bitmaps are decoded once and decoded again only when a caller has recycled them.
 */
package com.qualatec.nciyuan;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.util.BitmapCacheUtil;
import com.qualatec.nciyuan.util.FileUtil;
import com.qualatec.nciyuan.view.ToastShow;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WorkInfo extends Application {

	public static final String TAG = WorkInfo.class.getName();
	private static WorkInfo workInfo;
	private static Bitmap defaultCoverBitmap = null;
	private static Bitmap defaultDiscCoverIcon = null;
	/**
	 * Built once at class load as a blank 10x10 ARGB_4444 image; getDefaultBitmap hands out this
	 * one object to every caller.
	 */
	private static final Bitmap defaultBitmap = Bitmap.createBitmap(10, 10,
			Bitmap.Config.ARGB_4444);
	/**
	 * This empty placeholder is replaced in onCreate with the resources' metrics; before that
	 * every dimension reads 0.
	 */
	private static DisplayMetrics mDisplayMetrics = new DisplayMetrics();
	private static SharedPreferences mSharedPreferences;
	public static int SCREEN_HEIGHT;
	public static int SCREEN_WIDTH;
	public static String IMAG_CACHE_DIR = "";
	private static Context mContext;
	public static String userName;
	public static String passWord;
	private static Bitmap mRecommendIcon;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before getContext(), which the next line already calls and which
		// dereferences workInfo.
		workInfo = this;
		ToastShow.INIT(getContext());
		// getDefaultRecommend decodes through mContext, so it also needs onCreate to have run.
		mContext = getContext();
		// 获取屏幕尺寸
		mDisplayMetrics = mContext.getResources().getDisplayMetrics();

		Log.d(TAG, "mDisplayMetrics " + mDisplayMetrics.heightPixels + " "
				+ mDisplayMetrics.widthPixels);

		// The purge first runs 3000 ms after start and then every 2000 ms, on the Timer's own
		// thread rather than the main thread.
		new Timer().schedule(new TimerTask() {

			@Override
			public void run() {
				// 清除内存
				BitmapCacheUtil.clearBitmap();
			}
		}, 3000, 2000);

		// Every static put/get locks this object, so calling any of them before this line throws
		// NullPointerException.
		mSharedPreferences = getSharedPreferences("comic", MODE_PRIVATE);
		// 恢复登录时持久化的用户和移动网络设置
		if (getString("user_id").length() > 0) {
			// The id is restored first, so a saved id of "nciyuan" triggers the favourite cleanup
			// in setUser_id; the time is read under "author_time", and writers must use that same
			// key.
			NciyuanUserInfo.getUser().setUser_id(getString("user_id"));
			NciyuanUserInfo.getUser().setUserName(getString("user_name"));
			NciyuanUserInfo.getUser().setAccessToken(getString("access_token"));
			NciyuanUserInfo.getUser().setAuth_time(getLong("author_time"));
		}
		// A missing key yields false, so mobile data stays off until it is enabled and saved.
		NciyuanUserInfo.allow_mobile_net = getBoolean("allow_3g");

	}

	/**
	 * commit() writes synchronously and returns whether the write succeeded; the class lock plus
	 * the preferences lock serialize writers.
	 */
	public static synchronized boolean put(String key, String value) {
		synchronized (mSharedPreferences) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			return editor.putString(key, value).commit();
		}
	}

	public static synchronized boolean put(String key, boolean value) {
		synchronized (mSharedPreferences) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			return editor.putBoolean(key, value).commit();
		}
	}

	public static synchronized boolean put(String key, int value) {
		synchronized (mSharedPreferences) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			return editor.putInt(key, value).commit();
		}
	}

	/**
	 * All entries go into one editor and one commit, so they are saved together.
	 */
	public static synchronized boolean put(Map<String, String> map) {
		synchronized (mSharedPreferences) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			for (String key : map.keySet()) {
				editor.putString(key, map.get(key));
			}
			return editor.commit();
		}
	}

	/**
	 * Unlike the other put overloads, this one takes only the preferences lock, not the class
	 * lock.
	 */
	public static boolean put(String key, long value) {
		synchronized (mSharedPreferences) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			return editor.putLong(key, value).commit();
		}
	}

	/**
	 * 获取值,默认为""
	 * 
	 * @param key
	 * @return
	 */
	public static String getString(String key) {
		// The "" default lets onCreate use length() > 0 to tell whether a user id was saved.
		synchronized (mSharedPreferences) {
			return mSharedPreferences.getString(key, "");
		}
	}

	/**
	 * 获取值,默认为0
	 * 
	 * @param key
	 * @return
	 */
	public static int getInt(String key) {
		synchronized (mSharedPreferences) {
			return mSharedPreferences.getInt(key, 0);
		}
	}

	/**
	 * 获取值,默认为false
	 * 
	 * @param key
	 * @return
	 */
	public static boolean getBoolean(String key) {
		synchronized (mSharedPreferences) {
			return mSharedPreferences.getBoolean(key, false);
		}
	}

	/**
	 * 获取值
	 * 
	 * @param key
	 * @param defValue
	 * @return
	 */
	public static boolean getBoolean(String key, boolean defValue) {
		synchronized (mSharedPreferences) {
			return mSharedPreferences.getBoolean(key, defValue);
		}
	}

	/**
	 * 获取值,默认为-1L
	 * 
	 * @param key
	 * @return
	 */
	public static long getLong(String key) {
		synchronized (mSharedPreferences) {
			return mSharedPreferences.getLong(key, -1L);
		}
	}

	public static DisplayMetrics getDisplayMetrics() {
		// Returns the shared object itself, so a change made by one caller is seen by all.
		return WorkInfo.mDisplayMetrics;
	}

	public static void printMetrics() {
		Log.d(TAG, "widthPixels -> " + mDisplayMetrics.widthPixels);
		Log.d(TAG, "heightPixels -> " + mDisplayMetrics.heightPixels);
		Log.d(TAG, "density -> " + mDisplayMetrics.density);
		Log.d(TAG, "densityDpi -> " + mDisplayMetrics.densityDpi);
		Log.d(TAG, "scaledDensity -> " + mDisplayMetrics.scaledDensity);
		Log.d(TAG, "xdpi -> " + mDisplayMetrics.xdpi);
		Log.d(TAG, "ydpi -> " + mDisplayMetrics.ydpi);
	}

	public static String getComicsSavePath() {
		return FileUtil.getComicsSavePath();
	}

	/**
	 * 查看所有路径
	 * 
	 * @param context
	 */
	private static void testFilePath(Context context) {
		// Any exception, for example getExternalFilesDir returning null and getAbsolutePath then
		// failing, is swallowed by the empty catch and skips every later log line.
		File sdDir = null;
		try {

			// 通过Context取得的路径
			Log.d(TAG, "context取得的------------------------------------");
			// 路径1：与应用程序绑定在一起的外部文件路径
			sdDir = context.getExternalFilesDir("comics");
			Log.d(TAG, "文件外部路径，与应用绑定在一起的" + sdDir.getAbsolutePath());
			// 路径2：应用内部缓存路径
			sdDir = context.getCacheDir();
			Log.d(TAG, "文件缓存路径：" + sdDir.getAbsolutePath());
			// 路径3：与应用程序绑定在一起的外部缓存路径
			sdDir = context.getExternalCacheDir();
			Log.d(TAG, "文件外部卡缓存路径：" + sdDir.getAbsolutePath());
			// 路径4：应用私有的指定名字的文件夹
			sdDir = context.getDir("comics", Context.MODE_PRIVATE);
			Log.d(TAG, "文件路径0：" + sdDir.getAbsolutePath());
			// 路径5：同上，以追加模式打开
			sdDir = context.getDir("comics", Context.MODE_APPEND);
			Log.d(TAG, "文件路径0：" + sdDir.getAbsolutePath());
			// 路径6：应用私有的文件路径
			sdDir = context.getFilesDir();
			Log.d(TAG, "文件路径1：" + sdDir.getAbsolutePath());
			// 路径7：应用私有文件路径下指定文件名的路径
			sdDir = context
					.getFileStreamPath("comics");
			Log.d(TAG, "文件FileStream路径：" + sdDir.getAbsolutePath());

			Log.d(TAG, "Environment取得的------------------------------------");
			sdDir = Environment.getDataDirectory();
			Log.d(TAG, "文件DataDirectory路径：" + sdDir.getAbsolutePath());
			sdDir = Environment.getExternalStorageDirectory();
			Log.d(TAG, "文件ExternalStorage路径：" + sdDir.getAbsolutePath());
			sdDir = Environment.getDownloadCacheDirectory();
			Log.d(TAG, "文件DownloadCache路径：" + sdDir.getAbsolutePath());
			sdDir = Environment
					.getExternalStoragePublicDirectory("comics");
			Log.d(TAG, "文件ExternalStoragePublicDirectory路径："
					+ sdDir.getAbsolutePath());
			sdDir = Environment.getRootDirectory();
			Log.d(TAG, "文件RootDirectory路径：" + sdDir.getAbsolutePath());
		} catch (Exception e) {
		}
	}

	public static Context getContext() {
		// Throws NullPointerException if called before onCreate has set workInfo.
		return workInfo.getApplicationContext();
	}

	/**
	 * 默认图片 优化使用 避免内存泄露
	 * 
	 * @return
	 */
	public static Bitmap getDefaultCoverBitmap() {
		// All callers share one instance; if one of them recycles it, the next call decodes a
		// fresh copy.
		if (defaultCoverBitmap == null || defaultCoverBitmap.isRecycled()) {
			defaultCoverBitmap = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.cover_default);
		}

		return defaultCoverBitmap;
	}

	public static Bitmap getDefaultDisCoverIcon() {
		if (defaultDiscCoverIcon == null || defaultDiscCoverIcon.isRecycled()) {
			defaultDiscCoverIcon = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.a00);
		}
		return defaultDiscCoverIcon;
	}

	public static Bitmap getDefaultBitmap() {
		return defaultBitmap;
	}

	/* 推荐模块图标 */
	public static Bitmap getDefaultRecommend() {
		if (mRecommendIcon == null || mRecommendIcon.isRecycled()) {
			mRecommendIcon = BitmapFactory.decodeResource(mContext
					.getResources(), R.drawable.recommend_logo);
		}
		return mRecommendIcon;
	}

	/**
	 * A url containing "http:" or "https:" anywhere is returned unchanged; anything else has the
	 * image-host base prepended as is, so "/a.jpg" becomes the base followed by "/a.jpg", and a
	 * path without a leading slash is joined with no separator. A null url throws
	 * NullPointerException.
	 */
	public static String getURL(String url) {
		// 相对路径补全为图片服务器地址
		if (!url.contains("http:") && !url.contains("https:"))
			url = "http://img.cdn.example/comics" + url;
		return url;
	}

}
