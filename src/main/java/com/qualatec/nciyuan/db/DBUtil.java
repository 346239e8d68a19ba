/*
 * Stores and reads comics and chapters through the shared DatabaseHelper DAOs. Each method prints
 * any exception and returns false or null instead of throwing.
 */
package com.qualatec.nciyuan.db;

import com.qualatec.nciyuan.vo.Chapter;
import com.qualatec.nciyuan.vo.Comic;

/**
 * 漫画与章节的本地缓存
 */
public class DBUtil {

	public static boolean createOrUpdate(Comic comic) {
		try {
			DatabaseHelper.getInstance().getComicDao().createOrUpdate(comic);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean createOrUpdate(Chapter chapter) {
		try {
			DatabaseHelper.getInstance().getChapterDao().createOrUpdate(chapter);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static Comic getComicForId(String comic_id) {
		try {
			// Returns null both when no comic has this id and when the query fails.
			return DatabaseHelper.getInstance().getComicDao().queryForId(comic_id);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
