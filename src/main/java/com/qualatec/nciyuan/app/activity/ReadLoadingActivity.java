/*
 * Runs a loading screen that fetches a comic, then one of its chapters, then starts loading one
 * page image, and then hands off to a reader activity. The int state steps from GET_IDE through
 * GET_COMIC and GET_CHAPTER to GET_COMICIMAGE. Each finished step sets the next state and calls
 * doSearch, which starts the step for that state. In offline mode the two network requests become
 * one-second background waits. A Handler ticks every 10 ms to move the progress bar by state and,
 * once state is GET_COMICIMAGE, opens the reader.
 */
package com.qualatec.nciyuan.app.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.base.BaseActivity;
import com.qualatec.nciyuan.db.DBUtil;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.net.bean.BaseRequestMessage;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;
import com.qualatec.nciyuan.net.bean.GetChapterComic;
import com.qualatec.nciyuan.net.bean.GetChapterComicResult;
import com.qualatec.nciyuan.net.bean.GetComicRequest;
import com.qualatec.nciyuan.net.bean.GetComicResult;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask;
import com.qualatec.nciyuan.util.BitmapLoaderUtil;
import com.qualatec.nciyuan.util.BitmapLoaderUtil_Read;
import com.qualatec.nciyuan.view.ToastShow;
import com.qualatec.nciyuan.vo.Chapter;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.ComicImage;

public class ReadLoadingActivity extends BaseActivity{
	public static final String TAG = ReadLoadingActivity.class.getSimpleName();
	/** 章节索引 */
	private int chapter_index;
	/** 当前位置 */
	private int page;
	private Chapter mChapter;
	private Comic mComic;
	ProgressBar pg_load;
	ImageView iv_refresh;
	TextView tv_message;
	ImageView iv_gif;
	boolean isOffRead;
	Bundle mBundle;
	int progress = 0;
	final int REFRESH = 1212;
	/**
	 * Each REFRESH tick queues the next one before calling refreshProgress. The removeMessages in
	 * gotoRead therefore cancels that pending tick and ends the loop.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REFRESH:
				sendEmptyMessageDelayed(REFRESH, 10);
				refreshProgress();
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ncy_read_loading);
		mBundle = getIntent().getExtras();
		if (savedInstanceState != null) {
			mBundle = savedInstanceState;
		}
		// initData must run first, because initView starts the ticks and doSearch picks its step,
		// and both read state.
		initData();
		initView();
		doSearch();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The current step is saved, with the comic, chapter, page and image it works on, so a
		// recreated activity resumes from it instead of starting over.
		mBundle.putInt("state", state);
		mBundle.putParcelable("comic", mComic);
		mBundle.putParcelable("chapter", mChapter);
		mBundle.putInt("page", page);
		mBundle.putSerializable("image", mComicImage);
		outState.putAll(mBundle);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the tick loop and cancels pending work so no callback advances state after the
		// screen is gone. mAsyncTask is never null because it starts as an instance with a null
		// callback.
		mHandler.removeMessages(REFRESH);
		mAsyncTask.cancel(true);
		if (mWaitTask != null) {
			mWaitTask.cancel(true);
		}
	}
	
	ImageView iv_back;
	private void initView() {
		initBack();
		initRefresh();
		pg_load = (ProgressBar) findViewById(R.id.pg_load);
		// The 500 units are split by refreshProgress into bands: 0–200 for the comic, 200–400 for
		// the chapter and 400–500 for the image.
		pg_load.setMax(500);
		tv_message = (TextView) findViewById(R.id.tv_message);
		// The time given is an absolute uptime of 10 ms, which has already passed, so the first
		// tick runs as soon as the looper reaches it.
		mHandler.sendEmptyMessageAtTime(REFRESH, 10);
	}
	
	private void initData() {
		if (mBundle == null) {
			finish();
		}
		mComic = mBundle.getParcelable("comic");
		mChapter = mBundle.getParcelable("chapter");
		// Without saved state, these defaults start at the first chapter, page 0 and GET_IDE, so
		// the flow begins by fetching the comic.
		chapter_index = mBundle.getInt("chapter_index",0);
		page = mBundle.getInt("page", 0);
		state = mBundle.getInt("state",-1);
		mComicImage = (ComicImage) mBundle.getSerializable("image");
		isOffRead = mBundle.getBoolean("isOffLine");
		
	}
	private void initRefresh() {
		iv_refresh = (ImageView) findViewById(R.id.iv_refresh);
		iv_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shown after a failed step, the refresh button retries the current state's step
				// rather than restarting from the comic.
				doSearch();
			}
		});
	}
	
	public void setTitle(String title) {
		tv_message.setText(title);
	}
	
	private void initBack() {
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReadLoadingActivity.this.onBackPressed();
			}
		});
	}
	
	private void doSearch() {
		// GET_COMICIMAGE starts nothing here, because the reader is opened by the next handler
		// tick in refreshProgress.
		switch (state) {
		case GET_IDE:
			doComicSearch(mComic);
			break;
		case GET_COMIC:
			doChapterSearch(mChapter);
			break;
		case GET_CHAPTER:
			doComicImageDown(mComicImage);
			break;
		case GET_COMICIMAGE:
			break;
		default:
			break;
		}
	}
	
	/** 初始状态，需获取漫画 */
	private static final int GET_IDE = -1;
	/** 漫画已获取，需获取章节 */
	private static final int GET_COMIC = 0;
	/** 章节已获取，需下载图片 */
	private static final int GET_CHAPTER = 1;
	/** 图片已下载，进入阅读 */
	private static final int GET_COMICIMAGE = 2;
	private int state = GET_IDE;
	
