package com.qualatec.nciyuan.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualatec.nciyuan.NciyuanUserInfo;
import com.qualatec.nciyuan.TestSupport;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.Favorite;
import com.qualatec.nciyuan.vo.History;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The favorites, history and comic store on the real DatabaseHelper. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

	@After
	public void tearDown() {
		TestSupport.reset(null);
	}

	static Comic comic(String id) throws Exception {
		Comic comic = new Comic();
		comic.createFromJSON(new JSONObject("{comic_id:'" + id + "',comic_name:'漫画" + id
				+ "',chapters:[{chapter_id:'" + id + "-1',image_num:1,image_list:[{image_id:'"
				+ id + "-1-1',image_url:'http://127.0.0.1/i.png'}]}]}"));
		return comic;
	}

	@Test
	public void favoritesKeepRemovedRowsUntilLogout() throws Exception {
		Favorite kept = new Favorite();
		kept.setComic(comic("1"));
		kept.setAsynced(true);
		Favorite removed = new Favorite();
		removed.setComic(comic("2"));
		assertTrue(DBFavoriteUtil.createOrUpdate(kept));
		assertTrue(DBFavoriteUtil.createOrUpdate(removed));
		removed.setState(-1);
		assertTrue(DBFavoriteUtil.update(removed));

		assertEquals(2, DBFavoriteUtil.queryAllFavorites().size());
		assertEquals("1", DBFavoriteUtil.queryAllFavoritesForNorm().get(0).getId());
		assertEquals(-1, DBFavoriteUtil.getFavoriteForComic(comic("2")).getState());

		NciyuanUserInfo.getUser().setUser_id("nciyuan");
		assertNull(DBFavoriteUtil.getFavoriteForComic(comic("2")));
		assertFalse(DBFavoriteUtil.getFavoriteForComic(comic("1")).isAsynced());
		assertTrue(DBFavoriteUtil.delete(kept));
		assertTrue(DBFavoriteUtil.queryAllFavorites().isEmpty());
	}

	@Test
	public void historyAndComicsRoundTrip() throws Exception {
		History history = new History();
		history.setComic(comic("3"));
		history.setId("3");
		history.setLast_read_chapter(comic("3").getChapters().get(0));
		history.setImage_index(4);
		assertTrue(DBFavoriteUtil.create(history));
		History read = DBFavoriteUtil.getHistoryForComic(comic("3"));
		assertEquals(4, read.getImage_index());
		assertEquals("3-1-1", read.getLast_read_chapter().getImage_list().get(0).getImage_id());
		assertTrue(DBFavoriteUtil.deleteHistory(comic("3")));
		assertNull(DBFavoriteUtil.getHistoryForComic(comic("3")));

		DBUtil.createOrUpdate(comic("4"));
		assertEquals("漫画4", DBUtil.getComicForId("4").getComic_name());
		assertEquals("4-1", DBUtil.getComicForId("4").getChapters().get(0).getChapter_id());
	}
}
