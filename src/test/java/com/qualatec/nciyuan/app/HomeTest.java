/*
 * Exercises the app's start and HomeActivity under Robolectric with a local ComicServer: the
 * splash hand-over, the four tabs and their fragments, the shelf update badge, the app update
 * check, the back-button dialogs, the no-network and mobile-data paths, and the recommend,
 * discover and shelf tabs. home() builds a fresh activity and stores it in the home field, which
 * slot, started and tab all read, so it must run before them. Data is seeded in two ways: by
 * writing favorites, history and download tasks to the database before the activity starts, or by
 * steering the server. Results are checked through views, the database, started intents and
 * dialogs.
 */
package com.qualatec.nciyuan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;

import com.qualatec.nciyuan.NciyuanUserInfo;
import com.qualatec.nciyuan.TestSupport;
import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.AngryBirdsActivity;
import com.qualatec.nciyuan.app.activity.ComicDetailActivity;
import com.qualatec.nciyuan.app.activity.HomeActivity;
import com.qualatec.nciyuan.app.activity.ReadLoadingActivity;
import com.qualatec.nciyuan.app.activity.SysSettingActivity;
import com.qualatec.nciyuan.app.activity.TagSearchResultActivity;
import com.qualatec.nciyuan.app.fragment.DiscoverFragment;
import com.qualatec.nciyuan.app.fragment.MoreFragment;
import com.qualatec.nciyuan.app.fragment.RecommendFragment;
import com.qualatec.nciyuan.app.fragment.ShelfFragment;
import com.qualatec.nciyuan.db.DBFavoriteUtil;
import com.qualatec.nciyuan.db.DatabaseHelper;
import com.qualatec.nciyuan.download.ChapterTask;
import com.qualatec.nciyuan.download.ComicTask;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.server.ComicServer;
import com.qualatec.nciyuan.view.RecommendItem;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.Favorite;
import com.qualatec.nciyuan.vo.History;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateStatus;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The start and the home screen: splash, tabs, update badge, leaving, network warning, recommend, discover, shelf. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private ComicServer server;
	/**
	 * Assigned by home() or directly by a test; the helpers below read only this field, so it must
	 * point at the activity under test.
	 */
	private HomeActivity home;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		// Each test starts with mobile data not allowed; the 3G test turns it on through the
		// settings screen, not through this flag.
		NciyuanUserInfo.allow_mobile_net = false;
	}

	@After
	public void tearDown() {
		TestSupport.reset(server);
	}

	private HomeActivity home() {
		// Building again replaces the activity held in home, so a second home() call within a test
		// checks a later start of the app.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		return home;
	}

	private static String name(View v) {
		return TestSupport.text(v, R.id.tv_name);
	}

	private RecommendItem slot(int id) {
		return home.findViewById(id);
	}

	/** Waits for the next activity started from the app, with its class. */
	private Intent started(Class<?> expected) {
		// Starts can follow background replies, so it polls the shadow until an intent appears;
		// the one-element array lets the lambda hand the intent out.
		final Intent[] next = new Intent[1];
		TestSupport.waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	private void tab(int radio) {
		home.findViewById(radio).performClick();
		// Idling the main looper lets the fragment change posted by the radio click run before the
		// test looks the fragment up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(AdapterView<?> list, int position) {
		// Passes the row view the adapter builds, with the position as both position and id, the
		// same arguments a real tap gives the item listener.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** A comic of the server's catalog with the given chapters (ids id-1, id-2, ...), the last one its last chapter. */
	private Comic comic(String id, String name, String... chapters) throws Exception {
		// Needs at least one chapter: with none, list.get(-1) throws. With three names, the ids
		// are id-1, id-2 and id-3, and last_chapter is the JSON of id-3.
		JSONArray list = new JSONArray();
		for (int i = 0; i < chapters.length; i++)
			list.put(new JSONObject().put("chapter_id", id + "-" + (i + 1)).put("chapter_name", chapters[i]).put("comic_id", id));
		Comic comic = new Comic();
		comic.createFromJSON(new JSONObject().put("comic_id", id).put("comic_name", name).put("chapters", list)
				.put("cover_url", server.getBaseUrl() + "/cover/" + id + ".png").put("last_chapter", list.get(chapters.length - 1)));
		return comic;
	}

	@Test
	public void splashHandsOverToHomeOnRecommendTab() {
		AngryBirdsActivity splash = Robolectric.buildActivity(AngryBirdsActivity.class).setup().get();
		// The splash starts nothing at once; advancing the main looper 1600 ms runs its delayed
		// hand-over, which also finishes the splash.
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Home is built from the splash's own intent and must open on the recommend tab, with that
		// radio checked and that fragment visible.
		home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		assertEquals(HomeActivity.RECOMMEND, home.mTabHost.getCurrentTabTag());
		assertTrue(((RadioButton) home.findViewById(R.id.rb_recommend)).isChecked());
		assertTrue(home.getSupportFragmentManager().findFragmentByTag(HomeActivity.RECOMMEND).isVisible());
	}

	@Test
	public void eachRadioShowsItsFragment() {
		home();
		// The three arrays are parallel: radios[i] must show the fragment under tags[i] of type
		// classes[i]. Recommend comes last, so the loop leaves the default tab first and then
		// returns to it.
		int[] radios = { R.id.rb_shelf, R.id.rb_discover, R.id.rb_more, R.id.rb_recommend };
		String[] tags = { HomeActivity.SHELF, HomeActivity.DISCOVER, HomeActivity.MORE, HomeActivity.RECOMMEND };
		Class<?>[] classes = { ShelfFragment.class, DiscoverFragment.class, MoreFragment.class, RecommendFragment.class };
		for (int i = 0; i < radios.length; i++) {
			tab(radios[i]);
			Fragment fragment = home.getSupportFragmentManager().findFragmentByTag(tags[i]);
			assertTrue(classes[i].isInstance(fragment));
			assertTrue(fragment.isVisible());
		}
	}

	@Test
	public void newerChapterOnServerShowsUpdateBadge() throws Exception {
		Favorite favorite = new Favorite();
		favorite.setComic(comic("101", "星际旅人", "第1话 启程", "第2话 陨石带", "第3话 信号"));
		// The favorite stops at chapter 1 of three, and the server then gains a fourth chapter, so
		// the check at start finds something newer.
		favorite.setLast_read_chapter(favorite.getComic().getChapters().get(0));
		DBFavoriteUtil.createOrUpdate(favorite);
		server.addChapter("101", "第4话 归航", 3);

		home();
		// The check runs in the background: the badge turns visible and has_update is saved to the
		// favorite.
		TestSupport.waitFor(() -> home.findViewById(R.id.iv_update).getVisibility() == View.VISIBLE);
		assertTrue(DBFavoriteUtil.getFavoriteForId("101").isHas_update());
		tab(R.id.rb_shelf);
		AdapterView<?> list = home.findViewById(R.id.lv_content);
		// The shelf row names the newest chapter that the check found.
		assertEquals("更新至：第4话 归航", TestSupport.text(list.getAdapter().getView(0, null, list), R.id.tv_info));
		click(list, 0);
		// Opening the detail for that favorite clears has_update, which the wait confirms before
		// the next start.
		Robolectric.buildActivity(ComicDetailActivity.class, started(ComicDetailActivity.class)).setup();
		TestSupport.waitFor(() -> !DBFavoriteUtil.getFavoriteForId("101").isHas_update());

		home(); // a later start, nothing new on the server
		// mUpdateTask is null once that start's check is over, so the badge is read only after the
		// check could have shown it.
		TestSupport.waitFor(() -> ReflectionHelpers.getField(home, "mUpdateTask") == null);
		assertEquals(View.INVISIBLE, home.findViewById(R.id.iv_update).getVisibility());
		assertFalse(DBFavoriteUtil.getFavoriteForId("101").isHas_update());
	}

	@Test
	public void updateCheckTellsHomeTheUpdateType() {
		// The Umeng agent reports UpdateStatus.Yes, which HomeActivity keeps as update type 1;
		// finally sets it back to No so later tests start without an update.
		UmengUpdateAgent.standInStatus = UpdateStatus.Yes;
		try {
			home();
			assertEquals(1, (int) ReflectionHelpers.getField(home, "mUpdateType"));
		} finally {
			UmengUpdateAgent.standInStatus = UpdateStatus.No;
		}
	}

	@Test
	public void backRatesFirstThenAsksToExit() {
		// The first back press shows the rating dialog and stores notFirstExit in the ExitFlag
		// preferences; that flag makes the second press show a different exit dialog.
		home().onBackPressed();
		AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("给个好评吧", shadowOf(rating).getTitle());
		assertTrue(home.getSharedPreferences("ExitFlag", Context.MODE_PRIVATE).getBoolean("notFirstExit", false));
		rating.dismiss();

		home.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(rating, exit);
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's work is posted, so the looper is idled before isFinishing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
	}

	@Test
	public void noNetworkShowsRetryThatLoadsTheTab() {
		// Network type -1 means no connection: the recommend tab puts a retry button into
		// fg_net_disconnect and leaves the big slot without a name.
		TestSupport.setNetwork(-1);
		home();
		final ViewGroup holder = home.findViewById(R.id.fg_net_disconnect);
		TestSupport.waitFor(() -> holder.findViewById(R.id.ib_net) != null);
		View retry = holder.findViewById(R.id.ib_net);
		assertTrue(retry.isShown());
		assertEquals("", name(slot(R.id.v_big_recommend)));

		TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
		// With Wi-Fi back, the retry loads the tab and empties the holder.
		retry.performClick();
		TestSupport.waitFor(() -> name(slot(R.id.v_big_recommend)).length() > 0);
		assertEquals(0, holder.getChildCount());
	}

	@Test
	public void aFailedLoadAfterLeavingTheTabOrTheScreenIsTriedAgainOnReturn() {
		// Background requests wait on a paused executor, so the test decides when each reply
		// arrives relative to tab switches and lifecycle steps.
		PausedExecutorService requests = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(requests);
		// The first recommend request fails, and its reply is held until the shelf tab is showing.
		server.failNext("req_comics_recommend");
		ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
		home = screen.get();
		tab(R.id.rb_shelf);
		requests.runAll(); // the failure arrives while the tab is detached
		shadowOf(Looper.getMainLooper()).idle();

		// The second failure is held until the screen has been paused and stopped, after the
		// recommend tab was chosen again.
		server.failNext("req_comics_recommend");
		tab(R.id.rb_recommend);
		screen.pause().stop();
		requests.runAll(); // and while the screen's state is saved
		shadowOf(Looper.getMainLooper()).idle();
		// Clearing the override lets the reload on resume run at once, so the slot fills and no
		// no-network view remains.
		ShadowPausedAsyncTask.overrideExecutor(null);
		screen.start().resume();
		TestSupport.waitFor(() -> name(slot(R.id.v_big_recommend)).length() > 0);
		assertEquals(0, ((ViewGroup) home.findViewById(R.id.fg_net_disconnect)).getChildCount());
	}

	@Test
	public void mobileDataAsksBeforeLoading() {
		// On mobile data with allow_mobile_net false, home shows the network warning and sends no
		// recommend request until its positive button is pressed.
		TestSupport.setNetwork(ConnectivityManager.TYPE_MOBILE);
		home();
		AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络提醒", shadowOf(warn).getTitle());
		assertFalse(server.getReceivedTypes().contains("req_comics_recommend"));

		warn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> name(slot(R.id.v_big_recommend)).length() > 0);
	}

	@Test
	public void aNewStartOnMobileDataLoadsWithoutAskingWhen3gIsAllowed() {
		// The choice is made on the settings screen and must hold across TestSupport.restart for
		// this start to load without the warning.
		Robolectric.setupActivity(SysSettingActivity.class).findViewById(R.id.tv_allow_3g).performClick();
		TestSupport.restart();
		TestSupport.setNetwork(ConnectivityManager.TYPE_MOBILE);
		home(); // no NetWarnDialog waits for a confirmation: the tab loads
		TestSupport.waitFor(() -> name(slot(R.id.v_big_recommend)).length() > 0);
	}

	@Test
	public void recommendSlotsShowServerComicsAndOpenTheirDetail() {
		home();
		final RecommendItem big = slot(R.id.v_big_recommend), top = slot(R.id.v_top_left);
		// Covers load asynchronously; each poll advances the main looper 300 ms and stops once the
		// top-left cover is a bitmap other than the default cover.
		TestSupport.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			return top.iv_cover.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) top.iv_cover.getDrawable()).getBitmap() != WorkInfo.getDefaultCoverBitmap();
		});
		for (int id : new int[] { R.id.v_top_right, R.id.v_lastupdate_2_left, R.id.v_light_0_right_bottom })
			assertTrue(name(slot(id)).length() > 0);
		assertEquals("星际旅人", name(big));

		// Each cover opens the detail of its own comic, and the big slot also logs a
		// Recommendation_01 event with the comic name to MobclickAgent.
		top.iv_cover.performClick();
		assertEquals("103", started(ComicDetailActivity.class).getStringExtra("bookId"));
		big.iv_cover.performClick();
		assertEquals("101", started(ComicDetailActivity.class).getStringExtra("bookId"));
		assertTrue(MobclickAgent.events.contains("Recommendation_01:星际旅人"));
	}

	@Test
	public void bigTagSlotOpensTheTagsComics() {
		// With the big slot set to tag 3, the recommend fragment stores a search tag. Once
		// mSearchTag is set, the big cover opens TagSearchResultActivity with that tag's two
		// comics instead of a detail.
		server.setBigSlotTag("3");
		home();
		final Fragment recommend = home.getSupportFragmentManager().findFragmentByTag(HomeActivity.RECOMMEND);
		TestSupport.waitFor(() -> ReflectionHelpers.getField(recommend, "mSearchTag") != null);
		slot(R.id.v_big_recommend).iv_cover.performClick();
		Intent intent = started(TagSearchResultActivity.class);
		assertEquals(2, intent.getExtras().getParcelableArrayList("comics").size());
	}

	@Test
	public void keywordSearchListsComicsThatOpenTheirDetail() {
		home();
		tab(R.id.rb_discover);
		((EditText) home.findViewById(R.id.actv_search_edit)).setText("猫");
		// The search runs on the server, so the list fills asynchronously; comic 102 must come
		// first and open its detail.
		home.findViewById(R.id.tv_search).performClick();
		final AdapterView<?> list = home.findViewById(R.id.lv_content);
		TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals("猫咪咖啡馆", name(list.getAdapter().getView(0, null, list)));
		click(list, 0);
		assertEquals("102", started(ComicDetailActivity.class).getStringExtra("bookId"));
	}

	@Test
	public void tagListOpensTheTagsComics() {
		home();
		tab(R.id.rb_discover);
		final AdapterView<?> grid = home.findViewById(R.id.gv_discover_types);
		TestSupport.waitFor(() -> grid.getAdapter().getCount() > 0);
		// The tag grid's order comes from the server, so the test scans positions by name until it
		// finds the wanted tag.
		int position = 0;
		while (!name(grid.getAdapter().getView(position, null, grid)).equals("日常"))
			position++;
		click(grid, position);
		Intent intent = started(TagSearchResultActivity.class);

		// The result screen shows the tag name as its title, lists two comics and opens comic 102
		// from row 0.
		TagSearchResultActivity result = Robolectric.buildActivity(TagSearchResultActivity.class, intent).setup().get();
		assertEquals("日常", TestSupport.text(result, R.id.tv_commend_title));
		AdapterView<?> list = result.findViewById(R.id.lv_content);
		assertEquals(2, list.getAdapter().getCount());
		click(list, 0);
		Intent detail = shadowOf(result).getNextStartedActivity();
		assertEquals(ComicDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("102", detail.getStringExtra("bookId"));
	}

	@Test
	public void shelfListsFavoritesHistoryAndDownloads() throws Exception {
		// Seeds all three shelf lists: a favorite flagged has_update, a history at chapter index 1
		// and page 2, and a saved comic whose only finished chapter is 104-2.
		Favorite favorite = new Favorite();
		favorite.setComic(comic("102", "猫咪咖啡馆", "第1话 开张", "第2话 新店员"));
		favorite.setHas_update(true);
		DBFavoriteUtil.createOrUpdate(favorite);
		Comic read = comic("101", "星际旅人", "第1话 启程", "第2话 陨石带", "第3话 信号");
		History history = new History();
		history.setId("101");
		history.setComic(read);
		history.setLast_read_chapter(read.getChapters().get(1));
		history.setImage_index(2);
		DBFavoriteUtil.create(history);
		Comic saved = comic("104", "校园怪谈", "第1话 第七教室", "第2话 午夜钟声");
		DatabaseHelper.getInstance().getDao(ComicTask.class).create(new ComicTask(saved, 0));
		ChapterTask done = new ChapterTask("104", saved.getChapters().get(1));
		done.setState(ChapterTask.STATE_DONE);
		DatabaseHelper.getInstance().getDao(ChapterTask.class).create(done);

		home();
		tab(R.id.rb_shelf);
		AdapterView<?> list = home.findViewById(R.id.lv_content);
		// Row 0 is the favorite; its update mark is visible because has_update was set before the
		// start.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("猫咪咖啡馆", name(row));
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_update).getVisibility());
		click(list, 0);
		assertEquals("102", started(ComicDetailActivity.class).getStringExtra("bookId"));

		// The history tab reuses the same lv_content list; its entry names chapter 2 and starts
		// the loader at chapter_index 1, page 2.
		tab(R.id.rb_history);
		assertTrue(TestSupport.text(list.getAdapter().getView(0, null, list), R.id.tv_info).contains("第2话 陨石带"));
		click(list, 0);
		Intent reading = started(ReadLoadingActivity.class);
		assertEquals(1, reading.getIntExtra("chapter_index", -1));
		assertEquals(2, reading.getIntExtra("page", -1));

		// Only comic 104 was saved, so the downloads tab has one row; it starts the loader offline
		// at chapter_index 1, the index of the finished chapter.
		tab(R.id.rb_download);
		assertEquals(1, list.getAdapter().getCount());
		click(list, 0);
		Intent offline = started(ReadLoadingActivity.class);
		assertTrue(offline.getBooleanExtra("isOffLine", false));
		assertEquals(1, offline.getIntExtra("chapter_index", -1));
	}
}
