/*
 * Builds image paths and reports cache size. Page images are keyed by comic id, chapter id and a
 * file name cleaned from the URL. They sit under the clearable cache folder or under the files
 * folder for offline downloads. The context comes from INIT when that was called.
 */
package com.qualatec.nciyuan.util;

import android.content.Context;

import com.qualatec.nciyuan.WorkInfo;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 文件路径：图片缓存在缓存目录的comics下(可清理)，下载的章节在文件目录的download下
 */
public class FileUtil {
	private static Context mContext;

	public static void INIT(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Falls back to WorkInfo's context when INIT was never called.
	 */
	private static Context context() {
		return mContext != null ? mContext : WorkInfo.getContext();
	}

	/** 图片缓存目录 */
	public static String getComicsSavePath() {
		// Creates the folder on every call, so callers can write into it at once.
		File dir = new File(context().getCacheDir(), "comics");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	private static String fileName(String url) {
		// Keeps the text after the last '/' and turns each char outside letters, digits, '_', '.'
		// and '-' into '_', e.g. "img/p 1.jpg?v=2" gives "p_1.jpg_v_2".
		return url.substring(url.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
	}

	/** 阅读时图片的缓存路径 */
	public static String getImageSavePath(String comicId, String chapterId, String url) {
		return getComicsSavePath() + File.separator + comicId + File.separator + chapterId
				+ File.separator + fileName(url);
	}

	/** 离线下载的图片路径 */
	public static String getImageDownloadPath(String comicId, String chapterId, String url) {
		return new File(context().getFilesDir(), "download" + File.separator + comicId
				+ File.separator + chapterId + File.separator + fileName(url)).getAbsolutePath();
	}

	/** 图片缓存所占空间，如"1.2M" */
	public static String getCacheSpace() {
		return showFileSize(size(new File(getComicsSavePath())));
	}

	/**
	 * Adds file sizes recursively; a missing path counts as 0.
	 */
	private static long size(File file) {
		if (file.isFile())
			return file.length();
		long sum = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files)
				sum += size(f);
		}
		return sum;
	}

	/**
	 * Uses 1024 steps and at most two decimals, e.g. 1536 gives "1.5K" and 1258291 gives "1.2M".
	 */
	public static String showFileSize(long size) {
		DecimalFormat format = new DecimalFormat("#.##");
		if (size < 1024)
			return size + "B";
		if (size < 1024 * 1024)
			return format.format(size / 1024.0) + "K";
		if (size < 1024 * 1024 * 1024)
			return format.format(size / (1024.0 * 1024)) + "M";
		return format.format(size / (1024.0 * 1024 * 1024)) + "G";
	}
}
