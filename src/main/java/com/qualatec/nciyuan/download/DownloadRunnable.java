/*
 * A Runnable that can also be told to stop through cancel.
 */
package com.qualatec.nciyuan.download;

/**
 * 可取消的下载任务
 */
public interface DownloadRunnable extends Runnable {
	void cancel();
}
