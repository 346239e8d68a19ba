/*
 * Reads and writes favorites and reading history through the shared DatabaseHelper DAOs. Every
 * method catches its exception, prints it and returns an empty list, null or false, so callers
 * never see a database error. Favorites with state -1 are marked for removal: they stay in the
 * table, are hidden by queryAllFavoritesForNorm and are deleted by deleteAllIsDelete.
 */
package com.qualatec.nciyuan.db;

import com.j256.ormlite.dao.Dao;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.Favorite;
import com.qualatec.nciyuan.vo.History;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架收藏与阅读记录的本地存储，两者都以漫画id为主键
 */
public class DBFavoriteUtil {

	// The helper declares the Comic type for these ids, but the stored id is the comic id string.
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Dao<Favorite, String> favorites() {
		// The raw cast only changes the compile-time id type; nothing is converted at runtime.
		return (Dao) DatabaseHelper.getInstance().getFavoriteDao();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Dao<History, String> histories() {
		return (Dao) DatabaseHelper.getInstance().getHistoryDao();
	}

	/** 所有收藏，包括等待同步删除的(state -1) */
	public static List<Favorite> queryAllFavorites() {
		try {
			return favorites().queryForAll();
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<Favorite>();
		}
	}

	/** 书架上的收藏(state不为-1) */
	public static List<Favorite> queryAllFavoritesForNorm() {
		List<Favorite> list = new ArrayList<Favorite>();
		for (Favorite f : queryAllFavorites()) {
			// Example: three stored favorites with states 0, -1 and 1 give a list of the first and
			// the third.
			if (f.getState() != -1)
				list.add(f);
		}
		return list;
	}

	public static Favorite getFavoriteForId(String id) {
		try {
			return favorites().queryForId(id);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Favorite getFavoriteForComic(Comic comic) {
		return getFavoriteForId(comic.getComic_id());
	}

	public static boolean createOrUpdate(Favorite favorite) {
		try {
			favorites().createOrUpdate(favorite);
			// Returns true for both an insert and an update, since the row count is not checked.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean update(Favorite favorite) {
		try {
			// True only when exactly one row changed; a favorite not in the table gives false.
			return favorites().update(favorite) == 1;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean delete(Favorite favorite) {
		try {
			// Deletes by the favorite's own id, the same key that getFavoriteForId looks up.
			return favorites().deleteById(favorite.getId()) == 1;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean deleteFavorite(Favorite favorite) {
		return delete(favorite);
	}

	public static void deleteAllFavorites() {
		for (Favorite f : queryAllFavorites()) {
			delete(f);
		}
	}

	/** 退出登录时：删除等待同步删除的收藏 */
	public static void deleteAllIsDelete() {
		for (Favorite f : queryAllFavorites()) {
			if (f.getState() == -1)
				delete(f);
		}
	}

	/** 退出登录时：所有收藏都改为未同步 */
	public static void cleanFavoriteAsy() {
		for (Favorite f : queryAllFavorites()) {
			// Each favorite is written back one at a time. A failed update is only printed, and
			// the loop goes on.
			f.setAsynced(false);
			update(f);
		}
	}

	public static History getHistoryForComic(Comic comic) {
		try {
			return histories().queryForId(comic.getComic_id());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 阅读记录，最近读的在前 */
	public static List<History> queryAllHistories() {
		try {
			return histories().queryBuilder().orderBy("read_time", false).query();
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<History>();
		}
	}

	public static boolean create(History history) {
		try {
			return histories().create(history) == 1;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean deleteHistory(Comic comic) {
		try {
			return histories().deleteById(comic.getComic_id()) == 1;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
