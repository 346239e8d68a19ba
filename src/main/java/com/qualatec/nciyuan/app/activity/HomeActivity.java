/*
 * Hosts the app's main screen: a FragmentTabHost with four fragments, whose own tab widget is
 * hidden and which is switched by a RadioGroup. During creation it sends the IDs of the local
 * favorites to the server. The reply marks favorites whose last chapter changed, stores the newer
 * comic data, and shows the update icon. Each resume recomputes that icon from the stored
 * favorites. Intents can select a starting tab through an int "tag" extra that holds a radio
 * button id. The back button shows a rating-style dialog the first time and an exit dialog after
 * that.
 */
package com.qualatec.nciyuan.app.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.qualatec.nciyuan.app.activity.base.BaseFragmentActivity;
import com.qualatec.nciyuan.app.dialog.ExitDialog;
import com.qualatec.nciyuan.app.dialog.MarkExitDialog;
import com.qualatec.nciyuan.app.dialog.RollProgressDialog;
import com.qualatec.nciyuan.app.fragment.DiscoverFragment;
import com.qualatec.nciyuan.app.fragment.MoreFragment;
import com.qualatec.nciyuan.app.fragment.RecommendFragment;
import com.qualatec.nciyuan.app.fragment.ShelfFragment;
import com.qualatec.nciyuan.app.util.DownLoadNotification;
import com.qualatec.nciyuan.db.DBFavoriteUtil;
import com.qualatec.nciyuan.db.DBUtil;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.log.Logger;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;
import com.qualatec.nciyuan.net.bean.LastupdateForComics;
import com.qualatec.nciyuan.net.bean.LastupdateForComicsResult;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask;
import com.qualatec.nciyuan.util.UpdateUtil;
import com.qualatec.nciyuan.view.ToastShow;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.Favorite;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 进入软件的主界面
 */
public class HomeActivity extends BaseFragmentActivity implements IUpdateListener {
	public static final String TAG = HomeActivity.class.getSimpleName();
	public static final String SHELF = "shelf";
	public static final String RECOMMEND = "recommed";
	public static final String DISCOVER = "discover";
	public static final String MORE = "more";

