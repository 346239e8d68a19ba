package com.qualatec.nciyuan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.qualatec.nciyuan.db.DatabaseHelper;
import com.qualatec.nciyuan.server.ComicServer;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test support: the replacement server on a free port with the app pointed at it, waiting for
 * background work while the main looper runs, and a clean user and database per test.
 */
public class TestSupport {

	/** Starts a fresh server, points the app's network layer at it and puts the device on Wi-Fi. */
	public static ComicServer startServer() {
		ComicServer server = new ComicServer(0);
		server.start();
		System.setProperty("nciyuan.server", server.getBaseUrl());
		setNetwork(ConnectivityManager.TYPE_WIFI);
		return server;
	}

	/** Sets the active network: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, or -1 for none. */
	public static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		if (type >= 0) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
					NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(info, "mTypeName",
					type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				if (System.currentTimeMillis() > end)
					throw new AssertionError("condition not reached in time");
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Logs out and closes the database, so the next test starts empty. Call in @After. */
	public static void reset(ComicServer server) {
		if (server != null)
			server.stop();
		NciyuanUserInfo user = NciyuanUserInfo.getUser();
		user.setAccessToken("nciyuan");
		user.setUserName("nciyuan");
		user.setAuth_time(-1);
		user.setLoginType(0);
		user.setUser_id("nciyuan");
		DatabaseHelper.getInstance().close();
	}
}
