/*
 * Opens the app's SQLite database through ORMLite, handing out one shared helper and lazily
 * created DAOs. getInstance builds a new helper whenever none exists or the current one is closed,
 * so a held reference can go stale after close. onCreate creates the classes in tables if missing,
 * and onUpgrade just reruns it, so a version bump only adds missing tables and never alters or
 * drops existing ones. The Cover, Image and Tag getters throw SQLException; the others print the
 * error and can return null.
 */
package com.qualatec.nciyuan.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.db.table.Cover;
import com.qualatec.nciyuan.db.table.Image;
import com.qualatec.nciyuan.db.table.Tag;
import com.qualatec.nciyuan.download.ChapterTask;
import com.qualatec.nciyuan.download.ComicTask;
import com.qualatec.nciyuan.vo.Chapter;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.Favorite;
import com.qualatec.nciyuan.vo.History;

import java.io.File;
import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "native.db";
	// any time you make changes to your database objects, you may have to
	// increase the database version
	private static final int DATABASE_VERSION = 1;

	public static final String TAG = DatabaseHelper.class.getSimpleName();

	/**
	 * Shared by both getInstance overloads and replaced once it is closed.
	 */
	private static DatabaseHelper instance = null;

	/**
	 * Set only in onCreate, so it stays null when the database file already existed at open.
	 */
	private SQLiteDatabase db = null;

	private Dao<Cover, String> coverDao;

	private Dao<Image, String> imageDao;

	private Dao<Tag, String> tagDao;

	private Dao<Comic, String> mComicDao;

	private Dao<Chapter, String> mChapterDao;

	private Dao<Favorite, Comic> mFavoriteDao;

	private Dao<History, Comic> mHistoryDao;

	// table
	private static final Class<?>[] tables = { Comic.class, Chapter.class,
			ComicTask.class, ChapterTask.class, Favorite.class, History.class };

	/**
	 * The database file is under the app files directory at database/ncy.db, with version
	 * DATABASE_VERSION; DATABASE_NAME is not used by this constructor.
	 */
	private DatabaseHelper(Context context) {
		// The path comes from WorkInfo's context even when getInstance(Context) supplies another;
		// only the super call receives the argument.
		super(context, WorkInfo.getContext().getFilesDir() + File.separator
				+ "database" + File.separator + "ncy.db", null, DATABASE_VERSION);
	}

	public static DatabaseHelper getInstance() {
		// isOpen turns false after close, so the next call makes a fresh helper whose DAO caches
		// start empty.
		if (instance == null || !instance.isOpen())
			instance = new DatabaseHelper(WorkInfo.getContext());
		return instance;
	}

	public static DatabaseHelper getInstance(Context context) {
		if (instance == null || !instance.isOpen())
			instance = new DatabaseHelper(context);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase,
			ConnectionSource connectionSource) {
		try {
			db = sqLiteDatabase;
			Log.i(DatabaseHelper.class.getSimpleName(), "onCreate");
			// Cover, Image and Tag are not in this list, so this loop never creates their tables.
			for (Class<?> cz : tables)
				TableUtils.createTableIfNotExists(connectionSource, cz);
			Log.d(TAG, "table is create");
		} catch (Exception e) {
			// A failure is only printed; the open continues with whatever tables were made.
			e.printStackTrace();
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			this.onCreate(sqLiteDatabase, connectionSource);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除表
	 */
	public void dropTable(Class<?> clz) {
		try {
			// The true flag tells ORMLite to ignore errors, such as the table not existing.
			TableUtils.dropTable(getConnectionSource(), clz, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 创建表
	 */
	public void createTable(Class<?> clz) {
		try {
			TableUtils.createTableIfNotExists(getConnectionSource(), clz);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * get CoverDao
	 * 
	 * @return CoverDao
	 * @throws SQLException
	 */
	public Dao<Cover, String> getCoverDao() throws SQLException {
		// Cached after the first successful lookup; a failure throws to the caller and leaves the
		// field null for a later try.
		if (coverDao == null)
			coverDao = getDao(Cover.class);
		return coverDao;
	}

	/**
	 * get ImageDao
	 * 
	 * @return ImageDao
	 * @throws SQLException
	 */
	public Dao<Image, String> getImageDao() throws SQLException {
		if (imageDao == null)
			imageDao = getDao(Image.class);
		return imageDao;
	}

	/**
	 * get TagDao
	 * 
	 * @return TagDao
	 * @throws SQLException
	 */
	public Dao<Tag, String> getTagDao() throws SQLException {
		if (tagDao == null)
			tagDao = getDao(Tag.class);
		return tagDao;
	}

	public Dao<Comic, String> getComicDao() {
		// Errors are printed, not thrown, so a failed lookup returns null and is retried on the
		// next call.
		if (mComicDao == null) {
			try {
				mComicDao = getDao(Comic.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mComicDao;
	}

	public Dao<Chapter, String> getChapterDao() {
		if (mChapterDao == null) {
			try {
				mChapterDao = getDao(Chapter.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mChapterDao;
	}

	public Dao<Favorite, Comic> getFavoriteDao() {
		if (mFavoriteDao == null) {
			try {
				// The id type is Comic, so this DAO keys favorites by a Comic object.
				mFavoriteDao = getDao(Favorite.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mFavoriteDao;
	}

	public Dao<History, Comic> getHistoryDao() {
		if (mHistoryDao == null) {
			try {
				mHistoryDao = getDao(History.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mHistoryDao;
	}

}
