/*
 * run() performs the download and reports through OnDownloadListener. The URL is the image's real
 * address, sent with its capture page as Referer when one is set. Otherwise it is image_url
 * resolved by WorkInfo.getURL, and the save path follows the same choice. The volatile cancel flag
 * lets another thread stop the loop, and cancel() also closes the connection and streams.
 */
package com.qualatec.nciyuan.download;

import android.os.SystemClock;

import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.util.FileUtil;
import com.qualatec.nciyuan.vo.Chapter;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.ComicImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one comic image to its local path, repeating a failed attempt after a pause until it
 * is finished, cancelled or has failed MAX_FAILURES times; onFinished is called only on success.
 */
public class UnitDownload implements DownloadRunnable {

	private static final int MAX_FAILURES = 3;
	/**
	 * Milliseconds, as passed to SystemClock.sleep.
	 */
	private static final long RETRY_DELAY = 1000;

	private volatile boolean cancel = false;
	private boolean finished = false;
	/**
	 * With MAX_FAILURES 3, the third failure breaks before sleeping, so there are at most two
	 * pauses.
	 */
	private int failures = 0;

	private Chapter mChapter;
	private Comic mComic;
	private ComicImage mImage;
	private OnDownloadListener mOnDownloadListener;
	private ComicImageTask mComicImageTask;

	/**
	 * Kept in fields so cancel() can close them; each attempt overwrites them.
	 */
	private HttpURLConnection httpConnection;
	private InputStream is;
	private FileOutputStream fos;

	public UnitDownload(ComicImageTask comicImageTask,
			OnDownloadListener onDownloadListener) {
		mImage = comicImageTask.getComicImage();
		mChapter = comicImageTask.getChapter();
		mComic = comicImageTask.getmComic();
		mComicImageTask = comicImageTask;
		mOnDownloadListener = onDownloadListener;
	}

	@Override
	public void run() {
		if (mOnDownloadListener != null) {
			// Called once per run, however many attempts follow.
			mOnDownloadListener.onStart(mComicImageTask);
		}
		// A failed attempt is retried after RETRY_DELAY; success, cancel() or MAX_FAILURES failed
		// attempts end the loop.
		while (!cancel && !finished) {
			try {
				int sum = 0;

				String path = mImage.getImage_url();

				String referer = null;
				String savePath;
				// 如果已经指定真实的地址
				if (mImage.getReal_image_url() != null
						&& !mImage.getReal_image_url().trim().equals("")) {
					path = mImage.getReal_image_url();
					referer = mImage.getCapture_url();

					savePath = FileUtil.getImageDownloadPath(mComic.getComic_id(),
							mChapter.getChapter_id(),
							mImage.getReal_image_url());
				} else {

					path = WorkInfo.getURL(path);

					savePath = FileUtil.getImageDownloadPath(mComic.getComic_id(),
							mChapter.getChapter_id(), mImage.getImage_url());
				}

				// Without a save path no attempt can succeed, so the loop ends.
				if (savePath == null) {
					break;
				}

				httpConnection = (HttpURLConnection) new URL(path).openConnection();

				if (referer != null && !referer.trim().equals("")) {
					httpConnection.setRequestProperty("Referer", referer);
				}
				is = httpConnection.getInputStream();
				int bytesRead;
				byte[] buffer = new byte[1024];

				File file = new File(savePath);
				// Any old or partial file is removed first, so a retry writes into an empty file.
				if (file.exists()) {
					file.delete();
				}
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				file.createNewFile();
				fos = new FileOutputStream(file);

				while ((bytesRead = is.read(buffer)) > 0) {
					fos.write(buffer, 0, bytesRead);
					// sum restarts at 0 each attempt, so onFinished gets only the successful
					// attempt's byte count.
					sum = sum + bytesRead;
				}
				finished = true;
				if (mOnDownloadListener != null) {
					mOnDownloadListener.onFinished(mComicImageTask, sum);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (++failures >= MAX_FAILURES) {
					break;
				}
				SystemClock.sleep(RETRY_DELAY);
			} finally {
				try {
					// Each close has its own try, so a null or failing resource does not skip the
					// rest; before the first connection these are null.
					httpConnection.disconnect();
				} catch (Exception e) {
				}
				try {
					is.close();
				} catch (Exception e) {
				}
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void cancel() {
		// Closing the connection makes a blocked read throw; the catch counts a failure, and the
		// loop exits at the next cancel check, after the pause, without calling onFinished.
		this.cancel = true;
		try {
			httpConnection.disconnect();
			is.close();
			fos.close();
		} catch (Exception e) {
		}
	}

	public interface OnDownloadListener {
		public void onStart(ComicImageTask comicImageTask);

		public void onFinished(ComicImageTask comicImageTask, long total);
	}
}
