package com.qualatec.nciyuan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.qualatec.nciyuan.db.DatabaseHelper;
import com.qualatec.nciyuan.net.bean.BaseRequestMessage;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;
import com.qualatec.nciyuan.net.bean.GetChapterComic;
import com.qualatec.nciyuan.net.bean.GetChapterComicResult;
import com.qualatec.nciyuan.net.bean.GetComicRequest;
import com.qualatec.nciyuan.net.bean.GetComicResult;
import com.qualatec.nciyuan.net.bean.Register;
import com.qualatec.nciyuan.net.bean.RegisterResult;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask;
import com.qualatec.nciyuan.server.ComicServer;
import com.qualatec.nciyuan.vo.Chapter;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.Favorite;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test support: the replacement server on a free port with the app pointed at it, waiting for
 * background work while the main looper runs, messages sent through the app's task, server
 * comics and accounts, started activities, touches and texts, and a clean user and database per test.
 */
public class TestSupport {
	/** The request id the last {@link #send} was answered for (also when it failed). */
	public static String lastMessageId;

	/** Starts a fresh server, points the app's network layer at it and puts the device on Wi-Fi. */
	public static ComicServer startServer() {
		// Port 0 lets the server pick a free port, and getBaseUrl reports the one chosen.
		ComicServer server = new ComicServer(0);
		server.start();
		// Must be set before the app sends any request, since this property is what points its
		// network layer at the server.
		System.setProperty("nciyuan.server", server.getBaseUrl());
		// A connected Wi-Fi network, so code that checks connectivity sees one.
		setNetwork(ConnectivityManager.TYPE_WIFI);
		return server;
	}

