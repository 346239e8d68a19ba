/*
 * Downloads one URL to saveDir/fileName, either called directly or run as a Runnable. init creates
 * the directory, moves any existing file aside to a date-prefixed backup and creates an empty
 * target. execute encodes the query value, reads the whole body (gzip or deflate when the server
 * compresses it) into memory while reporting progress, writes it in one go and reports the file.
 * On failure or cancel, checkFileSave deletes the partial file and restores the backup; on success
 * the backup is deleted.
 */
package com.qualatec.nciyuan.net.download;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * 执行get文件请求
 * 
 */
public class GetFileRequest implements Runnable {
	public static final String TAG = "GetFileRequest";

	URL url;
	HttpURLConnection conn;
	String fileURL;
	String saveDir = "";
	String rename_file = null;
	File file;
	String fileName;
	long totalSize = 0;
	boolean fileChecked = false;

	/**
	 * 返回执行结果
	 */
	DownloadCallBack callBack;

	public GetFileRequest(DownloadCallBack callBack, String saveDir, String urlPath, String filename) {
		super();
		this.callBack = callBack;
		this.fileURL = urlPath;
		this.saveDir = saveDir;
		this.fileName = filename;
	}

	/**
	 * A nonzero totalSize is used for progress instead of the server's Content-Length.
	 */
	public GetFileRequest(DownloadCallBack callBack, String saveDir, String urlPath, String filename, long totalSize) {
		super();
		this.callBack = callBack;
		this.fileURL = urlPath;
		this.saveDir = saveDir;
		this.fileName = filename;
		this.totalSize = totalSize;
	}

	/**
	 * 执行下载
	 */
	public File execute() {
		// If the target cannot be created, the callback gets a null file and no connection is
		// made.
		if (!this.init()) {
			callBack.doResult(null);
			return null;
		}
		ByteArrayOutputStream bos = null;
		FileOutputStream fos = null;
		try {
			// 对第一个"="之后的参数值做URL编码
			int equalsIndex = fileURL.indexOf("=");
			if (equalsIndex != -1) {
				String prefix = fileURL.substring(0, equalsIndex);
				Log.d(TAG, prefix);
				String value = fileURL.substring(equalsIndex);
				Log.d(TAG, value);
				value = URLEncoder.encode(fileURL.substring(equalsIndex + 1));
				fileURL = prefix + "=" + value;
			}
			url = new URL(fileURL);
			conn = (HttpURLConnection) url.openConnection();
			// Connecting may take up to 5 seconds, and each read may wait up to 15 seconds.
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(15 * 1000);
			conn.setRequestProperty("accept",
					"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:21.0) Gecko/20100101 Firefox/21.0");

			InputStream inputStream = conn.getInputStream();
			// 请求头里要了压缩，应答压缩时在这里解压
			if ("gzip".equalsIgnoreCase(conn.getContentEncoding()))
				inputStream = new GZIPInputStream(inputStream);
			else if ("deflate".equalsIgnoreCase(conn.getContentEncoding()))
				inputStream = new InflaterInputStream(inputStream);
			// Content-Length is -1 when the server omits it, and with compression it counts the
			// encoded bytes, so progress values may not reach or match the total.
			totalSize = totalSize == 0 ? conn.getContentLength() : totalSize;
			bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count = 0;
			// The body stays in memory until the end of the stream, so the file on disk remains
			// empty until the whole download has arrived.
			while ((count = inputStream.read(buffer)) > 0) {
				bos.write(buffer, 0, count);
				if (callBack != null) {
					callBack.doLoadSize(totalSize, bos.size());
				}
			}
			// Opening the stream truncates the empty file that init created.
			fos = new FileOutputStream(file);
			fos.write(bos.toByteArray());

			if (callBack != null) {
				callBack.doResult(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The exception message may be null, and it is passed on as is.
			doerror(e.getMessage());
		} finally {
			if (conn != null)
				conn.disconnect();
			try {
				// This runs on both paths. After a failure, checkFileSave has already renamed the
				// backup back, so the delete finds nothing under that name.
				if (rename_file != null)
					new File(rename_file).delete();
				bos.close();
				fos.close();
			} catch (Exception e) {
			}
		}
		return file;
	}

	private boolean init() {

		Log.d(TAG, saveDir);
		File file_dir = new File(saveDir);
		if (!file_dir.exists()) {
			// mkdir creates only the last directory, so with a missing parent createNewFile throws
			// and init returns false.
			file_dir.mkdir();
		}
		file = new File(saveDir + File.separator + fileName);

		// 如果文件已存在，则按日期重命名备份。
		if (file.exists()) {

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			String date = dateFormat.format(new Date());
			// The backup name is today's date as yyyyMMdd placed directly in front of fileName, in
			// the same directory.
			File backupFile = new File(saveDir + File.separator + date + fileName);
			file.renameTo(backupFile);
			rename_file = backupFile.getAbsolutePath();
		}
		// Rebuilt so that file names the target path again after the old file was renamed.
		file = new File(saveDir + File.separator + fileName);
		Log.d(TAG, file.getAbsolutePath());
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				doerror("文件下载失败");
				e.printStackTrace();
				return false;
			}

		}
		return true;
	}

	private void doerror(String msg) {
		checkFileSave();
		if (callBack != null) {
			callBack.doError(msg);
		}
	}

	/**
	 * Removes the partial download and puts any backup back under the original name, once: a
	 * cancel is followed by the failure of the interrupted read.
	 */
	private synchronized void checkFileSave() {
		if (fileChecked)
			return;
		// The flag is set under the lock before any work, so a cancel followed by the error from
		// the interrupted read restores the files only once.
		fileChecked = true;

		if (file.exists()) {
			file.delete();
		}
		if (rename_file != null) {
			File backupFile = new File(rename_file);
			backupFile.renameTo(file);
		}
	}

	@Override
	public void run() {
		// The result is reported only through the callback, on the thread that runs this Runnable.
		execute();
	}

	/**
	 * conn is assigned only in execute, so this works once the connection is open. Disconnecting
	 * makes the blocked read fail, which then reaches doerror.
	 */
	public void cacel() {
		conn.disconnect();
		checkFileSave();
	}
}
