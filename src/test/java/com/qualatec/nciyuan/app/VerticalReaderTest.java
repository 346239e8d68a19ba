/*
 * Opens VerticalReadActivity directly with the bundle its loading screen would pass, then drives
 * it with simulated taps, swipes and clicks against a local ComicServer. Each test calls open
 * first, which builds comic 101 and one of its chapters through TestSupport, sets up the activity,
 * keeps its view pager in vp and taps the centre once to close the help. Page turns, chapter
 * fetches, saved history and shelf progress and the tucao panel are checked through the pager's
 * adapter and current item, the title label, the local database, toasts and the request counts the
 * server recorded. serverDownAfterFetch must be set before open to leave image loads unanswered.
 */
package com.qualatec.nciyuan.app;

import static com.qualatec.nciyuan.TestSupport.height;
import static com.qualatec.nciyuan.TestSupport.tap;
import static com.qualatec.nciyuan.TestSupport.touch;
import static com.qualatec.nciyuan.TestSupport.width;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.qualatec.nciyuan.NciyuanUserInfo;
import com.qualatec.nciyuan.TestSupport;
import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.GuessULikeActivity;
import com.qualatec.nciyuan.app.activity.VerticalReadActivity;
import com.qualatec.nciyuan.db.DBFavoriteUtil;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.net.bean.TucaoAdd;
import com.qualatec.nciyuan.net.bean.TucaoAddResult;
import com.qualatec.nciyuan.net.bean.TucaoByImage;
import com.qualatec.nciyuan.net.bean.TucaoByImageResult;
import com.qualatec.nciyuan.server.ComicServer;
import com.qualatec.nciyuan.view.ComicGalleryViewPager;
import com.qualatec.nciyuan.view.ComicImageReadView;
import com.qualatec.nciyuan.vo.Chapter;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.Favorite;
import com.qualatec.nciyuan.vo.History;
import com.qualatec.nciyuan.vo.Tucao;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Vertical reader and tucaos, opened with the extras ReadLoadingActivity gives it. */
@RunWith(RobolectricTestRunner.class)
public class VerticalReaderTest {
	private ComicServer server;
	/**
	 * Set by open, as is vp; the helpers below read both, so open must run first in every test
	 * that uses them.
	 */
	private VerticalReadActivity a;
	private Comic comic;
	private ComicGalleryViewPager vp;
	/**
	 * When true, open stops the server after the comic and chapter objects exist and before the
	 * reader starts.
	 */
	private boolean serverDownAfterFetch;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.reset(server);
	}

	/** Opens the reader like ReadLoadingActivity.gotoRead: comic, chapter with images, page, chapter_index. */
	private void open(int chapterIndex, int page) {
		comic = TestSupport.comic("101");
		Chapter chapter = TestSupport.chapter(comic, chapterIndex);
		// Stopping here lets the reader open with its chapter data but without a server to load
		// the images from.
		if (serverDownAfterFetch)
			server.stop();
		Bundle bundle = new Bundle();
		bundle.putParcelable("chapter", chapter);
		bundle.putParcelable("comic", comic);
		bundle.putInt("page", page);
		bundle.putInt("chapter_index", chapterIndex);
		// The same extras the loading screen gives: chapter and comic as Parcelables, page and
		// chapter_index as ints.
		a = Robolectric.buildActivity(VerticalReadActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), VerticalReadActivity.class).putExtras(bundle)).setup().get();
		vp = a.findViewById(R.id.vp_content);
		tap(a, width() / 2, height() / 2); // the first touch closes the help
	}

	/**
	 * Finds a view only inside the vg_tucao panel.
	 */
	private View tucao(int id) {
		return a.findViewById(R.id.vg_tucao).findViewById(id);
	}

	private String title() {
		return TestSupport.text(a, R.id.tv_chapter_name);
	}

	@Test
	public void tapsTurnPagesAndTheLastPageFetchesTheNextChapter() {
		open(0, 0);
		// Chapter index 0 has three pages.
		assertEquals(3, vp.getAdapter().getCount());
		// A tap in the right eighth turns one page forward; the next tap, near the top, shows that
		// height does not matter.
		tap(a, width() * 7 / 8, height() / 2);
		assertEquals(1, vp.getCurrentItem());
		tap(a, width() * 7 / 8, height() / 8);
		assertEquals(2, vp.getCurrentItem());
		// the last page of chapter 1 (3 pages) asks for chapter 2 (4 pages) and appends it
		TestSupport.waitClock(() -> vp.getAdapter().getCount() == 7);
		assertEquals(2, TestSupport.received(server, "req_getchapter_comic"));
		// Appending the next chapter keeps the current item at 2, and the title still reads
		// chapter 1, page 3 of 3.
		assertEquals(2, vp.getCurrentItem());
		assertEquals("第1话 启程 3/3", title());
		// One more forward tap crosses into the appended chapter at item 3, page 1 of 4.
		tap(a, width() * 7 / 8, height() / 2);
		assertEquals("第2话 陨石带 1/4", title());
		tap(a, width() / 8, height() / 2); // left quarter: back
		// Going back from item 3 lands on item 2.
		assertEquals(2, vp.getCurrentItem());
	}

	@Test
	public void aPageLeftBeforeItsImageCameStopsWaitingForIt() {
		// Read now, while the first server still runs, for the replacement started below.
		int port = server.getPort();
		serverDownAfterFetch = true;
		open(1, 0);
		// The page for chapter index 1, page 0, whose image cannot load while the server is down.
		ComicImageReadView first = vp.mCurrentView;
		// Jumping two pages without animation makes the pager drop the first page's view, which
		// the null parent confirms.
		vp.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(first.getParent());
		server = new ComicServer(port); // the images' addresses hold the port
		server.start();
		// Two seconds of wall clock time after the server returns give any request still pending
		// for the dropped page time to finish; its image view must stay GONE.
		long until = System.currentTimeMillis() + 2000;
		TestSupport.waitClock(() -> System.currentTimeMillis() > until);
		assertEquals(View.GONE, first.getImageView().getVisibility());
	}

	@Test
	public void swipingPastTheEndOfTheLastChapterOpensGuessULike() {
		// Chapter index 2 at page 2, its last page, so the pager starts on item 2.
		open(2, 2);
		assertEquals(2, vp.getCurrentItem());
		// One down time shared by every event, so they form a single gesture.
		long down = SystemClock.uptimeMillis();
		touch(a, MotionEvent.ACTION_DOWN, width() * 9 / 10, height() / 2, down);
		// Eight moves 10 ms apart drag the finger from 9/10 to 1/10 of the width, a leftward swipe
		// past the last page.
		for (int i = 1; i <= 8; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			touch(a, MotionEvent.ACTION_MOVE, width() * (9 - i) / 10, height() / 2, down);
		}
		touch(a, MotionEvent.ACTION_UP, width() / 10, height() / 2, down);
		// The overscroll starts GuessULikeActivity with the comic and its chapter 101-3, and the
		// reader finishes.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(GuessULikeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("101", ((Comic) next.getParcelableExtra("comic")).getComic_id());
		assertEquals("101-3", ((Chapter) next.getParcelableExtra("chapter")).getChapter_id());
		assertTrue(a.isFinishing());
	}

	@Test
	public void backSavesHistoryAndTheFavoritesProgress() {
		open(1, 1);
		a.findViewById(R.id.vg_menu).findViewById(R.id.iv_favorite).performClick(); // shelf, from the menu
		// Signing in and allowing sync after shelving the comic lets the back press also push the
		// shelf progress to the server.
		assertEquals("0", TestSupport.signIn("reader@test.cn", "reader", "secret").getRes_code());
		WorkInfo.put("allow_synchro", true);
		// Page index 2 of chapter 101-2: history keeps image index 2, and the favorite keeps image
		// id 101-2-3.
		vp.setCurrentItem(2);
		a.onBackPressed();
		assertTrue(a.isFinishing());
		History history = DBFavoriteUtil.getHistoryForComic(comic);
		assertEquals("101-2", history.getLast_read_chapter().getChapter_id());
		assertEquals(2, history.getImage_index());
		Favorite favorite = DBFavoriteUtil.getFavoriteForId("101");
		assertEquals("101-2", favorite.getLast_read_chapter().getChapter_id());
		assertEquals("101-2-3", favorite.getImage_id());
		// Exactly one req_favorite_update reaches the server.
		TestSupport.waitFor(() -> TestSupport.received(server, "req_favorite_update") == 1);
	}

	@Test
	public void tucaosArePagedTwentyAtATimeAndAPostedOneComesBack() {
		// Twenty tucaos for image 101-1-1 are posted straight to the server before the reader
		// opens on that image.
		assertEquals("0", TestSupport.signIn("reader@test.cn", "reader", "secret").getRes_code());
		for (int i = 0; i < 20; i++) {
			assertEquals("0", TestSupport.send(tucaoAdd("早" + i), new TucaoAddResult()).getRes_code());
		}
		open(0, 0);
		tucao(R.id.iv_display).performClick();
		// until the image's tucaos arrive the page has none; then 20 fit on one page
		TestSupport.waitFor(() -> {
			tucao(R.id.iv_next).performClick();
			return "已经是最后一页了".equals(ShadowToast.getTextOfLatestToast());
		});
		// The retried clicks sent no further fetches: one req_tucao_by_image so far.
		assertEquals(1, TestSupport.received(server, "req_tucao_by_image"));

		// post one: the image back at fit scale, a touch inside it, text, bt_add
		TestSupport.waitClock(() -> vp.mCurrentView != null && vp.mCurrentView.getImageView().getOrig_Rect().width() > 0);
		tucao(R.id.iv_add).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // laid out
		// The touch lands at the image's window position plus its fit rect's top-left corner plus
		// (30, 40), so the stored x and y should be 30 and 40.
		RectF rect = vp.mCurrentView.getImageView().getOrig_Rect();
		int[] at = new int[2];
		vp.mCurrentView.getImageView().getLocationInWindow(at);
		long down = SystemClock.uptimeMillis();
		touch(a, MotionEvent.ACTION_DOWN, at[0] + rect.left + 30, at[1] + rect.top + 40, down);
		touch(a, MotionEvent.ACTION_UP, at[0] + rect.left + 30, at[1] + rect.top + 40, down);
		((EditText) tucao(R.id.et_key)).setText("第二十一条");
		// After a successful post the reader fetches the image's tucaos again, the second
		// req_tucao_by_image.
		tucao(R.id.bt_add).performClick();
		TestSupport.waitFor(() -> TestSupport.received(server, "req_tucao_by_image") == 2);
		assertEquals("吐槽成功", ShadowToast.getTextOfLatestToast());
		// A direct query shows the server now holds 21, with the new one last.
		TucaoByImageResult byImage = TestSupport.send(tucaoByImage(), new TucaoByImageResult());
		assertEquals("0", byImage.getRes_code());
		List<Tucao> stored = byImage.getTucao_list();
		assertEquals(21, stored.size());
		assertEquals("第二十一条", stored.get(20).getTucao_content());
		// x, y: offset from the image's fit rect (float edges: within a pixel)
		assertEquals(30, stored.get(20).getX(), 1);
		assertEquals(40, stored.get(20).getY(), 1);

		// the refetched 21 reached the page (replies come in order): a second page now exists
		tucao(R.id.iv_next).performClick();
		assertEquals("吐槽成功", ShadowToast.getTextOfLatestToast());
		// From the second page the next click reaches the end.
		tucao(R.id.iv_next).performClick();
		assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A tucao at (5, 5) on image 101-1-1; the user id is read when called, so sign-in must come
	 * first.
	 */
	private static TucaoAdd tucaoAdd(String content) {
		TucaoAdd message = new TucaoAdd();
		message.setChapter_id("101-1");
		message.setComic_id("101");
		message.setImage_id("101-1-1");
		message.setNick_name("reader");
		message.setUser_id(NciyuanUserInfo.getUser().getUserID());
		message.setTucao_content(content);
		message.setX("5");
		message.setY("5");
		return message;
	}

	private static TucaoByImage tucaoByImage() {
		TucaoByImage message = new TucaoByImage();
		message.setImage_id("101-1-1");
		return message;
	}
}
