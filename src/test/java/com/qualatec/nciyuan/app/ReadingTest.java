/*
 * Drives the reading flow under Robolectric with a local ComicServer. It covers
 * ReadLoadingActivity preparing a chapter and starting a reader, and the page strip of
 * HorizontalReadActivity with its menu, directory and tucao bar. It also covers GuessULikeActivity
 * after the last page and the ReadLoadingView on its own. open builds the extras the loader hands
 * a reader, and show starts the reader and taps its centre, leaving a and siv set for the tap,
 * title and drawn-text helpers. Two tests hold the async executor paused, so replies are timed
 * against tab or lifecycle steps, and the offline test stops the server to prove that pages come
 * from disk.
 */
package com.qualatec.nciyuan.app;

import static com.qualatec.nciyuan.TestSupport.height;
import static com.qualatec.nciyuan.TestSupport.tap;
import static com.qualatec.nciyuan.TestSupport.width;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualatec.nciyuan.TestSupport;
import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.ComicDetailActivity;
import com.qualatec.nciyuan.app.activity.GuessULikeActivity;
import com.qualatec.nciyuan.app.activity.HorizontalReadActivity;
import com.qualatec.nciyuan.app.activity.ReadDirectoryActivity;
import com.qualatec.nciyuan.app.activity.ReadLoadingActivity;
import com.qualatec.nciyuan.app.activity.VerticalReadActivity;
import com.qualatec.nciyuan.db.DBFavoriteUtil;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.server.ComicServer;
import com.qualatec.nciyuan.util.BitmapLoaderUtil;
import com.qualatec.nciyuan.util.FileUtil;
import com.qualatec.nciyuan.view.ComicSlideImageView;
import com.qualatec.nciyuan.view.ReadLoadingView;
import com.qualatec.nciyuan.vo.Chapter;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.ComicImage;
import com.qualatec.nciyuan.vo.Favorite;
import com.qualatec.nciyuan.vo.History;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Reading: loading, the horizontal strip, the reader menu, guess-you-like. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	private ComicServer server;
	/**
	 * Set by show; every helper below reads a and siv, so open or show must run first.
	 */
	private HorizontalReadActivity a;
	private ComicSlideImageView siv;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.reset(server);
	}

	/** Opens the horizontal reader with the extras ReadLoadingActivity gives it, and closes the help. */
	private void open(int chapterIndex, int page) {
		// Comic 101 from TestSupport, with the same four keys that the loader's intent to the
		// reader carries in the first test.
		Comic comic = TestSupport.comic("101");
		Bundle bundle = new Bundle();
		bundle.putParcelable("comic", comic);
		bundle.putParcelable("chapter", TestSupport.chapter(comic, chapterIndex));
		bundle.putInt("chapter_index", chapterIndex);
		bundle.putInt("page", page);
		show(new Intent(WorkInfo.getContext(), HorizontalReadActivity.class).putExtras(bundle));
	}

	private void show(Intent intent) {
		a = Robolectric.buildActivity(HorizontalReadActivity.class, intent).setup().get();
		siv = a.findViewById(R.id.siv_read);
		// A centre tap right after setup; once it is made, forward and the title read the strip
		// itself.
		tap(a, width() / 2, height() / 2);
	}

	/** Left edge below the top quarter: forward by two thirds of the screen. */
	private void forward() {
		tap(a, width() / 8, height() / 2);
	}

	private String title() {
		return TestSupport.text(a, R.id.tv_chapter_name);
	}

	@Test
	public void continuingFromTheDetailLoadsTheChapterAndOpensTheReaderOnTheSavedPage() {
		Comic comic = TestSupport.comic("101");
		History history = new History();
		// A history for comic 101 at chapter index 1 and page index 2, which the detail's continue
		// button resumes from.
		history.setComic(comic);
		history.setId("101");
		history.setLast_read_chapter(TestSupport.chapter(comic, 1));
		history.setImage_index(2);
		DBFavoriteUtil.create(history);
		ComicDetailActivity detail = Robolectric.buildActivity(ComicDetailActivity.class,
				new Intent().putExtra("bookId", "101")).setup().get();
		TestSupport.waitFor(() -> TestSupport.text(detail, R.id.tv_author).length() > 0);
		detail.findViewById(R.id.iv_continue_play).performClick();
		Intent loading = TestSupport.nextStartedOnClock(detail);
		assertEquals(ReadLoadingActivity.class.getName(), loading.getComponent().getClassName());

		Activity loadingActivity = Robolectric.buildActivity(ReadLoadingActivity.class, loading).setup().get();
		Intent read = TestSupport.nextStartedOnClock(loadingActivity); // orientation pref 0: the horizontal reader
		assertEquals(HorizontalReadActivity.class.getName(), read.getComponent().getClassName());
		// The loader fills the chapter's four images and passes page 2 and chapter_index 1 on
		// unchanged.
		assertEquals("101-2", ((Chapter) read.getParcelableExtra("chapter")).getChapter_id());
		assertEquals(4, ((Chapter) read.getParcelableExtra("chapter")).getImage_list().size());
		assertEquals(2, read.getIntExtra("page", -1));
		assertEquals(1, read.getIntExtra("chapter_index", -1));
		assertTrue(loadingActivity.isFinishing());

		show(read);
		assertEquals(3, siv.getFirstVisiPosition()); // slot 0 is the header
		// The title counts pages from 1, so page index 2 reads as 3/4.
		assertEquals("第2话 陨石带 3/4", title());
	}

	@Test
	public void scrollingTurnsThePagesAndTheEndOfTheChapterAppendsTheNextOne() {
		open(0, 0);
		// Chapter 1 has three pages; pushing past its end makes the reader request the next
		// chapter, so the loop stops at the second request or after six taps.
		assertEquals("第1话 启程 1/3", title());
		forward();
		assertEquals("第1话 启程 2/3", title());
		for (int i = 0; i < 6 && TestSupport.received(server, "req_getchapter_comic") < 2; i++) {
			forward();
		}
		// one chapter request for opening, the second when the strip was pushed past its end
		assertEquals(2, TestSupport.received(server, "req_getchapter_comic"));
		// 7 is the three pages of chapter 1 plus the four of chapter 2 once the reply is appended.
		TestSupport.waitClock(() -> siv.getAdapter().getCout() == 7);
		forward();
		// The next forward lands on chapter 2, page 1, and two back taps return to the last page
		// of chapter 1.
		assertEquals("第2话 陨石带 1/4", title());
		tap(a, width() / 8, height() / 8); // top quarter: back
		tap(a, width() / 8, height() / 8);
		assertEquals("第1话 启程 3/3", title());
	}

	@Test
	public void pastTheLastChapterGuessULikeOpensADetailAndPutsTheComicOnTheShelf() {
		// Chapter index 2 is the last of three and page index 2 its last page; two forward taps go
		// past the end, and the reader starts GuessULikeActivity with that chapter and finishes.
		open(2, 2);
		forward();
		forward();
		Intent guess = TestSupport.nextStartedOnClock(a);
		assertEquals(GuessULikeActivity.class.getName(), guess.getComponent().getClassName());
		assertEquals("101-3", ((Chapter) guess.getParcelableExtra("chapter")).getChapter_id());
		assertTrue(a.isFinishing());

		GuessULikeActivity g = Robolectric.buildActivity(GuessULikeActivity.class, guess).setup().get();
		GridView gv = g.findViewById(R.id.gv_content);
		TestSupport.waitFor(() -> gv.getAdapter().getCount() > 0);
		// The shelf button there saves the favorite with state 1 and the page id of the chapter's
		// last image.
		g.findViewById(R.id.iv_add_in_shelf).performClick();
		Favorite favorite = DBFavoriteUtil.getFavoriteForId("101");
		assertEquals(1, favorite.getState());
		assertEquals("101-3-3", favorite.getImage_id()); // the chapter's last page

		// Clicking the first suggestion opens its detail and finishes the guess screen.
		Comic first = (Comic) gv.getAdapter().getItem(0);
		gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);
		Intent detail = TestSupport.nextStartedOnClock(g);
		assertEquals(ComicDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(first.getComic_id(), detail.getStringExtra("bookId"));
		assertTrue(g.isFinishing());
	}

	@Test
	public void guessULikeRetryAfterNoNetworkShowsTheGridWithoutTheNoNetworkView() {
		Comic comic = TestSupport.comic("101");
		Intent intent = new Intent(WorkInfo.getContext(), GuessULikeActivity.class)
				.putExtra("comic", (Parcelable) comic).putExtra("chapter", (Parcelable) TestSupport.chapter(comic, 2));
		// With no network the screen puts a retry button into fg_net_disconnect; after Wi-Fi
		// returns, the retry loads four suggestions and empties the holder.
		TestSupport.setNetwork(-1);
		GuessULikeActivity g = Robolectric.buildActivity(GuessULikeActivity.class, intent).setup().get();
		ViewGroup holder = g.findViewById(R.id.fg_net_disconnect);
		TestSupport.waitFor(() -> holder.findViewById(R.id.ib_net) != null);

		TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
		holder.findViewById(R.id.ib_net).performClick();
		GridView gv = g.findViewById(R.id.gv_content);
		TestSupport.waitFor(() -> gv.getAdapter().getCount() > 0);
		assertEquals(4, gv.getAdapter().getCount());
		assertEquals(0, holder.getChildCount());
	}

	/** The texts the strip draws now. */
	private List<String> drawnTexts() {
		// Draws the strip into an off-screen bitmap through a Canvas whose drawText records its
		// text, so tucao text can be checked without reading pixels. Only the drawText(String,
		// float, float, Paint) overload is captured.
		List<String> texts = new ArrayList<String>();
		siv.draw(new Canvas(Bitmap.createBitmap(siv.getWidth(), siv.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	@Test
	public void tucaosOfTheLastLoadedPageAreDrawnAndAPostIsEchoedOnItsImage() {
		// Posting a tucao needs a signed-in user.
		TestSupport.signIn("reader@test.cn", "reader", "secret");
		open(0, 0);
		for (int i = 0; i < 6 && TestSupport.received(server, "req_getchapter_comic") < 2; i++)
			forward();
		TestSupport.waitClock(() -> siv.getAdapter().getCout() == 7);
		siv.setSelection(7); // the last page of the second chapter, 101-2-4
		// Waits for the title and for the strip's bitmap at index 6, one below position 7, so the
		// page is drawn before the touches aim at it.
		TestSupport.waitClock(() -> title().equals("第2话 陨石带 4/4") && siv.getAdapter().getBitmap(6) != null);

		// double tap: the tucao bar; post on the page
		for (int i = 0; i < 2; i++) {
			long down = SystemClock.uptimeMillis();
			TestSupport.touch(a, MotionEvent.ACTION_DOWN, width() / 2, height() / 2, down);
			TestSupport.touch(a, MotionEvent.ACTION_UP, width() / 2, height() / 2, down);
			// Each tap's down and up share one timestamp, and 100 ms of looper time separates the
			// taps, within the platform's double-tap timeout.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		a.findViewById(R.id.vg_tucao).findViewById(R.id.iv_add).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // laid out
		// getChildGolVis(7) gives page 7's rectangle inside the strip; the strip's window offset
		// plus 10 px below the page's visible top, clamped at 0, picks a point on that image for
		// the tucao.
		RectF page = siv.getChildGolVis(7);
		int[] at = new int[2];
		siv.getLocationInWindow(at);
		long down = SystemClock.uptimeMillis();
		float y = at[1] + Math.max(page.top, 0) + 10;
		TestSupport.touch(a, MotionEvent.ACTION_DOWN, width() / 2, y, down);
		TestSupport.touch(a, MotionEvent.ACTION_UP, width() / 2, y, down);
		((EditText) a.findViewById(R.id.et_key)).setText("第二章末页");
		a.findViewById(R.id.bt_add).performClick();
		// The toast confirms the post, and the text must be drawn at once, before the display
		// fetches anything.
		TestSupport.waitFor(() -> "吐槽成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(drawnTexts().contains("第二章末页"));

		// the display on: the page's fetched tucaos, the post among them, are drawn
		a.findViewById(R.id.vg_tucao).findViewById(R.id.iv_display).performClick();
		TestSupport.waitFor(() -> drawnTexts().contains("第二章末页"));
	}

	@Test
	public void theDirectoryReturnsAChapterAndTheReaderRestartsOnIt() {
		open(0, 0);
		// The directory lists three chapters; the row being read uses 0xFF2E9BE6 and the others
		// 0xFF333333, and clicking row 2 sets RESULT_OK and finishes.
		a.findViewById(R.id.iv_directory).performClick();
		Intent directory = TestSupport.nextStartedOnClock(a);
		ReadDirectoryActivity d = Robolectric.buildActivity(ReadDirectoryActivity.class, directory).setup().get();
		assertEquals("该漫画共有3个章节", TestSupport.text(d, R.id.tv_chapter_num));
		ListView lv = d.findViewById(R.id.lv_content);
		TextView current = (TextView) lv.getAdapter().getView(0, null, lv);
		TextView other = (TextView) lv.getAdapter().getView(2, null, lv);
		assertEquals(0xFF2E9BE6, current.getCurrentTextColor()); // the chapter being read stands out
		assertEquals(0xFF333333, other.getCurrentTextColor());
		other.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		assertTrue(d.isFinishing());

		// receiveResult hands the directory's result intent back to the reader as if it had
		// returned. The reader then restarts the loader at chapter_index 2, page 0, and finishes.
		shadowOf(a).receiveResult(directory, Activity.RESULT_OK, shadowOf(d).getResultIntent());
		Intent restart = TestSupport.nextStartedOnClock(a);
		assertEquals(ReadLoadingActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals(2, restart.getIntExtra("chapter_index", -1));
		assertEquals(0, restart.getIntExtra("page", -1));
		assertTrue(a.isFinishing());
	}

	@Test
	public void theMenuSeeksTogglesTheFavoriteAndSwitchesToTheVerticalReader() {
		open(1, 0);
		SeekBar progress = a.findViewById(R.id.sb_read_progress);
		// The listener is called directly with progress 2 from the user: the reader jumps to page
		// index 2, titled 3/4, at strip position 3 after the header.
		shadowOf(progress).getOnSeekBarChangeListener().onProgressChanged(progress, 2, true);
		TestSupport.waitClock(() -> title().equals("第2话 陨石带 3/4"));
		assertEquals(3, siv.getFirstVisiPosition());

		// The favorite button toggles: the first click saves chapter 101-2 with the current page
		// id 101-2-3, and the second deletes the row.
		a.findViewById(R.id.iv_favorite).performClick();
		Favorite favorite = DBFavoriteUtil.getFavoriteForId("101");
		assertEquals("101-2", favorite.getLast_read_chapter().getChapter_id());
		assertEquals("101-2-3", favorite.getImage_id());
		a.findViewById(R.id.iv_favorite).performClick();
		assertNull(DBFavoriteUtil.getFavoriteForId("101"));

		// Switching orientation passes chapter_index 1, the current page 2 and the chapter to
		// VerticalReadActivity, which reads the chapter as a Serializable extra rather than a
		// Parcelable one.
		a.findViewById(R.id.iv_orientation).performClick();
		Intent vertical = TestSupport.nextStartedOnClock(a);
		assertEquals(VerticalReadActivity.class.getName(), vertical.getComponent().getClassName());
		assertEquals(1, vertical.getIntExtra("chapter_index", -1));
		assertEquals(2, vertical.getIntExtra("page", -1));
		assertEquals("101-2", ((Chapter) vertical.getSerializableExtra("chapter")).getChapter_id());
		assertTrue(a.isFinishing());
	}

	@Test
	public void offlineLoadingOpensTheReaderFromTheDownloadedFilesWithoutTheServer() throws Exception {
		// Each page of chapter 101-1 is copied from the running server to its download path before
		// the server stops, so the offline load can succeed only from these files.
		Comic comic = TestSupport.comic("101");
		Chapter chapter = TestSupport.chapter(comic, 0);
		for (ComicImage image : chapter.getImage_list()) {
			String url = WorkInfo.getURL(image.getImage_url());
			File file = new File(FileUtil.getImageDownloadPath("101", chapter.getChapter_id(), url));
			file.getParentFile().mkdirs();
			try (InputStream in = new URL(url).openStream()) {
				Files.write(file.toPath(), in.readAllBytes());
			}
		}
		server.stop();
		// Orientation pref 1 makes the loader open the vertical reader.
		WorkInfo.put("orientation", 1);
		Bundle bundle = new Bundle();
		bundle.putParcelable("comic", comic);
		bundle.putParcelable("chapter", chapter);
		bundle.putInt("page", 1);
		bundle.putBoolean("isOffLine", true);
		Activity loadingActivity = Robolectric.buildActivity(ReadLoadingActivity.class,
				new Intent(WorkInfo.getContext(), ReadLoadingActivity.class).putExtras(bundle)).setup().get();
		Intent read = TestSupport.nextStartedOnClock(loadingActivity);
		assertEquals(VerticalReadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("101-1", ((Chapter) read.getParcelableExtra("chapter")).getChapter_id());
		assertEquals(1, read.getIntExtra("page", -1));
		// the page it started loading comes from the downloaded file
		String url = WorkInfo.getURL(chapter.getImage_list().get(1).getImage_url());
		// BitmapLoaderUtil gives the default bitmap until the page is loaded, so the wait ends
		// once page 1 has come from disk.
		TestSupport.waitClock(() -> BitmapLoaderUtil.getBitmap("101", "101-1", url) != WorkInfo.getDefaultBitmap());

		// a saved page past the last image opens the last one
		bundle.putInt("page", 9);
		Activity past = Robolectric.buildActivity(ReadLoadingActivity.class,
				new Intent(WorkInfo.getContext(), ReadLoadingActivity.class).putExtras(bundle)).setup().get();
		// Chapter 101-1 has three images, so a saved page 9 opens index 2.
		assertEquals(chapter.getImage_list().size() - 1, TestSupport.nextStartedOnClock(past).getIntExtra("page", -1));
	}

	@Test
	public void aLoadingScreenRecreatedInItsImageStepGoesOnToTheReader() {
		Comic comic = TestSupport.comic("101");
		Bundle bundle = new Bundle();
		bundle.putParcelable("comic", comic);
		bundle.putParcelable("chapter", TestSupport.chapter(comic, 0));
		bundle.putInt("page", 1);
		bundle.putBoolean("isOffLine", true);
		// The paused executor holds the loader's background steps, so the activity can be
		// recreated between them.
		PausedExecutorService waits = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(waits);
		ActivityController<ReadLoadingActivity> loading = Robolectric.buildActivity(ReadLoadingActivity.class,
				new Intent(WorkInfo.getContext(), ReadLoadingActivity.class).putExtras(bundle)).setup();
		for (int wait = 0; wait < 2; wait++) { // the comic's wait, then the chapter's: the image step begins
			waits.runNext();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Recreating while the image step is held; after the override is cleared and the held work
		// runs, the recreated activity must still start the reader at page 1.
		loading.recreate();
		ShadowPausedAsyncTask.overrideExecutor(null);
		waits.runAll();
		assertEquals(1, TestSupport.nextStartedOnClock(loading.get()).getIntExtra("page", -1));
	}

	@Test
	public void theLoadingViewShowsItsMessage() {
		// Built outside any activity with a null AttributeSet; stopAnimation ends the view's
		// loading animation once the message is checked.
		ReadLoadingView view = new ReadLoadingView(RuntimeEnvironment.getApplication(), null);
		view.setTitle("正在加载第2话");
		assertEquals("正在加载第2话", TestSupport.text(view, R.id.tv_message));
		view.stopAnimation();
	}
}
