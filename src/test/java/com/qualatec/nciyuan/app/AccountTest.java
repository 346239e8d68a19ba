/*
 * Robolectric tests of the account screens against a fresh test server. Each test starts the
 * server and runs Tools.tencentLogout first. tearDown stops the server, resets the user to the
 * "nciyuan" guest and closes the database. Helpers fill EditTexts and click the login or register
 * button. Tests then poll with TestSupport.waitFor, because replies arrive through background
 * work. They check the user, the saved settings, toasts, dialogs, started intents and how many
 * messages of each type the server received.
 */
package com.qualatec.nciyuan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.qualatec.nciyuan.NciyuanUserInfo;
import com.qualatec.nciyuan.QQLogin.ModifyNickNameAcitivity;
import com.qualatec.nciyuan.QQLogin.TencentQQHelper;
import com.qualatec.nciyuan.TestSupport;
import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.HomeActivity;
import com.qualatec.nciyuan.app.activity.LoginActivity;
import com.qualatec.nciyuan.app.activity.RegisterActivity;
import com.qualatec.nciyuan.app.activity.RegisterFinishActivity;
import com.qualatec.nciyuan.app.activity.SysSettingActivity;
import com.qualatec.nciyuan.db.DBFavoriteUtil;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.net.bean.FavoriteAsync;
import com.qualatec.nciyuan.net.bean.FavoriteAsyncResult;
import com.qualatec.nciyuan.net.bean.FavoriteUpdate;
import com.qualatec.nciyuan.net.bean.RegisterResult;
import com.qualatec.nciyuan.server.ComicServer;
import com.qualatec.nciyuan.util.Tools;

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

