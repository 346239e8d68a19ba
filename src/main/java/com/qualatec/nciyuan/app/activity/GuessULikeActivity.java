/*
 * Shows a grid of suggested comics for the comic that was just read, and a button that adds that
 * comic to the bookshelf or removes it. The comic and chapter come from the launching intent, and
 * the local favorite lookup decides how the shelf button starts out. On resume, an empty list
 * triggers a network check; confirming it starts the suggestion request, whose callback fills
 * guessBooks and the adapter. Shelf changes go straight to the local database for the guest user
 * ID "nciyuan"; for other users they go to the server first, and the callbacks then write the
 * result locally. mFavorite is shared by all these paths: null means "not on the shelf".
 */
package com.qualatec.nciyuan.app.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.qualatec.nciyuan.NciyuanUserInfo;
import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.base.BaseFragmentActivity;
import com.qualatec.nciyuan.app.adapter.GuessULikeAdapter;
import com.qualatec.nciyuan.app.dialog.MarkExitDialog;
import com.qualatec.nciyuan.app.dialog.RollProgressDialog;
import com.qualatec.nciyuan.app.fragment.NetConnectView;
import com.qualatec.nciyuan.db.DBFavoriteUtil;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;
import com.qualatec.nciyuan.net.bean.FavoriteUpdate;
import com.qualatec.nciyuan.net.bean.GuessULikeRequest;
import com.qualatec.nciyuan.net.bean.GuessULikeResult;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask;
import com.qualatec.nciyuan.net.util.NetState;
import com.qualatec.nciyuan.view.ToastShow;
import com.qualatec.nciyuan.vo.Chapter;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.Favorite;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GuessULikeActivity extends BaseFragmentActivity implements NetState.INetCallBack {
	/** 每秒刷新列表的消息 */
	private final static int INVALIDATE = 1001;

	AlertDialog dialog;

	/**
	 * Each INVALIDATE message redraws the grid and then posts itself again 1000 ms later, so the
	 * grid refreshes once a second. onResume starts this chain and onPause stops it.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case INVALIDATE:
				mGuessAdapter.notifyDataSetChanged();
				mHandler.sendEmptyMessageDelayed(INVALIDATE, 1000);
				break;

			}
		}
	};

	private ImageView iv_add_in_shelf;

	private GridView gv_content;
	GuessULikeAdapter mGuessAdapter;
	AdapterView.OnItemClickListener mGuessOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
			// The position indexes guessBooks, the same list handed to the adapter, so the tapped
			// cell's comic_id goes to the detail screen as "bookId". This screen then finishes.
			String bookId = guessBooks.get(position).getComic_id();
			Intent intent = new Intent(GuessULikeActivity.this, ComicDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("bookId", bookId);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		};
	};

	Bundle mBundle;
	NetConnectView mNetConnectView;
	Comic comic;
	Chapter chapter;
	Favorite mFavorite;
	BaseAsyncTask mGuessULikeTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A value of 0 selects the "_h" layout and any other value selects the "_v" layout.
		// initView later makes the same check to pick the matching icons.
		if (WorkInfo.getInt("orientation") == 0) {
			setContentView(R.layout.ncy_activity_guessulike_h);
		} else {
			setContentView(R.layout.ncy_activity_guessulike_v);
		}

		mBundle = getIntent().getExtras();

		// 初始化
		initData();
		// initData must run first because initView reads mFavorite, and setTitle below needs
		// comic.
		initView();

		setTitle(comic.getComic_name());// 设置书名

		// 首次进入时弹出提示
		SharedPreferences sharedPreferences = getSharedPreferences("ExitFlag", Context.MODE_PRIVATE);
		// The prompt appears only while "notFirstRead" is false or missing in the "ExitFlag"
		// preferences. The dialog receives the preferences and the key.
		if (!sharedPreferences.getBoolean("notFirstRead", false)) {
			MarkExitDialog.setEXIT("挥泪滴拒绝");
			MarkExitDialog.show(this, sharedPreferences, "notFirstRead", false);
		}
	};

	private void initData() {
		comic = mBundle.getParcelable("comic");
		mFavorite = DBFavoriteUtil.getFavoriteForComic(comic);
		chapter = mBundle.getParcelable("chapter");

	}

	protected void onResume() {
		super.onResume();
		// The request runs only when nothing has been loaded yet and no request is in flight. This
		// activity is passed as the callback, and onConfirm is the method that starts the request.
		if (guessBooks.size() == 0 && mGuessULikeTask == null) {
			NetState.checkNetStateForHardWarn(this, this);
		}
		// Existing INVALIDATE messages are removed before posting a new one, so repeated resumes
		// cannot start a second once-a-second chain.
		mHandler.removeMessages(INVALIDATE);
		mHandler.sendEmptyMessage(INVALIDATE);
	};

	protected void onPause() {
		super.onPause();
		mHandler.removeMessages(INVALIDATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private void initView() {
		mNetConnectView = new NetConnectView(this);
		mGuessAdapter = new GuessULikeAdapter(this, guessBooks);
		iv_add_in_shelf = (ImageView) findViewById(R.id.iv_add_in_shelf);

		iv_add_in_shelf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onAddInShelf(v);
			}
		});
		gv_content = (GridView) findViewById(R.id.gv_content);
		gv_content.setAdapter(mGuessAdapter);
		gv_content.setOnItemClickListener(mGuessOnItemClickListener);

		// If the comic is already a favorite, the "in favorite" icon for the current orientation
		// is shown and the click listener is removed, so the button does nothing.
		if (mFavorite != null && WorkInfo.getInt("orientation") == 0) {
			iv_add_in_shelf.setImageResource(R.drawable.is_in_favorite_h);
			iv_add_in_shelf.setOnClickListener(null);
		} else if (mFavorite != null) {
			iv_add_in_shelf.setImageResource(R.drawable.is_in_favorite_v);
			iv_add_in_shelf.setOnClickListener(null);
		}
	}

	@Override
	public void onCancel() {

	}

	@Override
	public void onConfirm() {
		GuessULikeRequest mGuessULikeRequestMessage = new GuessULikeRequest();
		mGuessULikeTask = new BaseAsyncTask(mGuessULikeTaskCallBack);
		mGuessULikeTask.execute(mGuessULikeRequestMessage);
		dialog = RollProgressDialog.showNetDialog(this);

	}

	@Override
	public void onNoneNet() {

		showNetDisconnetFragment();
	}

	private void showNetDisconnetFragment() {
		// The current NetConnectView is removed first, then a new one is placed into
		// fg_net_disconnect, so at most one is attached from here.
		hideNetDisconnetFragment();
		mNetConnectView = new NetConnectView(this);
		getSupportFragmentManager().beginTransaction().replace(R.id.fg_net_disconnect, mNetConnectView).commit();

	}

	private void hideNetDisconnetFragment() {
		getSupportFragmentManager().beginTransaction().remove(mNetConnectView).commit();

	}

	List<Comic> guessBooks = new ArrayList<Comic>();
	/** 猜你喜欢请求结果处理 */
	BaseAsyncTask.CallBack mGuessULikeTaskCallBack = new BaseAsyncTask.CallBack() {

		@Override
		public BaseResponseMessage onCreate() {
			return new GuessULikeResult();
		}

		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			// The progress dialog was shown by onConfirm. On a null result no view changes; a code
			// other than "0" shows the disconnect view instead of the list.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result != null) {
				if (!result.getRes_code().equals("0")) {
					showNetDisconnetFragment();
				} else {
					hideNetDisconnetFragment();
					GuessULikeResult r = (GuessULikeResult) result;

					// New books are appended to guessBooks, the list the adapter was built with,
					// and the adapter is then notified.
					guessBooks.addAll(r.getBooks());
					mGuessAdapter.notifyDataSetChanged();
				}

			}

			// Clearing the task lets a later onResume ask again if guessBooks is still empty, for
			// example after a failure or an empty reply.
			mGuessULikeTask = null;
		}

	};

	boolean needUpdate = false;

	/**
	 * Toggles shelf membership, using mFavorite == null to mean "not on the shelf". Adding builds
	 * a Favorite with state 1, no update flag, the chapter as last read, and the image_id of the
	 * last entry in the chapter's image list. Removing sets state -1 and updates the record rather
	 * than deleting it.
	 */
	public void onAddInShelf(View view) {
		if (mFavorite == null) {
			mFavorite = new Favorite();

			mFavorite.setComic(comic);
			mFavorite.setHas_update(false);
			mFavorite.setImage_id(chapter.getImage_list().get(chapter.getImage_list().size() - 1).getImage_id());
			mFavorite.setState(1);
			mFavorite.setLast_read_chapter(chapter);
			if (NciyuanUserInfo.getUser().getUserID().equals("nciyuan")) {
				// 游客本地收藏

				if (DBFavoriteUtil.createOrUpdate(mFavorite)) {
					MobclickAgent.onEvent(this, "favorite", comic.getName());
					ToastShow.showMessage("成功添加到书架");
					if (WorkInfo.getInt("orientation") == 0) {
						iv_add_in_shelf.setImageResource(R.drawable.is_in_favorite_h);
					} else {
						iv_add_in_shelf.setImageResource(R.drawable.is_in_favorite_v);
					}
					iv_add_in_shelf.setOnClickListener(null);
				} else {
					// When the local save fails, mFavorite is reset so the next click tries to add
					// again, and the "put on bookshelf" icon is restored.
					mFavorite = null;
					ToastShow.showMessage("添加到书架失败");
					if (WorkInfo.getInt("orientation") == 0) {
						iv_add_in_shelf.setImageResource(R.drawable.put_bookshelf_big);
					} else {
						iv_add_in_shelf.setImageResource(R.drawable.put_bookshelf_small);
					}
				}

			} else {

				// 提示正在同步
				FavoriteUpdate message = new FavoriteUpdate();
				message.setFavorite(mFavorite);
				// For a signed-in user nothing is written locally here. mFavoriteCreateCallBack
				// saves the record only after the server returns code "0".
				mFavoriteCreateTask = new BaseAsyncTask(mFavoriteCreateCallBack);
				mFavoriteCreateTask.execute(message);
				dialog = RollProgressDialog.showNetDialog(this, false, "正在同步收藏到云端，请稍后...");
			}
			Log.d(TAG, "加入书架");

		} else {
			mFavorite.setState(-1);
			// Removal treats an empty user ID as a guest as well, while adding checks only
			// "nciyuan".
			if (NciyuanUserInfo.getUser().getUserID().equals("nciyuan")
					|| NciyuanUserInfo.getUser().getUserID().equals("")) {
				// 本地库移除收藏
				if (DBFavoriteUtil.update(mFavorite)) {
					ToastShow.showMessage("成功从书架中移出");
					mFavorite = null;
					iv_add_in_shelf.setImageResource(R.drawable.add_in_shelf);
				} else {
					ToastShow.showMessage("移出失败");
					iv_add_in_shelf.setImageResource(R.drawable.remove_out_shelf);
				}

			} else {
				FavoriteUpdate message = new FavoriteUpdate();
				message.setFavorite(mFavorite);
				// mFavoriteCreateTask is reused for the delete request, so any pending add request
				// is cancelled first.
				if (mFavoriteCreateTask != null) {
					mFavoriteCreateTask.cancel(true);
				}
				mFavoriteCreateTask = new BaseAsyncTask(mFavoriteDeleteCallBack);
				mFavoriteCreateTask.execute(message);
				dialog = RollProgressDialog.showNetDialog(this, false, "正在同步删除云端收藏，请稍后...");
			}

		}
	}

	BaseAsyncTask.CallBack mFavoriteCreateCallBack = new BaseAsyncTask.CallBack() {

		@Override
		public BaseResponseMessage onCreate() {
			// The reply needs no body parsing: only getRes_code and getMessage are read in
			// onResult.
			return new BaseResponseMessage() {

				@Override
				public void createFromJSON(JSONObject json) {

				}

			};
		}

		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			dialog.dismiss();
			if (result == null) {
				ToastShow.showMessage("访问服务器出错，收藏失败");
				// Resetting mFavorite on failure leaves the button in "add" mode, so the next
				// click repeats the add request.
				mFavorite = null;
			} else {
				if (!result.getRes_code().equals("0")) {
					ToastShow.showMessage(result.getMessage());
					mFavorite = null;
				} else {
					// 刷新本地收藏信息
					DBFavoriteUtil.createOrUpdate(mFavorite);
					ToastShow.showMessage("加入收藏夹成功");
					if (WorkInfo.getInt("orientation") == 0) {
						iv_add_in_shelf.setImageResource(R.drawable.is_in_favorite_h);
					} else {
						iv_add_in_shelf.setImageResource(R.drawable.is_in_favorite_v);
					}
					iv_add_in_shelf.setOnClickListener(null);
				}
			}

		}

	};
	BaseAsyncTask mFavoriteCreateTask;

	/** 同步删除 */
	BaseAsyncTask.CallBack mFavoriteDeleteCallBack = new BaseAsyncTask.CallBack() {

		@Override
		public BaseResponseMessage onCreate() {
			return new BaseResponseMessage() {

				@Override
				public void createFromJSON(JSONObject json) {

				}

			};
		}

		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			// On failure mFavorite stays set with state -1, so the next click goes through the
			// removal branch again. On success the state -1 record is written locally and
			// mFavorite is cleared.
			dialog.dismiss();
			if (result == null) {
				ToastShow.showMessage("访问服务器出错，收藏失败");
			} else {
				if (!result.getRes_code().equals("0")) {
					ToastShow.showMessage(result.getMessage());
				} else {
					DBFavoriteUtil.update(mFavorite);
					ToastShow.showMessage("从收藏夹中删除成功");
					iv_add_in_shelf.setImageResource(R.drawable.add_in_shelf);
					mFavorite = null;
				}
			}

		}

	};

}
