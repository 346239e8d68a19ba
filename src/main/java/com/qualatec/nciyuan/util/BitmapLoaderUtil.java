/*
 * Loads bitmaps without blocking the caller. A cache hit is returned at once. Otherwise a decode
 * job is queued and the given placeholder is returned, and the result appears in BitmapCacheUtil
 * for a later call. A file path on disk wins over the network, and a network download is written
 * to that path when one is given.
 */
package com.qualatec.nciyuan.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qualatec.nciyuan.WorkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载：有缓存即返回，否则在后台加载，先返回默认图。调用方比较默认图来判断是否已加载
 */
public class BitmapLoaderUtil {
	/**
	 * At most three decodes or downloads run at the same time.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
	/**
	 * Keys with a job queued or running; a repeat request for the same key only returns the
	 * placeholder and starts no second job.
	 */
	private static final Set<String> loading = Collections.synchronizedSet(new HashSet<String>());

	/** 漫画封面，加载中返回默认封面 */
	public static Bitmap getBitmap(String comicId, String url) {
		return load(url, null, null, false, WorkInfo.getDefaultCoverBitmap());
	}

	/** 阅读页，已下载的用下载文件，加载中返回默认图 */
	public static Bitmap getBitmap(String comicId, String chapterId, String url) {
		return getPage(comicId, chapterId, url, null);
	}

	/** 应用图标与截图，加载中返回默认图 */
	public static Bitmap getCover(String apkId, String url) {
		return load(url, null, null, false, WorkInfo.getDefaultBitmap());
	}

	/**
	 * Prefers the offline download copy when its file exists, otherwise the cache path. The chosen
	 * path also becomes the cache key, so the two copies are cached separately.
	 */
	static Bitmap getPage(String comicId, String chapterId, String url, String referer) {
		String downloaded = FileUtil.getImageDownloadPath(comicId, chapterId, url);
		String path = new File(downloaded).exists() ? downloaded : FileUtil.getImageSavePath(
				comicId, chapterId, url);
		return load(url, path, referer, true, WorkInfo.getDefaultBitmap());
	}

	private static Bitmap load(final String url, final String path, final String referer,
			final boolean page, Bitmap defaultBitmap) {
		// Pages are keyed by file path, covers by URL.
		final String key = path != null ? path : url;
		Bitmap bm = BitmapCacheUtil.get(key);
		if (bm != null)
			return bm;
		// Set.add is true only for a new key, so each key has at most one job in flight.
		if (loading.add(key)) {
			EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					try {
						Bitmap bm = decode(url, path, referer);
						if (bm != null)
							BitmapCacheUtil.put(key, bm, page);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Removed in finally, so a failed load can be retried on the next call.
						loading.remove(key);
					}
				}
			});
		}
		// Callers detect "still loading" by comparing with this placeholder instance.
		return defaultBitmap;
	}

	private static Bitmap decode(String url, String path, String referer) throws Exception {
		// An existing file is decoded directly with no network access.
		if (path != null && new File(path).exists())
			return BitmapFactory.decodeFile(path);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		// The Referer is sent only when it is non-blank.
		if (referer != null && !referer.trim().equals(""))
			conn.setRequestProperty("Referer", referer);
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) > 0)
			bos.write(buffer, 0, n);
		is.close();
		conn.disconnect();
		byte[] data = bos.toByteArray();
		// The downloaded bytes are saved, with parent folders created, before decoding, so the
		// next lookup reads the file.
		if (path != null) {
			File file = new File(path);
			file.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.close();
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
