/*
 * Shows one comic's detail page, loads its data by the "bookId" extra and lets the user start
 * reading, change the chapter order, download chapters, open the author's other comics, and add or
 * remove the comic from the shelf. onCreate reads the id and sends a click report, and the first
 * onResume starts the detail request. Its callback stores mComic, reads the shelf (favorite) and
 * history rows from the local database, and fills the header and chapter list through refreshBook.
 * mComic, mFavorite, mHistory and order are shared by the adapter, the click handlers and the
 * shelf logic, so most handlers assume the detail request has already succeeded. Cover loading is
 * retried through mHandler while only the default bitmap is available.
 */
package com.qualatec.nciyuan.app.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.nciyuan.NciyuanUserInfo;
import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.base.BaseFragmentActivity;
import com.qualatec.nciyuan.app.dialog.RollProgressDialog;
import com.qualatec.nciyuan.app.fragment.NetConnectView;
import com.qualatec.nciyuan.app.util.ActivityStart;
import com.qualatec.nciyuan.clickStatistics.PostClickRequest;
import com.qualatec.nciyuan.clickStatistics.PostClickTaskCallBack;
import com.qualatec.nciyuan.db.DBFavoriteUtil;
import com.qualatec.nciyuan.db.DBUtil;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.log.Logger;
import com.qualatec.nciyuan.net.bean.BaseRequestMessage;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;
import com.qualatec.nciyuan.net.bean.ComicsForAuthor;
import com.qualatec.nciyuan.net.bean.ComicsForAuthorResult;
import com.qualatec.nciyuan.net.bean.FavoriteUpdate;
import com.qualatec.nciyuan.net.bean.GetComicRequest;
import com.qualatec.nciyuan.net.bean.GetComicResult;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask;
import com.qualatec.nciyuan.net.iml.IResponseCallBack;
import com.qualatec.nciyuan.util.BitmapLoaderUtil;
import com.qualatec.nciyuan.view.ComicTitleView;
import com.qualatec.nciyuan.view.ToastShow;
import com.qualatec.nciyuan.vo.Chapter;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.Favorite;
import com.qualatec.nciyuan.vo.History;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONObject;

