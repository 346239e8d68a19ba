/*
 * Holds decoded bitmaps in two maps, each ordered from least to most recently used: reading pages
 * keyed by cache path, and covers keyed by URL. get checks pages first. clearBitmap trims each map
 * to its limit and always keeps the page now on screen.
 */
package com.qualatec.nciyuan.util;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 内存中的图片：阅读页按缓存路径，封面按地址。clearBitmap只丢掉最久未用的，不回收位图
 */
public class BitmapCacheUtil {
	/** 阅读时内存中保留的页数 */
	public static int cache_size = 5;
	/** 正在显示的页的缓存路径，清理时保留 */
	public static String currentImagePath;

	private static final int COVER_SIZE = 60;
	/**
	 * Access order (true) makes every get move an entry to the end, so iteration starts at the
	 * least recently used.
	 */
	private static final LinkedHashMap<String, Bitmap> pages = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);
	private static final LinkedHashMap<String, Bitmap> covers = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);

	static synchronized Bitmap get(String key) {
		Bitmap bm = pages.get(key);
		return bm != null ? bm : covers.get(key);
	}

	static synchronized void put(String key, Bitmap bm, boolean page) {
		(page ? pages : covers).put(key, bm);
	}

	/** 超出容量时丢掉最久未用的图片 */
	public static synchronized void clearBitmap() {
		// Pages are limited to cache_size, read on each call; covers to a fixed 60.
		trim(pages, cache_size);
		trim(covers, COVER_SIZE);
	}

	/** 丢掉所有阅读页 */
	public static synchronized void clearAllBitmap() {
		pages.clear();
	}

	/**
	 * Removes from the oldest end until the map fits, skipping the current page; e.g. with max 5,
	 * 7 entries and the current page oldest, the 2nd and 3rd oldest go.
	 */
	private static void trim(LinkedHashMap<String, Bitmap> map, int max) {
		Iterator<Map.Entry<String, Bitmap>> it = map.entrySet().iterator();
		while (map.size() > max && it.hasNext()) {
			if (!it.next().getKey().equals(currentImagePath))
				it.remove();
		}
	}
}
