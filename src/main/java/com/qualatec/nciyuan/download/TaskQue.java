/*
 * Queues offline downloads. add saves the comic task and its chapters on the caller's thread, then
 * hands the unfinished chapters to a single worker thread. With one thread, batches from separate
 * add calls run one after another in call order. For each chapter, download fetches the image list
 * synchronously, downloads every image in turn and updates the notification. It saves the
 * chapter's state as it moves from wait to loading and, when every image finished, to done.
 */
package com.qualatec.nciyuan.download;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.qualatec.nciyuan.app.util.DownLoadNotification;
import com.qualatec.nciyuan.db.DatabaseHelper;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;
import com.qualatec.nciyuan.net.bean.GetChapterComic;
import com.qualatec.nciyuan.net.bean.GetChapterComicResult;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask;
import com.qualatec.nciyuan.vo.Chapter;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.ComicImage;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 离线下载队列：任务存入数据库，章节在一个后台线程上依次下载。每章先取图片列表，
 * 再把每张图片下载到FileUtil.getImageDownloadPath，进度显示在通知栏
 */
public class TaskQue {

	public static final String TAG = TaskQue.class.getSimpleName();

	private static TaskQue mQue;

	private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

	private TaskQue() {
	}

	/**
	 * Lazily creates the single instance. It is synchronized so two first calls cannot make two
	 * queues.
	 */
	public static synchronized TaskQue getQue(Context context) {
		if (mQue == null) {
			mQue = new TaskQue();
		}
		return mQue;
	}

	/** 保存任务及其章节，已下载完的章节跳过，其余交给后台线程下载 */
	public void add(final ComicTask task) {
		final List<ChapterTask> waiting = new ArrayList<ChapterTask>();
		try {
			Dao<ComicTask, String> comicDao = DatabaseHelper.getInstance().getDao(ComicTask.class);
			Dao<ChapterTask, String> chapterDao = DatabaseHelper.getInstance().getDao(
					ChapterTask.class);
			comicDao.createOrUpdate(task);
			for (ChapterTask chapterTask : task.getChapters()) {
				ChapterTask old = chapterDao.queryForId(chapterTask.getChapter().getChapter_id());
				// Finished chapters are neither rewritten nor queued, so adding the same comic
				// again downloads only what is missing. A chapter left in wait or loading is
				// overwritten with the new task's state and queued again.
				if (old == null || old.getState() != ChapterTask.STATE_DONE) {
					chapterDao.createOrUpdate(chapterTask);
					waiting.add(chapterTask);
				}
			}
		} catch (SQLException e) {
			Log.e(TAG, "保存下载任务失败", e);
			// On a database error nothing is queued. No chapter then downloads without a row for
			// save to update.
			return;
		}
		mWorker.execute(new Runnable() {

			@Override
			public void run() {
				for (ChapterTask chapterTask : waiting) {
					download(task.getComic(), chapterTask);
				}
				// Runs after the whole batch, so the notification for the batch's last chapter is
				// removed when the batch ends.
				DownLoadNotification.cancel();
			}
		});
	}

	/** 在后台线程上下载一章：取得带图片列表的章节，逐张下载，最后标记完成 */
	private void download(Comic comic, ChapterTask chapterTask) {
		GetChapterComic message = new GetChapterComic();
		message.setChapter_id(chapterTask.getChapter().getChapter_id());
		BaseResponseMessage result = new ChapterRequest().send(message);
		// A missing response, a code other than "0" or no chapter skips this chapter and leaves
		// its saved state as it was.
		if (result == null || !result.getRes_code().equals("0")
				|| ((GetChapterComicResult) result).getChapter() == null) {
			Log.w(TAG, "获取章节失败：" + chapterTask.getChapter().getChapter_id());
			return;
		}
		final Chapter chapter = ((GetChapterComicResult) result).getChapter();
		chapterTask.setChapter(chapter);
		chapterTask.setState(ChapterTask.STATE_LOADING);
		save(chapterTask);

		final String title = comic.getComic_name() + " " + chapter.getChapter_name();
		final int total = chapter.getImage_list().size();
		// An array so the anonymous listener can change the count.
		final int[] done = { 0 };
		DownLoadNotification.show(title, 0, total);
		UnitDownload.OnDownloadListener listener = new UnitDownload.OnDownloadListener() {

			@Override
			public void onStart(ComicImageTask comicImageTask) {
			}

			@Override
			public void onFinished(ComicImageTask comicImageTask, long total_size) {
				done[0]++;
				DownLoadNotification.show(title, done[0], total);
			}
		};
		for (ComicImage image : chapter.getImage_list()) {
			// run is called directly, so images download one at a time on this worker thread.
			new UnitDownload(new ComicImageTask(comic, chapter, image), listener).run();
		}
		// 有图片下载失败时章节不算完成，再次添加时重新下载
		if (done[0] == total) {
			chapterTask.setState(ChapterTask.STATE_DONE);
			save(chapterTask);
		}
	}

	private void save(ChapterTask chapterTask) {
		try {
			Dao<ChapterTask, String> dao = DatabaseHelper.getInstance().getDao(ChapterTask.class);
			// update needs the row that add created; it writes the refreshed chapter and the
			// state.
			dao.update(chapterTask);
		} catch (SQLException e) {
			Log.e(TAG, "保存章节任务失败", e);
		}
	}

	/** 在当前线程上发送章节请求，借用BaseAsyncTask的请求过程 */
	private static class ChapterRequest extends BaseAsyncTask {

		ChapterRequest() {
			super(new CallBack() {

				@Override
				public BaseResponseMessage onCreate() {
					return new GetChapterComicResult();
				}

				@Override
				public void onResult(BaseResponseMessage result, String messageId) {
				}
			});
		}

		BaseResponseMessage send(GetChapterComic message) {
			// Calls doInBackground directly, so the request runs synchronously on the calling
			// thread and its result is returned here.
			return doInBackground(message);
		}
	}
}
