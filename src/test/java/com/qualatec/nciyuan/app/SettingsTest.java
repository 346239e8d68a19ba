/*
 * Drives the settings screens, the about and app recommendation screens and the reminder receiver
 * under Robolectric, each test against a ComicServer started in setUp and handed to
 * TestSupport.reset in tearDown. User actions are simulated with clicks, and their effects are
 * read back from WorkInfo keys, NciyuanUserInfo fields, the next started Intent, toasts, dialogs
 * and the request types the server recorded. Screens that load or clean in the background are
 * polled with TestSupport.waitFor before asserting.
 */
package com.qualatec.nciyuan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.qualatec.nciyuan.NciyuanUserInfo;
import com.qualatec.nciyuan.TestSupport;
import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.AboutActivity;
import com.qualatec.nciyuan.app.activity.ActivityComicDetail;
import com.qualatec.nciyuan.app.activity.AppRecommendActivity;
import com.qualatec.nciyuan.app.activity.HomeActivity;
import com.qualatec.nciyuan.app.activity.LoginActivity;
import com.qualatec.nciyuan.app.activity.ScreenOrientationSettingActivity;
import com.qualatec.nciyuan.app.activity.SysSettingActivity;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.receiver.DelayReceiver;
import com.qualatec.nciyuan.server.ComicServer;
import com.qualatec.nciyuan.util.FileUtil;
import com.qualatec.nciyuan.vo.AppInfo;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, orientation, cache, about, app recommendations and the reminder. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Started fresh for each test; its getReceivedTypes list shows which requests the screens
	 * actually sent.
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

	@Test
	public void eachToggleIsStored() {
		SysSettingActivity a = Robolectric.setupActivity(SysSettingActivity.class);
		// rows and keys are parallel arrays: clicking rows[i] must set the key keys[i], so both
		// need the same order and length.
		int[] rows = { R.id.tv_show_time_power, R.id.tv_receive_update, R.id.tv_allow_3g, R.id.tv_volume_flip };
		String[] keys = { "show_time_power", "receive_update", "allow_3g", "volume_flip" };
		for (int i = 0; i < rows.length; i++) {
			// One click must turn each setting on, which holds only if each starts off in a fresh
			// test.
			a.findViewById(rows[i]).performClick();
			assertTrue(keys[i], WorkInfo.getBoolean(keys[i]));
		}
		// Besides its stored key, allow_3g is mirrored in NciyuanUserInfo.allow_mobile_net; the
		// second click below checks that both go back to false together.
		assertTrue(NciyuanUserInfo.allow_mobile_net);
		a.findViewById(R.id.tv_allow_3g).performClick();
		assertFalse(WorkInfo.getBoolean("allow_3g"));
		assertFalse(NciyuanUserInfo.allow_mobile_net);

		// a guest is sent to login before sync can be switched
		a.findViewById(R.id.tv_allow_synchro).performClick();
		// For a guest the sync row does not toggle but raises this dialog; confirming it starts
		// LoginActivity and leaves the key false.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("同步需要登录，现在去登录吗？", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(a).getComponent().getClassName());
		assertFalse(WorkInfo.getBoolean("allow_synchro"));

		// With a user id set, the same click turns sync on and sends req_favorite_sync, which is
		// awaited on the server side.
		NciyuanUserInfo.getUser().setUser_id("1001");
		a.findViewById(R.id.tv_allow_synchro).performClick();
		assertTrue(WorkInfo.getBoolean("allow_synchro"));
		TestSupport.waitFor(() -> server.getReceivedTypes().contains("req_favorite_sync"));
	}

	@Test
	public void orientationScreenStoresTheChoice() {
		SysSettingActivity a = Robolectric.setupActivity(SysSettingActivity.class);
		// The label starts on landscape mode, which matches orientation 0, the value the landscape
		// checkbox writes at the end.
		assertEquals("横屏模式", TestSupport.text(a, R.id.tv_screen_orientation));
		a.findViewById(R.id.tv_change_screen).performClick();
		Intent open = TestSupport.nextStarted(a);
		assertEquals(ScreenOrientationSettingActivity.class.getName(), open.getComponent().getClassName());

		// Built with the very Intent the settings screen started, so the result it sets can be fed
		// back to a.
		ScreenOrientationSettingActivity s = Robolectric.buildActivity(
				ScreenOrientationSettingActivity.class, open).setup().get();
		// Choosing portrait stores orientation 1, returns 1 in the result extra and finishes the
		// screen.
		s.findViewById(R.id.tv_portrait).performClick();
		assertTrue(s.isFinishing());
		assertEquals(1, WorkInfo.getInt("orientation"));
		assertEquals(1, shadowOf(s).getResultIntent().getIntExtra("orientation", -1));

		// Robolectric does not pass results between activities by itself, so the result is
		// delivered by hand; the label then reads portrait mode.
		shadowOf(a).receiveResult(open, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		assertEquals("竖屏模式", TestSupport.text(a, R.id.tv_screen_orientation));

		// A separate instance checks that the landscape checkbox writes 0 back.
		s = Robolectric.setupActivity(ScreenOrientationSettingActivity.class);
		s.findViewById(R.id.cb_landscape).performClick();
		assertEquals(0, WorkInfo.getInt("orientation"));
	}

	@Test
	public void cleaningTheCacheEmptiesTheFolder() throws IOException {
		// One chapter folder under the comics save path, holding three files of 700 bytes each,
		// 2100 bytes in all.
		File dir = new File(FileUtil.getComicsSavePath(), "101/101-1");
		dir.mkdirs();
		for (int i = 1; i <= 3; i++) {
			FileOutputStream out = new FileOutputStream(new File(dir, i + ".png"));
			out.write(new byte[700]);
			out.close();
		}
		SysSettingActivity a = Robolectric.setupActivity(SysSettingActivity.class);
		// 2100 bytes show as 2.05K, since 2100 / 1024 is about 2.05; the size appears only after a
		// background count, hence the wait.
		TestSupport.waitFor(() -> TestSupport.text(a, R.id.tv_cache_size).equals("2.05K"));

		a.findViewById(R.id.tv_clean_cache).performClick();
		// Cleaning also runs in the background; this toast marks its end.
		TestSupport.waitFor(() -> "缓存清理完成".equals(ShadowToast.getTextOfLatestToast()));
		// the three files and their two folders, as DeleteFile reported them
		assertEquals("已清理5/已找到5个缓存文件", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The folder 101 itself is gone as well, so the save path is left empty and the size label
		// drops to 0B.
		assertEquals(0, new File(FileUtil.getComicsSavePath()).list().length);
		assertEquals("0B", TestSupport.text(a, R.id.tv_cache_size));
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheHomepage() throws Exception {
		AboutActivity a = Robolectric.setupActivity(AboutActivity.class);
		String version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
		// The label is "V " plus the versionName read from the package manager, so the test does
		// not depend on a fixed version.
		assertEquals("V " + version, TestSupport.text(a, R.id.versionName_textview));
		// The link bar opens the homepage through a plain ACTION_VIEW intent.
		a.findViewById(R.id.ll_linkBar).performClick();
		Intent web = TestSupport.nextStarted(a);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://www.homepage.example"), web.getData());
	}

	@Test
	public void appListOpensDetailAndInstallDownloadsTheFile() {
		// The controller is kept so the list screen can be paused, stopped and destroyed at the
		// end of the test.
		ActivityController<AppRecommendActivity> screen = Robolectric.buildActivity(AppRecommendActivity.class).setup();
		AppRecommendActivity list = screen.get();
		ListView lv = list.findViewById(R.id.lv_apps);
		// The list comes from the server, so the adapter is polled until it holds the three apps
		// the server offers.
		TestSupport.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
		// The first row is built straight from the adapter, to read its title and to pass to
		// performItemClick.
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("星际旅人HD", TestSupport.text(row, R.id.tv_title));
		lv.performItemClick(row, 0, 0);
		Intent open = TestSupport.nextStarted(list);
		// The clicked app travels in the "app" extra; its size is the expected value below, and
		// the detail screen is opened with this same Intent.
		AppInfo app = (AppInfo) open.getSerializableExtra("app");

		ActivityComicDetail d = Robolectric.buildActivity(ActivityComicDetail.class, open).setup().get();
		// The detail is fetched too; a non-empty description shows that it has arrived.
		TestSupport.waitFor(() -> TestSupport.text(d, R.id.tv_desc).length() > 0);
		assertEquals("作者：林小风", TestSupport.text(d, R.id.tv_author));
		assertEquals("文件大小：" + FileUtil.showFileSize(app.getApp_size()), TestSupport.text(d, R.id.tv_install_count));
		// Five screenshot slots; this app has three screenshots, so slots 0 to 2 are visible and 3
		// and 4 are gone.
		int[] shots = { R.id.iv_image0, R.id.iv_image1, R.id.iv_image2, R.id.iv_image3, R.id.iv_image4 };
		for (int i = 0; i < shots.length; i++) {
			assertEquals(i < 3 ? View.VISIBLE : View.GONE, d.findViewById(shots[i]).getVisibility());
		}

		// Install logs a Umeng event with the app name, then starts an installer ACTION_VIEW
		// intent on a downloaded file.
		d.findViewById(R.id.bt_install).performClick();
		assertTrue(MobclickAgent.events.contains("recommend_detail_install:{app_name=星际旅人HD}"));
		Intent install = TestSupport.nextStarted(d);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertTrue(apk.exists());
		// The file's length must equal the app's stated size, so a short download fails here.
		assertEquals(app.getApp_size(), apk.length());

		// the list stops redrawing itself once it is left
		int[] redraws = new int[1];
		// Counts every change notification the adapter sends after the list screen is torn down.
		lv.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				redraws[0]++;
			}
		});
		screen.pause().stop().destroy();
		// Three seconds of main looper time let any delayed refresh run; none may reach the
		// adapter.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(0, redraws[0]);
	}

	@Test
	public void reminderPostsTheNotification() {
		Context context = RuntimeEnvironment.getApplication();
		// The receiver is called directly with the delay action instead of through a broadcast.
		new DelayReceiver().onReceive(context, new Intent("com.qualatec.nciyuan.action.DELAY"));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The reminder is expected under notification id 0.
		Notification n = shadowOf(nm).getNotification(0);
		assertNotNull(n);
		assertEquals("n次元漫画", shadowOf(n).getContentTitle().toString());
		assertEquals("主人，这么久都没有来看伦家了，好寂寞丫！", shadowOf(n).getContentText().toString());
		assertEquals("新番上架啦", n.tickerText.toString());
		// Tapping the notification leads to HomeActivity through its pending intent.
		assertEquals(HomeActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Posting the reminder also writes dateChangeCount 0 to the nciyuanInfo preferences; the
		// default of -1 shows when the key was never written.
		assertEquals(0, context.getSharedPreferences("nciyuanInfo", Context.MODE_PRIVATE).getInt("dateChangeCount", -1));
	}
}