public class ComicDetailActivity extends BaseFragmentActivity implements
		IResponseCallBack<Comic> {

	public static final String TAG = ComicDetailActivity.class.getSimpleName();

	private String bookId;

	private Bundle bundle;

	/**
	 * Chapter sort state, changed only by onOrderChanged: 0 lists chapters in stored order, and
	 * any nonzero value (the initial 1, or -1) lists them reversed.
	 */
	int order = 1;

	private ListView lv_list;
	private ImageView iv_add_in_shelf;
	private ImageView iv_cover;
	private ImageView iv_expand;
	private ImageView iv_continue_play;

	private TextView tv_author;
	private TextView tv_comic_num;
	private TextView tv_description;
	private TextView tv_hot;
	private TextView tv_last_update;
	private ComicTitleView tv_name;

	/**
	 * Whether the description is shown on several lines; onExpand flips it.
	 */
	boolean expand = false;
	private boolean isInShelf = false;

	private Comic mComic;
	private Favorite mFavorite = null;
	private History mHistory = null;

	private NetConnectView mNetConnectView;

	/**
	 * Counts cover retries since the last reset to 0; the handler stops retrying once it reaches
	 * 3.
	 */
	private int request_cover_count = 0;

	private static final int COVER_INVALIDATE = 1001;
	
	/**
	 * 用于内部的消息传递
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case COVER_INVALIDATE:
				request_cover_count++;
				Bitmap bm = BitmapLoaderUtil.getBitmap(mComic.getComic_id(),
						WorkInfo.getURL(mComic.getCover_url_l()));
				if (bm == WorkInfo.getDefaultCoverBitmap()) {
					if (request_cover_count < 3) {
						mHandler.sendEmptyMessageDelayed(COVER_INVALIDATE, 100);
					} else {
						mHandler.removeMessages(COVER_INVALIDATE);
					}
				} else {
					mHandler.removeMessages(COVER_INVALIDATE);
				}
				iv_cover.setImageBitmap(bm);
				break;

			default:
				break;
			}
		}
	};

	BaseAsyncTask mBookDetailTask;
	/**
	 * Handles the comic detail response; a res_code of "0" means success and replaces mComic.
	 */
	BaseAsyncTask.CallBack mBookDetailTaskCallBack = new BaseAsyncTask.CallBack() {

		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result != null && result.getRes_code().equals("0")) {
				GetComicResult comicResult = (GetComicResult) result;
				mComic = comicResult.getInfo();
				MobclickAgent.onEvent(ComicDetailActivity.this, "comic_click",mComic.getName());
			}
			// A null result with no comic loaded, or any non-"0" code, closes the screen. A
			// success, or a null result while a comic is already held, falls through to refresh
			// the page.
			if (mComic == null && result == null) {
				ToastShow.showMessage("漫画信息获取失败");
				ComicDetailActivity.this.finish();
			} else if (result != null && !result.getRes_code().equals("0")) {
				ToastShow.showMessage(result.getMessage());
				ComicDetailActivity.this.finish();
			} else {
				Logger.d(mComic.toString());
				mFavorite = DBFavoriteUtil.getFavoriteForComic(mComic);
				mHistory = DBFavoriteUtil.getHistoryForComic(mComic);

				// A favorite whose state is -1 was removed from the shelf but kept for sync, so it
				// counts as not on the shelf and mFavorite is cleared. A live favorite has its
				// update flag cleared and saved now that the comic has been opened.
				if (mFavorite != null
						&& mFavorite.getState() != -1) {
					mFavorite.setHas_update(false);
					DBFavoriteUtil.update(mFavorite);
					iv_add_in_shelf.setImageResource(R.drawable.remove_out_shelf);
				} else {
					iv_add_in_shelf.setImageResource(R.drawable.add_in_shelf);
					mFavorite = null;
				}

				// The read button shows "begin" only when there is neither a shelf entry nor
				// reading history.
				if (mFavorite == null && mHistory == null) {
					iv_continue_play.setImageResource(R.drawable.ncy_read_begin);
				} else {
					iv_continue_play.setImageResource(R.drawable.ncy_read_continue);
				}

				// Saves the comic to the database on a separate thread so the write does not run
				// on the UI thread.
				new Thread() {
					@Override
					public void run() {
						DBUtil.createOrUpdate(mComic);
					}
				}.start();
				refreshBook();
			}

		}

		@Override
		public BaseResponseMessage onCreate() {
			return new GetComicResult();
		}
	};

	/**
	 * Lists chapters from mComic; it is only attached after a comic has loaded, because getCount
	 * and getView dereference mComic.
	 */
	BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(ComicDetailActivity.this, R.layout.ncy_book_detail_list_item, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tv_name);
			Chapter chapter;
			// Reversed order maps the view position from the end: with 10 chapters, position 0
			// shows chapter 9 and position 9 shows chapter 0.
			if (Math.abs(order) == 0) {
				chapter = mComic.getChapters().get(position);
			} else {
				chapter = mComic.getChapters().get(mComic.getChapters().size() - 1 - position);
			}
			tv.setText(chapter.getChapter_name());
			// The chapter last read, taken from the shelf entry first and otherwise from history,
			// gets the highlighted background. Every other row resets to the normal one because
			// views are recycled.
			if (mFavorite != null
					&& mFavorite.getLast_read_chapter().getChapter_id()
							.equals(chapter.getChapter_id())) {
				convertView.setBackgroundResource(R.drawable.ncy_comic_detail_list_selector2);
			} else if (mHistory != null
					&& mHistory.getLast_read_chapter().getChapter_id()
							.equals(chapter.getChapter_id())) {
				convertView.setBackgroundResource(R.drawable.ncy_comic_detail_list_selector2);
			} else {
				convertView.setBackgroundResource(R.drawable.ncy_comic_detail_list_selector1);
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return mComic.getChapters().size();
		}
	};

	AlertDialog dialog;
	BaseAsyncTask postClickTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ncy_book_detail);
		setTitle("");
		bundle = getIntent().getExtras();
		initView();
		// initDate must run before postClick because it sets bookId from the extras.
		initDate();
		postClick(bookId);
	}

	@Override
	protected void onResume() {
		super.onResume();

		iv_cover.setImageBitmap(null);
		// The first resume has no comic yet and starts the network load; later resumes only redraw
		// from local state.
		if (mComic == null) {
			onRefresh();
		} else {
			Bitmap bm = BitmapLoaderUtil.getBitmap(mComic.getComic_id(),
					WorkInfo.getURL(mComic.getCover_url_l()));
			if (bm == WorkInfo.getDefaultCoverBitmap()) {
				// Restarts the cover retry budget of three attempts.
				request_cover_count = 0;
				mHandler.sendEmptyMessageDelayed(COVER_INVALIDATE, 100);				
			} else {
				mHandler.removeMessages(COVER_INVALIDATE);				
			}
			iv_cover.setImageBitmap(bm);
			
			// Reads the shelf and history rows again on every resume, so reading progress or shelf
			// changes saved elsewhere, such as by the reader launched here, are reflected. The
			// same rules apply as in the detail callback.
			mFavorite = DBFavoriteUtil.getFavoriteForComic(mComic);
			mHistory = DBFavoriteUtil.getHistoryForComic(mComic);
			if (mFavorite != null
					&& mFavorite.getState() != -1) {
				mFavorite.setHas_update(false);
				DBFavoriteUtil.update(mFavorite);
				iv_add_in_shelf.setImageResource(R.drawable.remove_out_shelf);
			} else {
				iv_add_in_shelf.setImageResource(R.drawable.add_in_shelf);
				mFavorite = null;
			}

			if (mFavorite == null && mHistory == null) {
				iv_continue_play.setImageResource(R.drawable.ncy_read_begin);
			} else {
				iv_continue_play.setImageResource(R.drawable.ncy_read_continue);
			}
			
			// Redraws the rows so the last-read highlight follows the reloaded rows.
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sends a click report for the comic in the background through PostClickTaskCallBack; the task
	 * is replaced on each call.
	 */
	private void postClick(String bookId) {
		PostClickRequest message = new PostClickRequest(bookId);
		postClickTask = new BaseAsyncTask(new PostClickTaskCallBack());
		postClickTask.execute(new BaseRequestMessage[] { message });
	}

	/**
	 * Without extras an empty bundle is created so onSaveInstanceState still has one to write
	 * into. An empty or missing id finishes the activity.
	 */
	private void initDate() {
		if (bundle != null) {
			bookId = bundle.getString("bookId");
			if (null == bookId || bookId.equals("")) {
				ComicDetailActivity.this.finish();
			}
		} else {
			bundle = new Bundle();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the current sort order inside the extras bundle under "save".
		if (bundle != null) {
			bundle.putInt("order", order);
			outState.putBundle("save", bundle);
		}
	}

	private void initView() {
		mNetConnectView = new NetConnectView();

		View view = View.inflate(this, R.layout.ncy_book_detail_head, null);
		lv_list = (ListView) findViewById(R.id.lv_list);
		// The header is added here, before refreshBook sets the adapter; older Android versions
		// only accept header views added before setAdapter.
		lv_list.addHeaderView(view);
		lv_list.setOnItemClickListener(mOnItemClickListener);

		tv_author = (TextView) view.findViewById(R.id.tv_author);
		tv_comic_num = (TextView) view.findViewById(R.id.tv_comic_num);
		tv_description = (TextView) view.findViewById(R.id.tv_description);
		tv_hot = (TextView) view.findViewById(R.id.tv_hot);
		tv_last_update = (TextView) view.findViewById(R.id.tv_update);
		tv_name = (ComicTitleView) view.findViewById(R.id.tv_name);

		iv_cover = (ImageView) view.findViewById(R.id.iv_cover);
		iv_expand = (ImageView) view.findViewById(R.id.iv_expand);
		iv_add_in_shelf = (ImageView) view.findViewById(R.id.iv_add_in_shelf);
		initContinuePlay(view);

		tv_comic_num.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A non-null task means an author request is already running, so repeated taps are
				// ignored until its callback sets the field back to null.
				if (mAuthorOtherComicTask == null) {
					dialog = RollProgressDialog
							.showNetDialog(ComicDetailActivity.this);
					// Cancelling the progress dialog cancels the author request.
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							mAuthorOtherComicTask.cancel(true);
						}
					});
					mAuthorOtherComicTask = new BaseAsyncTask(
							mAuthorOtherComicCallBack);
					ComicsForAuthor message = new ComicsForAuthor();
					message.setAuthor_id(mComic.getAuthor().getAuthor_id());
					// Asks for the first page of up to 100 comics by this author.
					message.setCount(100);
					message.setPage(1);
					mAuthorOtherComicTask.execute(new BaseRequestMessage[] { message });
				}
			}
		});
	}

	private void initContinuePlay(View view) {
		iv_continue_play = (ImageView) view.findViewById(R.id.iv_continue_play);
		// Picks where reading starts and passes the comic, chapter index and page to the reader.
		iv_continue_play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("comic", mComic);
				Chapter startChapter;
				// From a shelf entry, the page is the index of the image whose id matches the
				// saved image id, and stays 0 when none matches, for example when the id is "-1".
				// History stores the page index directly. With neither, reading starts at the
				// first chapter and no page extra is set.
				if (mFavorite != null) {
					startChapter = mFavorite.getLast_read_chapter();
					int page = 0;
					for (int i = 0; i < startChapter.getImage_list().size(); i++) {
						if (startChapter.getImage_list().get(i).getImage_id()
								.equals(mFavorite.getImage_id())) {
							page = i;
							break;
						}
					}
					bundle.putInt("page", page);
				} else if (mHistory != null) {
					startChapter = mHistory.getLast_read_chapter();
					bundle.putInt("page", mHistory.getImage_index());
				} else {
					startChapter = mComic.getChapters().get(0);
				}

				// Turns the start chapter into its index in mComic by comparing chapter ids; if no
				// id matches, no "chapter_index" extra is added.
				for (int i = 0; i < mComic.getChapters().size(); i++) {
					Chapter ch = mComic.getChapters().get(i);
					if (ch.getChapter_id().equals(startChapter.getChapter_id())) {
						bundle.putInt("chapter_index", i);
					}
				}

				intent.putExtras(bundle);

				ActivityStart.startReadActivity(ComicDetailActivity.this,
						intent);
				postClick(bookId);
			}
		});

	}

	/**
	 * Used for the detail-loading dialog: without comic data the page has nothing to show, so
	 * cancelling the load also closes the activity.
	 */
	DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			stopSreachTask();
			ComicDetailActivity.this.finish();
		}
	};

	@Override
	public void onBack(View view) {
		onBackPressed();
	}

	public void onDownload(View view) {
		Intent intent = new Intent(this, DownloadDirectoryActivity.class);
		// Passes the chapter list and the comic as parcelables to the download screen.
		intent.putParcelableArrayListExtra("chapters", (ArrayList) mComic.getChapters());
		Bundle bundle = new Bundle();
		bundle.putParcelable("comic", mComic);
		intent.putExtras(bundle);
		startActivity(intent);
		Log.d(TAG, "去下载页面");
	}

	public void onAddInShelf(View view) {
		if (mFavorite == null) {
			mFavorite = new Favorite();
			mFavorite.setComic(mComic);
			// A new shelf entry copies the chapter and the image at the history's index. If that
			// lookup throws, for example on an out-of-range index, the entry is still saved with
			// whatever was already set.
			if (mHistory != null) {
				try {
					mFavorite.setLast_read_chapter(mHistory.getLast_read_chapter());
					mFavorite.setImage_id(mHistory
							.getLast_read_chapter()
							.getImage_list()
							.get(mHistory.getImage_index()).getImage_id());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// With no history, the entry points at the first chapter, with image id "-1"
				// meaning no page.
				mFavorite.setLast_read_chapter(mComic.getChapters().get(0));
				mFavorite.setImage_id("-1");
			}
			// State 1 marks the entry as on the shelf; -1 marks a removal.
			mFavorite.setState(1);
			if (DBFavoriteUtil.createOrUpdate(mFavorite)) {
				MobclickAgent.onEvent(this, "favorite",mComic.getName());
				ToastShow.showMessage("成功添加到书架");
				iv_add_in_shelf.setImageResource(R.drawable.remove_out_shelf);
			} else {
				mFavorite = null;
				ToastShow.showMessage("添加书架失败");
				iv_add_in_shelf.setImageResource(R.drawable.add_in_shelf);
			}
			// 如果是未登录用户或保存失败，则不进行收藏同步的操作
			if (mFavorite != null && !NciyuanUserInfo.getUser().getUserID().equals("nciyuan")) {
				// Syncing to the server also requires the "allow_synchro" setting; the response is
				// ignored.
				boolean synchro = WorkInfo.getBoolean("allow_synchro");
				if (synchro) {
				FavoriteUpdate message = new FavoriteUpdate();
				message.setFavorite(mFavorite);
				new BaseAsyncTask(mFavoriteCreateCallBack).execute(new BaseRequestMessage[] { message });
				}
			}

			Log.d(TAG, "加入书架");
		} else {
			// Removing marks the entry with state -1. For the "nciyuan" user the row is deleted
			// outright, while for other users it is kept with a new time so the removal can be
			// synced.
			mFavorite.setState(-1);
			if (NciyuanUserInfo.getUser().getUserID().equals("nciyuan")) {
				if (DBFavoriteUtil.delete(mFavorite)) {
					ToastShow.showMessage("成功从书架中移出");
					mFavorite = null;
					iv_add_in_shelf.setImageResource(R.drawable.add_in_shelf);
				} else {
					ToastShow.showMessage("移出失败");
					iv_add_in_shelf.setImageResource(R.drawable.remove_out_shelf);
				}
			} else {
				mFavorite.update_time();
				if (DBFavoriteUtil.update(mFavorite)) {
					ToastShow.showMessage("成功从书架中移出");
					iv_add_in_shelf.setImageResource(R.drawable.add_in_shelf);
					boolean synchro = WorkInfo.getBoolean("allow_synchro");
					// mFavorite is cleared in both branches once the update succeeds; on a failed
					// update it stays set, so the button still offers removal.
					if (!synchro) {
						mFavorite = null;
					} else {
						FavoriteUpdate message = new FavoriteUpdate();
						message.setFavorite(mFavorite);
						mFavoriteCreateTask = new BaseAsyncTask(
								mFavoriteDeleteCallBack);
						mFavoriteCreateTask.execute(new BaseRequestMessage[] { message });
						mFavorite = null;
					}
				} else {
					ToastShow.showMessage("移出失败");
					iv_add_in_shelf.setImageResource(R.drawable.remove_out_shelf);
				}
			}
		}
	}

	public void onContinuePlay(View view) {
		Log.d(TAG, "继续阅读");
	}

	public void onOrderChanged(View view) {
		Log.d(TAG, "更改排序");
		// Alternates between 0 and -1: 1 becomes 0, 0 becomes -1, and -1 becomes 0 again.
		order = Math.abs(order) - 1;
		mAdapter.notifyDataSetChanged();
	}

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Subtracts the header row so that 0 is the first chapter row; taps on the header give
			// a negative value and are ignored.
			position = position - lv_list.getHeaderViewsCount();
			if (position >= 0) {
				if (Math.abs(order) != 0) {
					// Mirrors the adapter's reversal so the index matches the chapter shown: with
					// 10 chapters, the first visible row (0) opens chapter 9.
					position = mAdapter.getCount() - position - 1;
				}
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("chapter_index", position);
				bundle.putSerializable("comic", mComic);
				// Opening a chapter from the list always starts at its first page.
				bundle.putInt("page", 0);
				intent.putExtras(bundle);
				ActivityStart.startReadActivity(ComicDetailActivity.this,
						intent);
				postClick(bookId);
			}
		}
	};

	public void onExpand(View view) {
		Log.d(TAG, "更改描述信息的展开");
		if (!expand) {
			tv_description.setSingleLine(false);
			iv_expand.setImageResource(R.drawable.unfold);
		} else {
			tv_description.setSingleLine(true);
			iv_expand.setImageResource(R.drawable.fold);
		}
		expand = !expand;
	}

	/**
	 * Holds the last removal-sync task; the add path starts its task without keeping it.
	 */
	BaseAsyncTask mFavoriteCreateTask;
	BaseAsyncTask.CallBack mFavoriteCreateCallBack = new BaseAsyncTask.CallBack() {

		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
		}

		@Override
		public BaseResponseMessage onCreate() {
			// The sync responses need no content, so the body parser does nothing.
			return new BaseResponseMessage() {
				@Override
				public void createFromJSON(JSONObject json) {
				}
			};
		}
	};

	BaseAsyncTask.CallBack mFavoriteDeleteCallBack = new BaseAsyncTask.CallBack() {

		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
		}

		@Override
		public BaseResponseMessage onCreate() {
			return new BaseResponseMessage() {
				@Override
				public void createFromJSON(JSONObject json) {
				}
			};
		}
	};

	/**
	 * Shows a cancellable loading dialog and replaces any running detail request with a new one
	 * for bookId.
	 */
	private void onRefresh() {
		dialog = RollProgressDialog.showNetDialog(this);
		dialog.setOnCancelListener(mCancelListener);
		GetComicRequest message = new GetComicRequest();
		message.setBookId(bookId);
		stopSreachTask();
		mBookDetailTask = new BaseAsyncTask(
				mBookDetailTaskCallBack);
		mBookDetailTask.execute(new BaseRequestMessage[] { message });
	}

	private void refreshBook() {
		if (mComic != null) {
			Bitmap bm = BitmapLoaderUtil.getBitmap(mComic.getComic_id(),
					WorkInfo.getURL(mComic.getCover_url_l()));
			Log.e(TAG, mComic.getCover_url_l());
			// A default cover starts the retry loop, first after 300 ms.
			if (bm==WorkInfo.getDefaultCoverBitmap()) {
				request_cover_count = 0;
				mHandler.sendEmptyMessageDelayed(COVER_INVALIDATE, 300);								
			}
			int width = bm.getWidth();
			int height = bm.getHeight();
			iv_cover.setImageBitmap(bm);
			// dip2px rounds to the nearest pixel; at density 1.5, 200 dp gives 300.5 and then 300
			// px.
			int bitmapWidth = dip2px(getApplicationContext(), 200);
			int bitmapHeight = dip2px(getApplicationContext(), 280);
			tv_author.setText("作者：" + mComic.getAuthor().getAuthor_name());
			// Shows the author's total comic count; this label also opens the author's comic list.
			tv_comic_num.setText("共 " + mComic.getAuthor().getComic_num() + " 本");
			tv_description.setText(mComic.getDescription());
			tv_hot.setText("人气：" + mComic.getHot());
			tv_last_update.setText("最近更新：" + mComic.getLast_update_chapter());
			// Appends one bracketed tag for each true flag; with only accredit and sign set, the
			// text is the name followed by " [accredit] [sign] ".
			tv_name.setSpannableText(mComic.getComic_name()
					+ " "
					+ (mComic.isAccredit() ? "[accredit] " : "")
					+ (mComic.isHatch() ? "[hatch] " : "")
					+ (mComic.isSingle() ? "[single] " : "")
					+ (mComic.isSign() ? "[sign] " : "")
					+ (mComic.isMatch() ? "[match] " : "")
					+ (mComic.isNorm() ? "[norm] " : ""));

			// Setting the adapter here is what makes the chapter rows appear, since they depend on
			// mComic.
			lv_list.setAdapter(mAdapter);
		}
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * The inverse of dip2px: at density 2, 301 px gives 150.5 + 0.5 and then 151 dp.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Cancels and forgets only the detail request; the author, click and favorite tasks are not
	 * touched.
	 */
	protected void stopSreachTask() {
		if (mBookDetailTask != null) {
			mBookDetailTask.cancel(true);
			mBookDetailTask = null;
		}
	}
	
	boolean needUpdate = false;

	@Override
	public void onResponse(Comic comic, String messageId) {
		if (comic != null) {
			dialog.dismiss();
			mComic = comic;
			Bitmap bm = BitmapLoaderUtil.getBitmap(mComic.getComic_id(),
					WorkInfo.getURL(mComic.getCover_url_l()));
			Log.e(TAG, mComic.getCover_url_l());
			if (bm==WorkInfo.getDefaultCoverBitmap()) {
				request_cover_count = 0;
				mHandler.sendEmptyMessageDelayed(COVER_INVALIDATE, 300);								
			}
			iv_cover.setImageBitmap(bm);
			tv_author.setText("作者：" + mComic.getAuthor().getAuthor_name());
			tv_description.setText(mComic.getDescription());
			tv_hot.setText("人气：" + mComic.getHot());
			tv_last_update.setText("最近更新：" + mComic.getLast_update_chapter());
			tv_name.setSpannableText(mComic.getComic_name()
					+ " "
					+ (mComic.isAccredit() ? "[accredit] " : "")
					+ (mComic.isHatch() ? "[hatch] " : "")
					+ (mComic.isSingle() ? "[single] " : "")
					+ (mComic.isSign() ? "[sign] " : "")
					+ (mComic.isMatch() ? "[match] " : "")
					+ (mComic.isNorm() ? "[norm] " : ""));

			lv_list.setAdapter(mAdapter);

		}
	}

	BaseAsyncTask mAuthorOtherComicTask;
	BaseAsyncTask.CallBack mAuthorOtherComicCallBack = new BaseAsyncTask.CallBack() {

		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			// Closes the loading dialog opened when the author label was tapped.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// On success, opens the author's comic list with the author and the returned comics;
			// other results only end the request.
			if (result != null && result.getRes_code().equals("0")) {
				ComicsForAuthorResult r = (ComicsForAuthorResult) result;
				Intent intent = new Intent(ComicDetailActivity.this,
						AuthorComicsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("author", mComic.getAuthor());
				bundle.putParcelableArrayList("comics", r.getComics());
				intent.putExtras(bundle);
				startActivity(intent);
			}
			// Clearing the task lets the next tap on the count label start a new request.
			mAuthorOtherComicTask = null;
		}

		@Override
		public BaseResponseMessage onCreate() {
			return new ComicsForAuthorResult();
		}
	};

}
