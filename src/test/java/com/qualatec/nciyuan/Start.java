/*
 * Drives the app's launch in Robolectric against the test server. It builds the splash activity,
 * moves the main looper's clock forward and builds HomeActivity from the intent the splash
 * started. It then waits until the first five recommend slots show loaded covers. After that it
 * prints the current tab, each slot's name and the update badge state. Finally it draws the decor
 * view into a bitmap, saves it as target/home.png, then stops the server and resets the user.
 */
package com.qualatec.nciyuan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.qualatec.nciyuan.app.activity.AngryBirdsActivity;
import com.qualatec.nciyuan.app.activity.HomeActivity;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.server.ComicServer;
import com.qualatec.nciyuan.view.RecommendItem;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the replacement server, the splash, then the home screen on the recommend tab. Prints
 * what home shows and writes its screenshot to target/home.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	/**
	 * The recommend views in screen order. Printed slot numbers are the array positions plus one,
	 * and only the first five gate the wait.
	 */
	private static final int[] SLOTS = { R.id.v_big_recommend, R.id.v_top_left, R.id.v_top_right,
			R.id.v_lastupdate_0_left, R.id.v_lastupdate_0_right, R.id.v_lastupdate_1_left, R.id.v_lastupdate_1_right,
			R.id.v_lastupdate_2_left, R.id.v_lastupdate_2_right, R.id.v_youngm_0_left, R.id.v_youngm_0_right_top,
			R.id.v_youngm_0_right_bottom, R.id.v_youngm_1_left, R.id.v_youngm_1_right, R.id.v_youngw_0_left,
			R.id.v_youngw_0_right_top, R.id.v_youngw_0_right_bottom, R.id.v_youngw_1_left, R.id.v_youngw_1_right,
			R.id.v_light_0_left, R.id.v_light_0_right_top, R.id.v_light_0_right_bottom };

	@Test
	public void start() throws Exception {
		ComicServer server = TestSupport.startServer();
		System.out.println("server: " + server.getBaseUrl());
		AngryBirdsActivity splash = Robolectric.buildActivity(AngryBirdsActivity.class).setup().get();
		System.out.println("splash: " + splash.getClass().getSimpleName());
		// Moves the main looper's clock 1.6 s forward so work the splash posted within that time
		// runs before its started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Building from the splash's intent gives HomeActivity whatever extras the app itself
		// passed.
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();

		// 等推荐位都有漫画、看得见的封面都加载完
		TestSupport.waitFor(() -> {
			// Each poll also moves the clock 300 ms, so delayed work posted to the main thread
			// keeps running while the covers load.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			for (int i = 0; i < 5; i++) {
				RecommendItem item = home.findViewById(SLOTS[i]);
				// A cover counts as unloaded if it is not a BitmapDrawable or holds the shared
				// default cover bitmap, compared by reference.
				if (!(item.iv_cover.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) item.iv_cover
						.getDrawable()).getBitmap() == WorkInfo.getDefaultCoverBitmap())
					return false;
			}
			return true;
		});

		System.out.println("home tab: " + home.mTabHost.getCurrentTabTag());
		for (int i = 0; i < SLOTS.length; i++) {
			View item = home.findViewById(SLOTS[i]);
			System.out.println(String.format("slot %2d %-26s %s", i + 1,
					home.getResources().getResourceEntryName(SLOTS[i]),
					((TextView) item.findViewById(R.id.tv_name)).getText()));
		}
		System.out.println("update badge: "
				+ (home.findViewById(R.id.iv_update).getVisibility() == View.VISIBLE ? "shown" : "hidden"));

		View root = home.getWindow().getDecorView();
		int w = root.getResources().getDisplayMetrics().widthPixels;
		int h = root.getResources().getDisplayMetrics().heightPixels;
		// The decor view is measured and laid out at exactly the display size from the qualifiers,
		// 360x640 dp at xhdpi, which is 720x1280 px. This gives draw real bounds to paint into.
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/home.png");
		// Creates the target directory when it is missing, since FileOutputStream cannot create
		// parent directories.
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + png.getAbsolutePath());
		TestSupport.reset(server);
	}
}