/** Account: login with shelf sync, registration, QQ/Weibo login, the More tab. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * A test that stops the server and starts another replaces this field, so tearDown stops the
	 * latest one.
	 */
	private ComicServer server;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		Context context = RuntimeEnvironment.getApplication();
		Tools.tencentLogout(TencentQQHelper.getmTencent(context), context);
	}

	@After
	public void tearDown() {
		// Restores the nickname the QQ login reports, which the Weibo/QQ test changes, so later
		// tests see "QQ读者" again.
		com.tencent.connect.UserInfo.standInNickname = "QQ读者";
		TestSupport.reset(server);
	}

	/**
	 * Sets the text directly on the EditText without focusing or clicking it.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static LoginActivity login(String name, String password) {
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		type(a, R.id.et_user_name, name);
		type(a, R.id.et_password, password);
		// Only clicks; the reply arrives later, so callers must wait for its effects.
		a.findViewById(R.id.bt_login).performClick();
		return a;
	}

	private static RegisterActivity registerOnScreen(String email, String name, String password) {
		RegisterActivity a = Robolectric.setupActivity(RegisterActivity.class);
		type(a, R.id.email_edit, email);
		type(a, R.id.nicename_edit, name);
		type(a, R.id.passwd_edit, password);
		// Both password fields get the same value so the confirmation matches.
		type(a, R.id.confirm_passwd_edit, password);
		a.findViewById(R.id.bt_register).performClick();
		return a;
	}

	@Test
	public void loginKeepsUserAndMergesTheShelf() {
		// Gives the account a server shelf holding comic 101. The user id is switched to the
		// account only while FavoriteUpdate is sent, then set back to the guest, so 102 is saved
		// locally as a guest entry.
		RegisterResult account = TestSupport.register("reader@test.cn", "读者", "secret");
		NciyuanUserInfo.getUser().setUser_id(account.getUser_id());
		FavoriteUpdate onServer = new FavoriteUpdate();
		onServer.setFavorite(TestSupport.favorite("101"));
		TestSupport.send(onServer, new com.qualatec.nciyuan.net.bean.FavoriteUpdateResult());
		NciyuanUserInfo.getUser().setUser_id("nciyuan");
		DBFavoriteUtil.createOrUpdate(TestSupport.favorite("102"));

		LoginActivity a = login("reader@test.cn", "secret");
		// Login has succeeded once the user id equals the registered one. Only then are the name,
		// the saved user_id and allow_synchro checked.
		TestSupport.waitFor(() -> NciyuanUserInfo.getUser().getUserID().equals(account.getUser_id()));
		assertEquals("读者", NciyuanUserInfo.getUser().getUserName());
		assertEquals(account.getUser_id(), WorkInfo.getString("user_id"));
		assertTrue(WorkInfo.getBoolean("allow_synchro"));

		AlertDialog keep = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否保留当前收藏的作品？", shadowOf(keep).getMessage().toString());
		// Choosing to keep the guest's entries starts the merge of the local shelf with the
		// account's.
		keep.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> a.isFinishing());

		// server 101 merged in, local 102 kept; then both pushed
		TestSupport.waitFor(() -> TestSupport.received(server, "req_favorite_update") == 3
				&& DBFavoriteUtil.queryAllFavorites().size() == 2);
		// 101 came from the server, so after the merge it is marked as synced, and the account's
		// server shelf then lists both comics.
		assertTrue(DBFavoriteUtil.getFavoriteForId("101").isAsynced());
		FavoriteAsyncResult mine = TestSupport.send(new FavoriteAsync(), new FavoriteAsyncResult());
		assertEquals(2, mine.getFavorite_list().size());
	}

	@Test
	public void aShelfSyncWithoutAnswerStopsWithAMessage() {
		TestSupport.register("reader@test.cn", "读者", "secret");
		DBFavoriteUtil.createOrUpdate(TestSupport.favorite("102"));
		login("reader@test.cn", "secret");
		TestSupport.waitFor(() -> "读者".equals(NciyuanUserInfo.getUser().getUserName()));
		AlertDialog loginKeep = ShadowAlertDialog.getLatestAlertDialog();
		// Stopping the server after the dialog appears but before its button is clicked leaves the
		// shelf sync without an answer.
		server.stop();
		loginKeep.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> "收藏同步失败".equals(ShadowToast.getTextOfLatestToast()));

		// startServer also points the app at the new server's address, so registration then
		// repeats the same case against it.
		server = TestSupport.startServer();
		registerOnScreen("new@test.cn", "新人", "pw123");
		TestSupport.waitFor(() -> "新人".equals(NciyuanUserInfo.getUser().getUserName()));
		server.stop();
		int shown = ShadowToast.shownToastCount();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Two toasts are expected after the click, and the latest must be the sync failure.
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() == shown + 2
				&& "收藏同步失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void wrongPasswordShowsTheServerMessage() {
		TestSupport.register("reader@test.cn", "读者", "secret");
		LoginActivity a = login("reader@test.cn", "wrong");
		TestSupport.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A rejected login keeps the guest id and leaves the login screen open.
		assertEquals("nciyuan", NciyuanUserInfo.getUser().getUserID());
		assertFalse(a.isFinishing());
	}

	@Test
	public void registerLogsInAndSyncsTheShelf() {
		RegisterActivity a = registerOnScreen("new@test.cn", "新人", "pw123");
		TestSupport.waitFor(() -> a.isFinishing());
		assertEquals("新人", NciyuanUserInfo.getUser().getUserName());
		assertNotEquals("nciyuan", NciyuanUserInfo.getUser().getUserID());
		assertEquals("注册完成", ShadowToast.getTextOfLatestToast());
		// Registration sends exactly one req_favorite_sync.
		TestSupport.waitFor(() -> TestSupport.received(server, "req_favorite_sync") == 1);
	}

	@Test
	public void registerFinishNeedsTheAgreement() {
		// The screen takes the account name and code from intent extras.
		RegisterFinishActivity a = Robolectric.buildActivity(RegisterFinishActivity.class,
				new Intent().putExtra("name", "code@test.cn").putExtra("code", "8848")).setup().get();
		type(a, R.id.et_user_nickname, "验证码用户");
		type(a, R.id.et_password, "pw123");
		View agreement = a.findViewById(R.id.cb_agreement);
		agreement.performClick(); // ticked at start: untick it
		a.findViewById(R.id.bt_finish_register).performClick();
		// The refusal is asserted right after the click, without waitFor.
		assertEquals("请查阅并同意相关协议", ShadowToast.getTextOfLatestToast());

		agreement.performClick();
		a.findViewById(R.id.bt_finish_register).performClick();
		TestSupport.waitFor(() -> a.isFinishing());
		assertEquals("验证码用户", NciyuanUserInfo.getUser().getUserName());
	}

	@Test
	public void weiboAndQqLoginThroughOpenLoginAndNicknameChange() {
		LoginActivity weibo = Robolectric.setupActivity(LoginActivity.class);
		weibo.findViewById(R.id.weibo_login_layout).performClick();
		// The Weibo login completes with no further input. The test checks it through the finished
		// activity, login type 2 and one req_open_longin message.
		TestSupport.waitFor(() -> weibo.isFinishing());
		assertEquals("微博读者", NciyuanUserInfo.getUser().getUserName());
		assertEquals(2, NciyuanUserInfo.getUser().getLoginType());
		assertEquals(1, TestSupport.received(server, "req_open_longin"));
		// Only the id goes back to the guest value before the QQ attempt.
		NciyuanUserInfo.getUser().setUser_id("nciyuan");

		// the QQ nickname is already the Weibo account's: -3 asks for another one
		com.tencent.connect.UserInfo.standInNickname = "微博读者";
		LoginActivity qq = Robolectric.setupActivity(LoginActivity.class);
		qq.findViewById(R.id.qq_login_layout).performClick();
		// The nickname clash finishes the QQ login screen and opens the nickname screen with
		// platform 1.
		Intent modify = TestSupport.nextStarted(qq);
		assertTrue(qq.isFinishing());
		assertEquals("昵称已被使用，请修改", ShadowToast.getTextOfLatestToast());
		assertEquals(ModifyNickNameAcitivity.class.getName(), modify.getComponent().getClassName());
		assertEquals(1, modify.getIntExtra("platform", 0));

		ModifyNickNameAcitivity m = Robolectric.buildActivity(ModifyNickNameAcitivity.class, modify)
				.setup().get();
		type(m, R.id.modify_nicename_edit, "企鹅读者");
		m.findViewById(R.id.modify_bt_register).performClick();
		TestSupport.waitFor(() -> m.isFinishing());
		assertEquals("企鹅读者", NciyuanUserInfo.getUser().getUserName());
		assertEquals(1, NciyuanUserInfo.getUser().getLoginType());
		assertNotEquals("nciyuan", NciyuanUserInfo.getUser().getAccessToken());
		// The QQ path adds two req_open_longin messages to the one from Weibo.
		assertEquals(3, TestSupport.received(server, "req_open_longin"));
	}

	/** The More tab of a new home screen. */
	private static HomeActivity moreTab() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.rb_more).performClick();
		// Idles the main looper so the tab switch and its posted work finish before any view is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return home;
	}

	@Test
	public void aNewStartKeepsTheLogin() {
		TestSupport.register("reader@test.cn", "读者", "secret");
		login("reader@test.cn", "secret");
		TestSupport.waitFor(() -> WorkInfo.getString("user_name").equals("读者"));
		// restart drops the in-memory user and re-runs Application.onCreate with the preferences
		// kept, so the name must come back from saved settings.
		TestSupport.restart();
		HomeActivity home = moreTab();
		assertEquals("读者", TestSupport.text(home, R.id.tv_user_name));
		assertEquals(View.VISIBLE, home.findViewById(R.id.logout_info).getVisibility());
	}

	@Test
	public void aNewStartAfterALogoutIsTheGuest() {
		TestSupport.register("reader@test.cn", "读者", "secret");
		login("reader@test.cn", "secret");
		TestSupport.waitFor(() -> WorkInfo.getString("user_name").equals("读者"));
		// After this logout, the restart must bring back the guest id, not the account.
		moreTab().findViewById(R.id.logout_info).performClick();
		TestSupport.restart();
		assertEquals("nciyuan", NciyuanUserInfo.getUser().getUserID());
		assertEquals(View.VISIBLE, moreTab().findViewById(R.id.iv_login).getVisibility());
	}

	@Test
	public void moreTabShowsTheUserAndLogsOut() {
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = c.get();
		home.findViewById(R.id.rb_more).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View login = home.findViewById(R.id.iv_login);
		assertEquals(View.VISIBLE, login.getVisibility());
		// nextStarted consumes each intent it returns, so the settings click is checked against a
		// new one.
		login.performClick();
		assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted(home).getComponent().getClassName());
		home.findViewById(R.id.iv_setting).performClick();
		assertEquals(SysSettingActivity.class.getName(), TestSupport.nextStarted(home).getComponent().getClassName());

		NciyuanUserInfo.getUser().setUser_id("1001");
		NciyuanUserInfo.getUser().setUserName("读者");
		// Pausing and resuming makes the tab show the user that was set directly on
		// NciyuanUserInfo.
		c.pause().resume();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("读者", TestSupport.text(home, R.id.tv_user_name));
		assertEquals(View.GONE, login.getVisibility());

		// Logging out restores the guest id and token and swaps the login and logout controls at
		// once, with no idling.
		home.findViewById(R.id.logout_info).performClick();
		assertEquals("nciyuan", NciyuanUserInfo.getUser().getUserID());
		assertEquals("nciyuan", NciyuanUserInfo.getUser().getAccessToken());
		assertEquals(View.VISIBLE, login.getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.logout_info).getVisibility());
	}
}
