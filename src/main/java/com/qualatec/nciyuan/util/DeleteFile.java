/*
 * Deletes everything under a folder on an AsyncTask, but not the folder itself. It first collects
 * every file and subfolder so a total is known, then deletes them one by one. After each deletion
 * it reports (done, total) to the callback.
 */
package com.qualatec.nciyuan.util;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 后台删除目录下的所有文件，进度与结果在UI线程回调
 */
public class DeleteFile extends AsyncTask<String, Integer, Boolean> {
	public static final String TAG = DeleteFile.class.getSimpleName();

	private CallBack mCallBack;

	public DeleteFile(CallBack callBack) {
		mCallBack = callBack;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		File dir = new File(params[0]);
		List<File> files = new ArrayList<File>();
		list(dir, files);
		boolean result = true;
		int sum = files.size();
		// Stops early when cancelled. Progress counts attempts, failed ones included; e.g. 10
		// entries report 1/10 through 10/10.
		for (int i = 0; i < sum && !isCancelled(); i++) {
			// 子目录排在其文件之后，删完文件再删目录
			if (!files.get(i).delete())
				result = false;
			publishProgress(i + 1, sum);
		}
		return result;
	}

	/** 目录下的文件和子目录，子目录在其内容之后 */
	private void list(File dir, List<File> files) {
		// listFiles gives null for a missing or unreadable folder, which counts as empty, so an
		// empty tree returns true with no progress.
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File f : children) {
			// Recursing before add puts a folder after its contents, so it is already empty when
			// its turn comes.
			if (f.isDirectory())
				list(f, files);
			files.add(f);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		mCallBack.onDelete(values[0], values[1]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		mCallBack.onResult(result);
	}

	/** 取消删除 */
	public void cancel() {
		// Also interrupts the worker. Once cancelled, AsyncTask calls onCancelled instead of
		// onPostExecute, so onResult does not fire.
		cancel(true);
	}

	public interface CallBack {
		void onResult(boolean result);

		void onDelete(int num, int sum);
	}
}
