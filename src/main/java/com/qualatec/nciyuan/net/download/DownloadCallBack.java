/*
 * Receives progress, completion and error events from a file download; UpdateUtil moves each event
 * to the UI thread itself.
 */
package com.qualatec.nciyuan.net.download;

import java.io.File;

/**
 * 文件下载回调
 */
public interface DownloadCallBack {
	/** 下载完成，file为null表示无法保存 */
	void doResult(File file);

	/** 已下载loaded，共total字节 */
	void doLoadSize(long total, int loaded);

	void doError(String msg);
}
