package com.qualatec.nciyuan.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualatec.nciyuan.NciyuanUserInfo;
import com.qualatec.nciyuan.TestSupport;
import com.qualatec.nciyuan.db.DBFavoriteUtil;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;
import com.qualatec.nciyuan.net.bean.FavoriteUpdate;
import com.qualatec.nciyuan.net.bean.GetComicRequest;
import com.qualatec.nciyuan.net.bean.GetComicResult;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask;
import com.qualatec.nciyuan.server.ComicServer;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.Favorite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

	private Favorite favorite(String comicId) {
		final Comic[] comic = new Comic[1];
		GetComicRequest request = new GetComicRequest();
		request.setBookId(comicId);
		new BaseAsyncTask(new BaseAsyncTask.CallBack() {
			@Override
			public BaseResponseMessage onCreate() {
				return new GetComicResult();
			}

			@Override
			public void onResult(BaseResponseMessage result, String messageId) {
				comic[0] = ((GetComicResult) result).getInfo();
			}
		}).execute(request);
		TestSupport.waitFor(() -> comic[0] != null);
		Favorite f = new Favorite();
		f.setComic(comic[0]);
		f.setLast_read_chapter(comic[0].getChapters().get(0));
		return f;
	}

	private void sendToServer(Favorite f) {
		FavoriteUpdate message = new FavoriteUpdate();
		message.setFavorite(f);
		new BaseAsyncTask(null).execute(message);
		TestSupport.waitFor(() -> server.getReceivedTypes().contains("req_favorite_update"));
	}

	@Test
	public void syncMergesServerListThenPushesLocalRows() {
		sendToServer(favorite("101"));
		Favorite localOnly = favorite("102");
		Favorite syncedButGone = favorite("103");
		syncedButGone.setAsynced(true);
		DBFavoriteUtil.createOrUpdate(localOnly);
		DBFavoriteUtil.createOrUpdate(syncedButGone);

		FavoriteAsyncUtil.requestGetAsync();
		TestSupport.waitFor(() -> DBFavoriteUtil.getFavoriteForComic(localOnly.getComic()) != null
				&& DBFavoriteUtil.getFavoriteForComic(localOnly.getComic()).isAsynced());

		assertTrue(DBFavoriteUtil.getFavoriteForComic(favorite("101").getComic()).isAsynced());
		assertNull(DBFavoriteUtil.getFavoriteForComic(syncedButGone.getComic()));
		assertEquals(2, DBFavoriteUtil.queryAllFavorites().size());
	}

	@Test
	public void confirmedDeleteRemovesTheLocalRow() {
		Favorite f = favorite("104");
		DBFavoriteUtil.createOrUpdate(f);
		f.setState(-1);
		DBFavoriteUtil.update(f);

		FavoriteAsyncUtil.updateFavorite(f);
		TestSupport.waitFor(() -> DBFavoriteUtil.queryAllFavorites().isEmpty());
	}

	@Test
	public void failedPushLeavesTheRowUnsynced() {
		Favorite f = favorite("105");
		DBFavoriteUtil.createOrUpdate(f);
		server.stop();

		FavoriteAsyncUtil.updateFavorite(f);
		long until = System.currentTimeMillis() + 1500;
		TestSupport.waitFor(() -> System.currentTimeMillis() > until);
		assertEquals(false, DBFavoriteUtil.getFavoriteForComic(f.getComic()).isAsynced());
	}
}
