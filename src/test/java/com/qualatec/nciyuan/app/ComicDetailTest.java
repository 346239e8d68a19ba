/*
 * Drives ComicDetailActivity and the screens it opens under Robolectric, against a local
 * ComicServer that setUp starts and tearDown passes to TestSupport.reset. Most tests open a detail
 * by its bookId extra and wait for the author line to fill, which marks the server reply as shown.
 * They then act through view clicks and check several results: the rendered text, the favorites
 * table, the request types and click counts the server recorded, and the intents the activity
 * started. The download tests follow the chosen chapters into the ChapterTask table and the image
 * files on disk. The last test runs one UnitDownload on a thread of its own.
 */
package com.qualatec.nciyuan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.qualatec.nciyuan.TestSupport;
import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.AuthorComicsActivity;
import com.qualatec.nciyuan.app.activity.ComicDetailActivity;
import com.qualatec.nciyuan.app.activity.DownloadDirectoryActivity;
import com.qualatec.nciyuan.db.DBFavoriteUtil;
import com.qualatec.nciyuan.db.DatabaseHelper;
import com.qualatec.nciyuan.download.ChapterTask;
import com.qualatec.nciyuan.download.ComicImageTask;
import com.qualatec.nciyuan.download.UnitDownload;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.server.ComicServer;
import com.qualatec.nciyuan.util.FileUtil;
import com.qualatec.nciyuan.vo.Author;
import com.qualatec.nciyuan.vo.Chapter;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.ComicImage;
import com.qualatec.nciyuan.vo.Favorite;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Comic detail: detail, shelf add/remove, the author's comics and chapter downloads. */
@RunWith(RobolectricTestRunner.class)
public class ComicDetailTest {
	/**
	 * Started in setUp and passed to TestSupport.reset in tearDown; the tests read its click
	 * counts and received request types, so both steps must run around each test.
	 */
	private ComicServer server;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.reset(server);
	}

	/** Opens the detail of a server comic and waits until it is shown. */
	private ActivityController<ComicDetailActivity> openDetail(String bookId) {
		// setup() takes the activity through create, start and resume, but the comic arrives
		// asynchronously, so the helper returns only after the author text is non-empty.
		ActivityController<ComicDetailActivity> controller = Robolectric.buildActivity(
				ComicDetailActivity.class, new Intent().putExtra("bookId", bookId)).setup();
		final TextView author = controller.get().findViewById(R.id.tv_author);
		TestSupport.waitFor(() -> author.getText().length() > 0);
		return controller;
	}

	/** The text of the chapter row at the given list position (after the header). */
	private static String row(ListView lv, int position) {
		// Chapter rows come after the list's header views, so a row position is offset by
		// getHeaderViewsCount(); with one header, row(lv, 0) asks the adapter for item 1.
		return TestSupport.text(lv.getAdapter().getView(lv.getHeaderViewsCount() + position, null, lv),
				R.id.tv_name);
	}

	@Test
	public void detailShowsComicChaptersAndCountsTheClick() {
		ComicDetailActivity a = openDetail("101").get();
		assertTrue(TestSupport.text(a, R.id.tv_name).startsWith("星际旅人"));
		assertEquals("作者：林小风", TestSupport.text(a, R.id.tv_author));
		assertEquals("共 3 本", TestSupport.text(a, R.id.tv_comic_num));
		assertEquals("少年驾驶旧飞船穿越星海，寻找失踪的父亲。", TestSupport.text(a, R.id.tv_description));
		// The detail also reports a click for comic 101 to the server; the request may land after
		// the views are filled, so the test polls for a count of exactly 1.
		TestSupport.waitFor(() -> server.getClicks("101") == 1);

		TextView description = a.findViewById(R.id.tv_description);
		View expand = a.findViewById(R.id.iv_expand);
		// The expand icon alternates the description between Integer.MAX_VALUE lines and a single
		// line, so the second click brings it back to 1.
		expand.performClick();
		assertEquals(Integer.MAX_VALUE, description.getMaxLines());
		expand.performClick();
		assertEquals(1, description.getMaxLines());

		ListView lv = a.findViewById(R.id.lv_list);
		// The adapter count includes header views; subtracting them leaves the three chapters of
		// comic 101.
		assertEquals(3, lv.getAdapter().getCount() - lv.getHeaderViewsCount());
		assertEquals("第3话 信号", row(lv, 0)); // newest first
		// Called directly with a null view; it reverses the order, so the first chapter moves to
		// row 0.
		a.onOrderChanged(null);
		assertEquals("第1话 启程", row(lv, 0));
	}

	@Test
	public void detailErrorShowsServerMessageAndCloses() {
		// failNext makes only the next request of this type fail, so the detail's own first load
		// gets the error; the activity shows the server message as a toast and finishes.
		server.failNext("req_getcomic_comic");
		ComicDetailActivity a = Robolectric.buildActivity(ComicDetailActivity.class,
				new Intent().putExtra("bookId", "101")).setup().get();
		TestSupport.waitFor(() -> a.isFinishing());
		assertEquals("服务器错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void guestShelfAddKeepsFavoriteLocallyAndRemoveDeletesIt() {
		// No user is signed in, so the shelf change stays in the local database and is never sent
		// as req_favorite_update.
		ComicDetailActivity a = openDetail("102").get();
		View shelf = a.findViewById(R.id.iv_add_in_shelf);
		shelf.performClick();
		Favorite f = DBFavoriteUtil.getFavoriteForId("102");
		// State 1 marks the comic as on the shelf, and with nothing read yet the last read chapter
		// is the first one, 102-1.
		assertEquals(1, f.getState());
		assertEquals("102-1", f.getLast_read_chapter().getChapter_id());
		// For a guest the second tap deletes the row outright instead of marking it.
		shelf.performClick();
		assertNull(DBFavoriteUtil.getFavoriteForId("102"));
		assertFalse(server.getReceivedTypes().contains("req_favorite_update"));
	}

	@Test
	public void loggedInShelfChangesAreSentAndRemovalSurvivesResume() {
		// A signed-in user with allow_synchro set sends every shelf change to the server; the
		// waits below expect the update count to reach 1, 2 and then 3.
		TestSupport.signIn("detail@test.cn", "detail", "secret");
		WorkInfo.put("allow_synchro", true);
		ActivityController<ComicDetailActivity> c = openDetail("102");
		View shelf = c.get().findViewById(R.id.iv_add_in_shelf);
		shelf.performClick();
		TestSupport.waitFor(() -> TestSupport.received(server, "req_favorite_update") == 1);
		shelf.performClick();
		assertEquals(-1, DBFavoriteUtil.getFavoriteForId("102").getState()); // kept for sync
		TestSupport.waitFor(() -> TestSupport.received(server, "req_favorite_update") == 2);

		// Back on the page the removed favorite is no shelf entry: the next tap adds again.
		c.pause().resume();
		// If the resumed page still took the state -1 row for a shelf entry, this tap would remove
		// again rather than set state 1.
		shelf.performClick();
		assertEquals(1, DBFavoriteUtil.getFavoriteForId("102").getState());
		TestSupport.waitFor(() -> TestSupport.received(server, "req_favorite_update") == 3);
	}

	@Test
	public void authorCountOpensTheAuthorsComicsWhichOpenTheirDetail() {
		ComicDetailActivity a = openDetail("101").get();
		// The comic count starts AuthorComicsActivity with the author and all three of the
		// author's comics as parcelable extras; the same intent then builds that screen.
		a.findViewById(R.id.tv_comic_num).performClick();
		Intent intent = TestSupport.nextStarted(a);
		assertEquals(AuthorComicsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("林小风", ((Author) intent.getParcelableExtra("author")).getAuthor_name());
		ArrayList<Comic> comics = intent.getParcelableArrayListExtra("comics");
		assertEquals(3, comics.size());

		AuthorComicsActivity list = Robolectric.buildActivity(AuthorComicsActivity.class, intent)
				.setup().get();
		assertEquals("林小风", TestSupport.text(list, R.id.tv_commend_title));
		ListView lv = list.findViewById(R.id.lv_content);
		// This list has no header offset: adapter position 1 shows comics.get(1), and clicking it
		// opens the detail for that comic's id.
		assertEquals(comics.get(1).getComic_name(), TestSupport.text(lv.getAdapter().getView(1, null, lv),
				R.id.tv_name));
		lv.performItemClick(null, 1, 1);
		Intent detail = TestSupport.nextStarted(list);
		assertEquals(ComicDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(comics.get(1).getComic_id(), detail.getStringExtra("bookId"));
	}

	@Test
	public void chosenChaptersAreDownloadedAsImageFiles() throws Exception {
		ComicDetailActivity a = openDetail("101").get();
		// tv_download starts DownloadDirectoryActivity; item clicks at positions 0 and 1 choose
		// chapters 101-1 and 101-2, which the counter shows as two chosen.
		a.findViewById(R.id.tv_download).performClick();
		DownloadDirectoryActivity dir = Robolectric.buildActivity(DownloadDirectoryActivity.class,
				TestSupport.nextStarted(a)).setup().get();
		ListView lv = dir.findViewById(R.id.lv_content);
		lv.performItemClick(null, 0, 0);
		lv.performItemClick(null, 1, 1);
		assertEquals("已选 2 章", TestSupport.text(dir, R.id.tv_checked_num));
		dir.findViewById(R.id.tv_download).performClick();
		assertEquals("添加下载成功", ShadowToast.getTextOfLatestToast());

		final Dao<ChapterTask, String> dao = DatabaseHelper.getInstance().getDao(ChapterTask.class);
		final NotificationManager nm = (NotificationManager) a.getSystemService(
				Context.NOTIFICATION_SERVICE);
		// Downloads run in the background; the wait ends only when both chapter tasks are
		// STATE_DONE and no download notification is left showing.
		TestSupport.waitFor(() -> dao.queryForEq("state", ChapterTask.STATE_DONE).size() == 2
				&& shadowOf(nm).getAllNotifications().isEmpty());
		// Chapter 101-3 was never chosen, so it has no task row.
		assertNull(dao.queryForId("101-3"));
		// Chapters 101-1 and 101-2 have 3 and 4 pages; pages[n - 1] pairs chapter n with its
		// count, and each page must be a non-empty file at the path FileUtil builds from the comic
		// id, the chapter id and the image URL.
		int[] pages = { 3, 4 };
		for (int n = 1; n <= 2; n++) {
			ChapterTask task = dao.queryForId("101-" + n);
			List<ComicImage> images = task.getChapter().getImage_list();
			assertEquals(pages[n - 1], images.size());
			for (ComicImage image : images) {
				File file = new File(FileUtil.getImageDownloadPath("101", "101-" + n,
						image.getImage_url()));
				assertTrue(file.getPath(), file.length() > 0);
			}
		}
	}

	@Test
	public void aPageTheServerLacksEndsItsDownloadUnfinished() throws Exception {
		Comic comic = TestSupport.comic("101");
		Chapter chapter = TestSupport.chapter(comic, 0);
		// A page built only from an id and a URL for which the server has no image.
		ComicImage missing = new ComicImage();
		missing.createFromJSON(new JSONObject().put("image_id", "none-1")
				.put("image_url", server.getBaseUrl() + "/img/none-1.png"));
		// A one-element array so that the anonymous listener can count onFinished calls made on
		// the download thread.
		final int[] finished = { 0 };
		Thread download = new Thread(new UnitDownload(new ComicImageTask(comic, chapter, missing),
				new UnitDownload.OnDownloadListener() {
					@Override
					public void onStart(ComicImageTask comicImageTask) {
					}

					@Override
					public void onFinished(ComicImageTask comicImageTask, long total) {
						finished[0]++;
					}
				}));
		download.start();
		// join waits at most 10 seconds; by then the thread must have ended, and with the image
		// missing, onFinished must never have run.
		download.join(10000);
		assertFalse(download.isAlive());
		assertEquals(0, finished[0]);
	}
}