	/** Sets the active network: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, or -1 for none. */
	public static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type leaves this null, which means no active network.
		NetworkInfo info = null;
		if (type >= 0) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
					NetworkInfo.State.CONNECTED);
			// Makes getTypeName() report WIFI or MOBILE. Any type other than Wi-Fi is named
			// MOBILE.
			ReflectionHelpers.setField(info, "mTypeName",
					type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) {
		// Ten seconds of wall-clock time, not of the looper's clock.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				// idle() runs only tasks already due and does not move the clock. The 20 ms sleep
				// below gives background threads time between rounds.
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

	/** Runs the main looper, its clock going 100 ms a round, until the condition holds; fails after ten seconds. */
	public static void waitClock(Callable<Boolean> condition) {
		waitFor(() -> {
			// Each round moves the looper clock 100 ms so delayed messages fire. With 20 ms sleeps
			// in ten seconds there are at most about 500 rounds, or about 50 s of looper time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		});
	}

	/** Sends one message through the app's BaseAsyncTask and waits for the reply: into, filled, or null on failure. */
	@SuppressWarnings("unchecked")
	public static <T extends BaseResponseMessage> T send(BaseRequestMessage request, final T into) {
		// Arrays so the callback can hand values out. out[0] is the reply, out[1] the message id.
		final Object[] out = new Object[2];
		final boolean[] done = new boolean[1];
		new BaseAsyncTask(new BaseAsyncTask.CallBack() {
			@Override
			public BaseResponseMessage onCreate() {
				// The object passed in is the one the task fills and the one returned.
				return into;
			}

			@Override
			public void onResult(BaseResponseMessage result, String messageId) {
				out[0] = result;
				out[1] = messageId;
				done[0] = true;
			}
		}).execute(request);
		// Waits on done rather than on the reply, because a null reply is how failure arrives.
		waitFor(() -> done[0]);
		// Set on failure too, since onResult always reports the id.
		lastMessageId = (String) out[1];
		return (T) out[0];
	}

	/** The server's comic with the given id (GetComicRequest); the reply must be a success. */
	public static Comic comic(String id) {
		GetComicRequest request = new GetComicRequest();
		request.setBookId(id);
		GetComicResult reply = send(request, new GetComicResult());
		// "0" is the success code. Anything else fails the test here.
		assertEquals("0", reply.getRes_code());
		return reply.getInfo();
	}

	/** The comic's chapter at the given index with its images (GetChapterComic); the reply must be a success. */
	public static Chapter chapter(Comic comic, int index) {
		GetChapterComic request = new GetChapterComic();
		// The index is into the comic's chapter list, and one out of range throws.
		request.setChapter_id(comic.getChapters().get(index).getChapter_id());
		GetChapterComicResult reply = send(request, new GetChapterComicResult());
		assertEquals("0", reply.getRes_code());
		return reply.getChapter();
	}

	/** A shelf entry for the server's comic, at its first chapter. */
	public static Favorite favorite(String comicId) {
		Comic comic = comic(comicId);
		Favorite f = new Favorite();
		f.setComic(comic);
		// A comic with no chapters throws here.
		f.setLast_read_chapter(comic.getChapters().get(0));
		return f;
	}

	/** Registers an account on the server (the app's user stays as it is). */
	public static RegisterResult register(String name, String nick, String password) {
		Register message = new Register();
		message.setName(name);
		message.setNick_name(nick);
		// Base64 of the password's bytes in the platform charset. NO_WRAP keeps a line break out
		// of the value.
		message.setPassword(Base64.encodeToString(password.getBytes(), Base64.NO_WRAP));
		return send(message, new RegisterResult());
	}

	/** Registers an account and makes it the app's user: user id, token and name. */
	public static RegisterResult signIn(String name, String nick, String password) {
		RegisterResult reply = register(name, nick, password);
		// Only id, token and name are set. The name taken is the nick name.
		NciyuanUserInfo.getUser().setUser_id(reply.getUser_id());
		NciyuanUserInfo.getUser().setAccessToken(reply.getToken());
		NciyuanUserInfo.getUser().setUserName(reply.getNick_name());
		return reply;
	}

	/** How many messages of the type the server has received. */
	public static int received(ComicServer server, String type) {
		return Collections.frequency(server.getReceivedTypes(), type);
	}

	/** The intent the activity starts next, once it has started one. */
	public static Intent nextStarted(Activity activity) {
		// Peek while waiting so the intent is not consumed, then get takes it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The intent the activity starts next, waiting with the main looper's clock running (see waitClock). */
	public static Intent nextStartedOnClock(Activity activity) {
		waitClock(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The text of the TextView with the id below root. */
	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text of the activity's TextView with the id. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The screen width in pixels, as the app reads it. */
	public static int width() {
		return WorkInfo.getDisplayMetrics().widthPixels;
	}

	/** The screen height in pixels, as the app reads it. */
	public static int height() {
		return WorkInfo.getDisplayMetrics().heightPixels;
	}

	/** Dispatches one touch event of a gesture that went down at the given time to the activity. */
	public static void touch(Activity activity, int action, float x, float y, long down) {
		// Down and up share the down time, which ties them into one gesture. The event time is the
		// current uptime.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		activity.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A single tap on the activity, then time past the double-tap window. */
	public static void tap(Activity activity, float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(activity, MotionEvent.ACTION_DOWN, x, y, down);
		touch(activity, MotionEvent.ACTION_UP, x, y, down);
		// 400 ms is past the platform's 300 ms double-tap timeout, so a following tap is not taken
		// as the second of a pair.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** A new start of the app in a new process: NciyuanUserInfo new, the application created again, the preferences kept. */
	public static void restart() {
		// Clearing the static instance makes the next getUser() build a new one, as a fresh
		// process would.
		ReflectionHelpers.setStaticField(NciyuanUserInfo.class, "mUser", null);
		// Static, so without this it keeps the last test's value.
		NciyuanUserInfo.allow_mobile_net = false;
		// Runs application startup again over the kept preferences.
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** Logs out and closes the database, so the next test starts empty. Call in @After. */
	public static void reset(ComicServer server) {
		if (server != null)
			server.stop();
		NciyuanUserInfo user = NciyuanUserInfo.getUser();
		// "nciyuan" is the guest identity that the tests compare against.
		user.setAccessToken("nciyuan");
		user.setUserName("nciyuan");
		user.setAuth_time(-1);
		user.setLoginType(0);
		user.setUser_id("nciyuan");
		// Closing the database is what makes the next test start with an empty one.
		DatabaseHelper.getInstance().close();
	}
}
