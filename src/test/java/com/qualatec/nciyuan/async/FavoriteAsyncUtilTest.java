/*
 * Checks FavoriteAsyncUtil's shelf syncing against a local ComicServer, with user id u-test set
 * before each test. Rows are prepared in the local database through DBFavoriteUtil and, where the
 * server should already know a favorite, posted to it first with sendToServer. Since requests run
 * as async tasks, results are polled from the database; the retry test instead holds tasks on a
 * paused executor and counts how many run.
 */
package com.qualatec.nciyuan.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qualatec.nciyuan.NciyuanUserInfo;
import com.qualatec.nciyuan.TestSupport;
import com.qualatec.nciyuan.db.DBFavoriteUtil;
import com.qualatec.nciyuan.net.bean.FavoriteUpdate;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask;
import com.qualatec.nciyuan.server.ComicServer;
import com.qualatec.nciyuan.vo.Favorite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Shelf sync with the server: pull and merge, then push; deletes confirmed by the server. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteAsyncUtilTest {
	private ComicServer server;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		NciyuanUserInfo.getUser().setUser_id("u-test");
	}

	@After
	public void tearDown() {
		TestSupport.reset(server);
	}

	/**
	 * Posts a favorite through a plain BaseAsyncTask and waits until the server records the
	 * update, so a later pull lists it.
	 */
	private void sendToServer(Favorite f) {
		FavoriteUpdate message = new FavoriteUpdate();
		message.setFavorite(f);
		new BaseAsyncTask(null).execute(message);
		TestSupport.waitFor(() -> server.getReceivedTypes().contains("req_favorite_update"));
	}

	@Test
	public void syncMergesServerListThenPushesLocalRows() {
		// 101 exists only on the server, 102 only locally and unsynced, and 103 locally marked
		// synced but unknown to the server.
		sendToServer(TestSupport.favorite("101"));
		Favorite localOnly = TestSupport.favorite("102");
		Favorite syncedButGone = TestSupport.favorite("103");
		syncedButGone.setAsynced(true);
		DBFavoriteUtil.createOrUpdate(localOnly);
		DBFavoriteUtil.createOrUpdate(syncedButGone);

		FavoriteAsyncUtil.requestGetAsync();
		// The wait ends once 102 has been pushed and marked synced.
		TestSupport.waitFor(() -> DBFavoriteUtil.getFavoriteForComic(localOnly.getComic()) != null
				&& DBFavoriteUtil.getFavoriteForComic(localOnly.getComic()).isAsynced());

		// The pull added 101 as synced and dropped 103, a synced row missing from the server's
		// list, leaving two rows.
		assertTrue(DBFavoriteUtil.getFavoriteForComic(TestSupport.favorite("101").getComic()).isAsynced());
		assertNull(DBFavoriteUtil.getFavoriteForComic(syncedButGone.getComic()));
		assertEquals(2, DBFavoriteUtil.queryAllFavorites().size());
	}

	@Test
	public void confirmedDeleteRemovesTheLocalRow() {
		Favorite f = TestSupport.favorite("104");
		DBFavoriteUtil.createOrUpdate(f);
		// State -1 marks the row as deleted; once the server confirms the update the row goes.
		f.setState(-1);
		DBFavoriteUtil.update(f);

		FavoriteAsyncUtil.updateFavorite(f);
		TestSupport.waitFor(() -> DBFavoriteUtil.queryAllFavorites().isEmpty());
	}

	@Test
	public void failedPushLeavesTheRowUnsynced() {
		Favorite f = TestSupport.favorite("105");
		DBFavoriteUtil.createOrUpdate(f);
		server.stop();

		FavoriteAsyncUtil.updateFavorite(f);
		// 1.5 seconds of wall clock time let the failed request come back before checking that the
		// row is still unsynced.
		long until = System.currentTimeMillis() + 1500;
		TestSupport.waitFor(() -> System.currentTimeMillis() > until);
		assertEquals(false, DBFavoriteUtil.getFavoriteForComic(f.getComic()).isAsynced());
	}

	@Test
	public void aSyncWithoutAnswerIsSentAgainAFewTimesOnly() {
		server.stop();
		// Each request task waits on this executor until runAll, so every attempt, retries
		// included, is counted.
		PausedExecutorService requests = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(requests);
		FavoriteAsyncUtil.requestGetAsync();
		int sent = 0;
		// Capped at ten so retries that never stop end the loop instead of hanging the test.
		while (requests.hasQueuedTasks() && sent < 10) {
			sent += requests.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Restores the default executor so later tasks are not held.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// One first attempt plus MAX_RETRY retries.
		assertEquals(1 + FavoriteAsyncUtil.MAX_RETRY, sent);
	}
}
