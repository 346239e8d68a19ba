/*
 * Sends one request message as a form POST and turns the JSON reply into a response object
 * supplied by the caller. The background step URL-encodes the request's name/value pairs, posts
 * them, reads the whole reply, then lets CallBack.onCreate give the object to fill. onPostExecute
 * hands it over on the UI thread with the request id captured before sending, so callers can match
 * even a failed (null) reply.
 */
package com.qualatec.nciyuan.net.iml;

import android.os.AsyncTask;
import android.util.Log;

import com.qualatec.nciyuan.net.bean.BaseRequestMessage;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 发送一条请求消息：以表单POST到服务器，把应答JSON填入回调给出的应答对象，在UI线程回调。
 * 网络或解析失败时回调的应答为null。服务器地址取系统属性"nciyuan.server"。
 */
public class BaseAsyncTask extends AsyncTask<BaseRequestMessage, Void, BaseResponseMessage> {
	public static final String TAG = BaseAsyncTask.class.getSimpleName();

	private CallBack mCallBack;
	/**
	 * Taken from the request before any network work, so it is known even when the call fails.
	 */
	private String messageId;

	public BaseAsyncTask(CallBack callBack) {
		mCallBack = callBack;
	}

	public static String getServerUrl() {
		// The base comes from a system property, with a built-in default, and "/api" is always
		// appended.
		return System.getProperty("nciyuan.server", "http://127.0.0.1:8080") + "/api";
	}

	@Override
	protected BaseResponseMessage doInBackground(BaseRequestMessage... params) {
		BaseRequestMessage request = params[0];
		messageId = request.getId();
		try {
			StringBuilder body = new StringBuilder();
			for (BasicNameValuePair pair : request.toBasicNameValuePairs()) {
				if (body.length() > 0)
					body.append('&');
				// Pairs are joined with '&' and both sides are UTF-8 URL-encoded, e.g. name "a b"
				// with value "x&y" becomes "a+b=x%26y".
				body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl()).openConnection();
			// Allows 10 s to connect and 20 s between reads; a timeout throws and ends in a null
			// result.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) > 0) {
				bos.write(buffer, 0, n);
			}
			is.close();
			conn.disconnect();
			// Without a callback the request is still sent, but the reply is not parsed.
			if (mCallBack == null)
				return null;
			JSONObject json = new JSONObject(bos.toString("UTF-8"));
			BaseResponseMessage result = mCallBack.onCreate();
			// The base fields are set before createFromJSON, so subclasses can rely on the message
			// id there. A missing res_code or message reads as "", a missing id as null.
			result.setRes_code(json.optString("res_code"));
			result.setMessage(json.optString("message"));
			result.setMessageId(json.optString("id", null));
			result.createFromJSON(json);
			return result;
		} catch (Exception e) {
			Log.w(TAG, request.getType() + " failed: " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(BaseResponseMessage result) {
		if (mCallBack != null)
			mCallBack.onResult(result, messageId);
	}

	public interface CallBack {
		/** 返回一个待填充的应答对象 */
		BaseResponseMessage onCreate();

		/** 应答到达，result为null表示请求失败 */
		void onResult(BaseResponseMessage result, String messageId);
	}
}