	private RadioGroup rg_tab;
	public FragmentTabHost mTabHost;
	private ImageView iv_update;
	private SharedPreferences sharedPreferences;
	private boolean hasUpdate = false;
	private BaseAsyncTask mUpdateTask;
	private int mUpdateType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ncy_activity_home);

		sharedPreferences = this.getSharedPreferences("ExitFlag", Context.MODE_PRIVATE);
		new UpdateUtil(this).doSingleUpdate();

		// initRadios must run before initTabHost, because initTabHost checks a radio button
		// through rg_tab. initRefreshButton sets iv_update, which showUpdateIcon needs.
		initRadios();
		initTabHost();
		initRefreshButton();

		// Each favorite's comic_id string is parsed with Integer.valueOf, so an ID that is not a
		// number throws NumberFormatException here.
		if (mUpdateTask == null) {
			// 提交获取更新的详情
			List<Favorite> favorites = DBFavoriteUtil.queryAllFavoritesForNorm();

			mUpdateTask = new BaseAsyncTask(mUpdateCallBack);
			LastupdateForComics message = new LastupdateForComics();
			for (Favorite f : favorites) {
				message.addComicId(Integer.valueOf(f.getComic().getComic_id()));
			}

			mUpdateTask.execute(message);

		}
		// The display size is only logged.
		WindowManager wm = getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();

		Logger.d(TAG, "width=" + width);
		Logger.d(TAG, "height=" + height);
		MobclickAgent.updateOnlineConfig(this);

		// 友盟的更新提示
		UmengUpdateAgent.update(this);

	}

	protected void onResume() {
		super.onResume();
		ToastShow.INIT(this);

		// 获取分配内存信息
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		am.getMemoryClass();
		Logger.e("本应用可使用内存getMemoryClass：" + am.getMemoryClass());

		List<Favorite> favorites = DBFavoriteUtil.queryAllFavorites();
		
		// hasUpdate is reset before scanning, so the icon follows the current database. The loop
		// stops at the first favorite flagged as updated.
		hasUpdate = false;
		for (Favorite f : favorites) {
			if (f.isHas_update()) {
				hasUpdate = true;
				break;
			}
		}
		showUpdateIcon(hasUpdate);
	};

	@Override
	protected void onDestroy() {
		RollProgressDialog.dismissNetDialog(this);
		DownLoadNotification.cancel();
		super.onDestroy();
	}

	/**
	 * 处理来自其他界面传递过来的固定顶部tab页面切换
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 设置高亮
		int tag = intent.getExtras() == null ? 0 : intent.getExtras().getInt("tag");
		tag = tag == 0 ? R.id.rb_recommend : tag;
		rg_tab.check(tag);
	}

	@Override
	public void onUpdateType(int updateType) {
		this.mUpdateType = updateType;
	}

	/**
	 * 刷新按钮
	 */
	private void initRefreshButton() {
		iv_update = (ImageView) findViewById(R.id.iv_update);
		showUpdateIcon(hasUpdate);
	}

	/**
	 * 收藏更新查询的结果处理
	 */
	BaseAsyncTask.CallBack mUpdateCallBack = new BaseAsyncTask.CallBack() {

		@Override
		public BaseResponseMessage onCreate() {
			return new LastupdateForComicsResult();
		}

		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			if (result != null) {
				if (!result.getRes_code().equals("0")) {

				} else {
					// 更新收藏夹，主要是has_update
					LastupdateForComicsResult r = (LastupdateForComicsResult) result;
					ArrayList<Comic> comics = r.getComics();
					List<Favorite> favorites = DBFavoriteUtil.queryAllFavoritesForNorm();
					for (Comic comic : comics) {
						// 本地收藏夹，如果存在更新的就设置为有更新，并且更新章节信息
						for (Favorite f : favorites) {
							// Favorites are matched by getId. When the last chapter IDs match,
							// has_update is set to false only in memory; only the changed branch
							// writes f back.
							if (comic.getId().equals(f.getComic().getId())) {
								if (f.getComic().getLast_chapter().getChapter_id()
										.equals(comic.getLast_chapter().getChapter_id())) {
									// 没有更新无需处理
									f.setHas_update(false);
									break;
								} else {
									// 有更新，同步本地数据和最新数据
									f.setHas_update(true);
									// If the comic is already stored locally, only its
									// last_chapter is replaced and saved. Otherwise the server's
									// comic object is stored as it is.
									Comic c = DBUtil.getComicForId(comic.getComic_id());
									if (c != null) {
										c.setLast_chapter(comic.getLast_chapter());
										DBUtil.createOrUpdate(c);
										f.setComic(c);
									} else {// 漫画信息没有包括在本地库
										DBUtil.createOrUpdate(comic);
										f.setComic(comic);
									}

									DBFavoriteUtil.update(f);// 更新数据库
									// In this callback hasUpdate is only ever set to true. If
									// nothing changed, the icon keeps the value that onResume
									// computed.
									hasUpdate = true;
									break;// 跳出对当前收藏夹的循环
								}
							}
						}
					}

					showUpdateIcon(hasUpdate);
				}

			}

			// Clearing the field marks the update query as finished.
			mUpdateTask = null;
		}

	};

	/**
	 * tab切换
	 */
	private void initTabHost() {
		mTabHost = (FragmentTabHost) findViewById(R.id.tab);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.fl_tabcontent);
		mTabHost.addTab(mTabHost.newTabSpec(SHELF).setIndicator(SHELF), ShelfFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec(RECOMMEND).setIndicator(RECOMMEND), RecommendFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec(DISCOVER).setIndicator(DISCOVER), DiscoverFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec(MORE).setIndicator(MORE), MoreFragment.class, null);
		if (getIntent().getExtras() != null) {
			getIntent().getExtras().getString("tag");
		}
		int tag = getIntent().getExtras() == null ? 0 : getIntent().getExtras().getInt("tag");
		tag = tag == 0 ? R.id.rb_recommend : tag;
		rg_tab.check(tag);
		// The built-in tab widget is hidden, so the only navigation is the RadioGroup, whose ids
		// are mapped to these tags in initRadios.
		mTabHost.getTabWidget().setVisibility(View.GONE);

	};

	/**
	 * 设置tab切换
	 */
	private void initRadios() {
		rg_tab = (RadioGroup) findViewById(R.id.rg_tab);
		rg_tab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each radio id maps to one tab tag. Any other id is ignored.
				switch (checkedId) {
				case R.id.rb_shelf:
					// TO SHELF
					mTabHost.setCurrentTabByTag(SHELF);
					break;
				case R.id.rb_recommend:
					mTabHost.setCurrentTabByTag(RECOMMEND);

					break;
				case R.id.rb_discover:
					mTabHost.setCurrentTabByTag(DISCOVER);
					break;
				case R.id.rb_more:
					mTabHost.setCurrentTabByTag(MORE);
					break;
				default:
					break;
				}
			};
		});

	};

	/**
	 * 判断是否第一次退出，从而判定弹出评论对话框还是退出对话框
	 */
	@Override
	public void onBackPressed() {

		// The key "notFirstExit" in the "ExitFlag" preferences is passed to MarkExitDialog. Once
		// it is true, back shows ExitDialog instead.
		if (sharedPreferences.getBoolean("notFirstExit", false)) {
			ExitDialog.show(HomeActivity.this);
		} else {
			MarkExitDialog.show(HomeActivity.this, sharedPreferences, "notFirstExit", true);
		}
	}

	/**
	 * 外部调用，更新刷新按钮状态
	 */
	public void showUpdateIcon(boolean hasUpdate) {
		// INVISIBLE rather than GONE keeps the icon's space in the layout.
		iv_update.setVisibility(hasUpdate ? View.VISIBLE : View.INVISIBLE);
	};

	/**
	 * 请求码为10且更新类型为-1时结束界面，其余交给父类处理
	 */
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		Log.e(TAG, "requestCode-" + requestCode);
		Log.e(TAG, "resultCode-" + resultCode);
		// The progress dialog is dismissed for every result before the request code is checked.
		// Finishing requires request 10 and an mUpdateType of -1, which is set through
		// onUpdateType.
		RollProgressDialog.dismissNetDialog(this);
		if (requestCode == 10 && mUpdateType == -1) {
			Log.e(TAG, "finish");
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	};
}