	BaseAsyncTask.CallBack mChapterDetailCallBack = new BaseAsyncTask.CallBack() {

		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			// A null result means the request produced no response. Any res_code other than "0" is
			// treated as a server-side failure, and its message is shown.
			if (result == null) {
				ToastShow.showMessage("网络好像不太给力，刷新试试");
				iv_refresh.setVisibility(View.VISIBLE);
			}else if (!result.getRes_code().equals("0")) {
				ToastShow.showMessage(result.getMessage());
				iv_refresh.setVisibility(View.VISIBLE);
			}else {
				GetChapterComicResult r = (GetChapterComicResult) result;
				//章节对象
				mChapter = r.getChapter();
				// The fetched chapter is written to the local database before the page is chosen.
				DBUtil.createOrUpdate(mChapter);
				
				if (mChapter.getImage_list().size() == 0) {
					gotoRead();
				}else {
					// A page past the end is clamped. For example, page 12 with 10 images becomes
					// 9.
					if (page >= mChapter.getImage_list().size()) {
						page = mChapter.getImage_list().size()-1;
					}
					mComicImage = mChapter.getImage_list().get(page);
					state = GET_CHAPTER;
					doSearch();
				}
				
			}
		}
		
		@Override
		public BaseResponseMessage onCreate() {
			return new GetChapterComicResult();
		}
	};	
	BaseAsyncTask.CallBack mComicDetailCallBack = new BaseAsyncTask.CallBack() {
		
		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			if (result == null) {
				ToastShow.showMessage("网络好像不太给力，刷新试试");
				iv_refresh.setVisibility(View.VISIBLE);
			}else if (!result.getRes_code().equals("0")) {
				ToastShow.showMessage(result.getMessage());
				iv_refresh.setVisibility(View.VISIBLE);
			}else {
				GetComicResult r = (GetComicResult) result;
				mComic = r.getInfo();
				// A comic with no chapters stops here with the refresh button visible, and the
				// state is not advanced.
				if (r.getInfo().getChapters().size() == 0) {//表示此漫画还没有章节
					ToastShow.showMessage("该漫画还没有开始写呢...");
					iv_refresh.setVisibility(View.VISIBLE);
				}else {
					// chapter_index from the extras picks which of the server's chapters to load.
					mChapter = r.getInfo().getChapters().get(chapter_index);
					state = GET_COMIC;
					doSearch();
				}
				
			}
		}
		
		@Override
		public BaseResponseMessage onCreate() {
			return new GetComicResult();
		}
	};

	private BaseAsyncTask mAsyncTask = new BaseAsyncTask(null);
	/** 离线等待和图片等待的任务，离开时一并取消 */
	private AsyncTask<Void, Void, Void> mWaitTask;
	private void doComicSearch(Comic comic) {
		// Offline, no request is sent. The comic from the bundle is kept, and after a one-second
		// wait the flow moves on as if the fetch had succeeded.
		if (isOffRead) {
			mWaitTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					state = GET_COMIC;
					doSearch();
				}
			}.execute();
		}else {
			GetComicRequest message = new GetComicRequest();
			message.setBookId(comic.getId());
			mAsyncTask = new BaseAsyncTask(mComicDetailCallBack);
			mAsyncTask.execute(message);
		}
	}
	
	private void doChapterSearch(Chapter chapter) {
		// Offline, the chapter already in the bundle supplies the image list.
		if (isOffRead) {
			// As online: a chapter with no images opens the reader directly, and a saved page
			// past the end becomes the last image.
			if (mChapter.getImage_list().size() == 0) {
				gotoRead();
				return;
			}
			if (page >= mChapter.getImage_list().size()) {
				page = mChapter.getImage_list().size()-1;
			}
			mComicImage = mChapter.getImage_list().get(page);
			mWaitTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					state = GET_CHAPTER;
					doSearch();
				}
			}.execute();
		}else {
			GetChapterComic message = new GetChapterComic();
			message.setChapter_id(chapter.getChapter_id());
			mAsyncTask = new BaseAsyncTask(mChapterDetailCallBack);
			mAsyncTask.execute(message);
		}
	}
	
	private void doComicImageDown(ComicImage image) {
		String url = image.getImage_url();
		String realImageUrl = image.getReal_image_url();
		String finalUrl = "";
		// A blank or missing real URL means the image URL is resolved through WorkInfo.getURL and
		// loaded by BitmapLoaderUtil. Otherwise the real URL goes to BitmapLoaderUtil_Read.
		if (realImageUrl == null || realImageUrl.trim().equals("")) {
			finalUrl = WorkInfo.getURL(url);
			BitmapLoaderUtil.getBitmap(mComic.getComic_id(),mChapter.getChapter_id(),finalUrl);
		}else {
			finalUrl = realImageUrl;
			// capture_url is a static field, so it must be set before getBitmap is called for this
			// image.
			BitmapLoaderUtil_Read.capture_url = image.getCapture_url();
			BitmapLoaderUtil_Read.getBitmap(mComic.getComic_id(),mChapter.getChapter_id(),finalUrl);
		}
		// After a fixed 200 ms the state moves to GET_COMICIMAGE whether or not the bitmap has
		// finished. The load call above is not waited on.
		mWaitTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				state = GET_COMICIMAGE;
				doSearch();
			}
		}.execute();
	}

	private void refreshProgress() {
		// Each tick adds one unit, but the value is held inside its state's band. While fetching
		// the comic it stalls at 200, and while fetching the chapter at 399 or 400, until the
		// state changes. At 10 ms per tick, a band takes about two seconds to fill.
		switch (state) {
		case GET_IDE:
			if (progress > 200) {
				progress = 200;
			}
			pg_load.setProgress(progress++);
			break;
		case GET_COMIC:
			if (progress < 200) {
				progress = 200;
			}
			if (progress > 400) {
				progress = 399;
			}
			pg_load.setProgress(progress++);
			break;
		case GET_CHAPTER:
			if (progress < 400) {
				progress = 400;
			}
			pg_load.setProgress(progress++);
			break;
		case GET_COMICIMAGE:	
			gotoRead();
			break;
		default:
			break;
		}
	}
	
	
	private ComicImage mComicImage;
	
	private void gotoRead() {
		// Removing the tick first keeps the reader from being started twice by a later tick.
		mHandler.removeMessages(REFRESH);
		Intent intent;
		// Orientation 0 selects the horizontal reader, and any other value selects the vertical
		// one.
		if (WorkInfo.getInt("orientation") == 0) {
			intent = new Intent(this, HorizontalReadActivity.class);
		}else {
			intent = new Intent(this, VerticalReadActivity.class);
		}
		// The current chapter, comic and clamped page replace the ones received, so the reader
		// opens at that page.
		mBundle.putParcelable("chapter", mChapter);
		mBundle.putParcelable("comic", mComic);
		mBundle.putInt("page", page);
		intent.putExtras(mBundle);
		startActivity(intent);
		// Finishing removes the loading screen from the back stack.
		finish();
	}
	
}
