/*
 * Loads reading pages with capture_url as the HTTP Referer; it shares page caching and keys with
 * BitmapLoaderUtil.
 */
package com.qualatec.nciyuan.util;

import android.graphics.Bitmap;

/**
 * 按真实地址加载阅读页，调用前把来源页写入capture_url，作为Referer
 */
public class BitmapLoaderUtil_Read {
	/**
	 * Global and read at each call, so it must be set before requesting pages that need it; it is
	 * ignored when the page is already cached or on disk.
	 */
	public static String capture_url;

	public static Bitmap getBitmap(String comicId, String chapterId, String url) {
		return BitmapLoaderUtil.getPage(comicId, chapterId, url, capture_url);
	}
}
