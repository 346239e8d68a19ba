/*
 * Builds the overlay menu of the comic reader, with a top bar, a bottom bar, a brightness panel
 * and a help image. The host must call setChapter, setComic and setTitle before the buttons are
 * used, because the favorite, download, directory and orientation handlers read comic,
 * currentChapter and currentPage. The host must also call setmHandler before help-overlay taps are
 * forwarded. Window brightness follows a checkbox that is persisted in WorkInfo. Every touch that
 * reaches this frame is consumed, so it never falls through to the reader underneath.
 */
package com.qualatec.nciyuan.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualatec.nciyuan.NciyuanUserInfo;
import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.HorizontalReadActivity;
import com.qualatec.nciyuan.app.activity.ReadDirectoryActivity;
import com.qualatec.nciyuan.app.activity.VerticalReadActivity;
import com.qualatec.nciyuan.async.FavoriteAsyncUtil;
import com.qualatec.nciyuan.db.DBFavoriteUtil;
import com.qualatec.nciyuan.download.ComicTask;
import com.qualatec.nciyuan.download.TaskQue;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask;
import com.qualatec.nciyuan.util.Constant;
import com.qualatec.nciyuan.util.Tools;
import com.qualatec.nciyuan.vo.Chapter;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.Favorite;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReadMenuView extends FrameLayout implements CompoundButton.OnCheckedChangeListener, Constant {
	public static final String TAG = ReadMenuView.class.getSimpleName();

	private CheckBox sysAllowCheckBox;
	View child;
	ImageView iv_download;
	ImageView iv_directory;
	ImageView iv_orientation;
	ImageView iv_light;
	ImageView iv_help;
	ImageView iv_back;
	SeekBar sb_light;
	SeekBar sb_read_progress;
	ImageView iv_help_content;
	ImageView iv_favorite;
	RelativeLayout ll_light;
	TextView tv_chapter_name;
	SeekBar.OnSeekBarChangeListener mOnSeekBar;

	/**
	 * Stays false until the help image is clicked once; until then its touch listener sends
	 * nothing to mHandler.
	 */
	private boolean isHelpDismissed = false;
	private Chapter currentChapter;
	private Comic comic;
	/**
	 * Receives tap-zone codes 0, 1 or 2 from the help overlay; it is null until setmHandler is
	 * called.
	 */
	private Handler mHandler;
	/**
	 * Non-null means the current comic counts as a favorite and drives the favorite icon; setComic
	 * loads it from the database and the favorite button toggles it.
	 */
	private Favorite favorite;
	LinearLayout ll_top_menu;
	LinearLayout ll_bottom_menu;
	/**
	 * A null result or a res_code other than "0" drops the pending favorite. Success stores it
	 * locally, logs a "favorite" event and switches the icon. dialog is dismissed first in every
	 * case.
	 */
	BaseAsyncTask.CallBack mFavoriteCreateCallBack = new BaseAsyncTask.CallBack() {
		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			dialog.dismiss();
			if (result == null) {
				ToastShow.showMessage("访问服务器出错，收藏失败");
				favorite = null;
			} else if (!result.getRes_code().equals("0")) {
				ToastShow.showMessage(result.getMessage());
				favorite = null;
			} else {
				DBFavoriteUtil.createOrUpdate(favorite);
				MobclickAgent.onEvent(getContext(), "favorite",comic.getName());
				ToastShow.showMessage("加入收藏夹成功");
				iv_favorite.setImageResource(R.drawable.bottom_has_favorite);
			}
		}

		@Override
		public BaseResponseMessage onCreate() {
			// This reply carries no fields that the callback reads, so nothing is parsed from the
			// JSON.
			return new BaseResponseMessage() {
				@Override
				public void createFromJSON(JSONObject json) {

				}
			};
		}
	};
	/**
	 * On success the stored row is updated, not deleted, and the field is cleared. On failure
	 * favorite is kept, so the view still treats the comic as a favorite.
	 */
	BaseAsyncTask.CallBack mFavoriteDeleteCallBack = new BaseAsyncTask.CallBack() {

		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			dialog.dismiss();
			if (result == null) {
				ToastShow.showMessage("访问服务器出错，收藏失败");
			} else if (!result.getRes_code().equals("0")) {
				ToastShow.showMessage(result.getMessage());
			} else {

				DBFavoriteUtil.update(favorite);
				ToastShow.showMessage("从收藏夹中删除成功");
				iv_favorite.setImageResource(R.drawable.bottom_favorate);
				favorite = null;
			}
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
	 * Zero-based page within currentChapter, set by setTitle. It picks the image id for a new
	 * favorite and is passed on when the orientation is switched.
	 */
	private int currentPage = 0;
	/**
	 * Kept for setBrightness and the system brightness lookup; both cast or use it as the hosting
	 * Activity.
	 */
	private Context context;
	private AlertDialog dialog;
	private BaseAsyncTask mFavoriteCreateTask = null;

	public ReadMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		child = View.inflate(context, R.layout.ncy_read_menu, this);
		initView();
	}

	private void initView() {
		initDownload();
		initFavorite();
		initHelp();
		initBack();
		initOrientation();
		initDirectory();
		initLight();
		initTitle();
		ll_light = (RelativeLayout) child.findViewById(R.id.ll_light);


		// The brightness panel starts hidden; only the light icon shows it.
		ll_light.setVisibility(View.GONE);
		sb_light = (SeekBar) child.findViewById(R.id.sb_light);
		sb_read_progress = (SeekBar) child.findViewById(R.id.sb_read_progress);
		tv_chapter_name = (TextView) child.findViewById(R.id.tv_chapter_name);
		ll_top_menu = (LinearLayout) findViewById(R.id.ll_top_menu);
		ll_bottom_menu = (LinearLayout) findViewById(R.id.ll_bottom_menu);

		sysAllowCheckBox = (CheckBox) findViewById(R.id.cb_allow_system_light);
		sysAllowCheckBox.setOnCheckedChangeListener(this);
		// This runs after the listener is attached, so if the stored value differs from the
		// current state, onCheckedChanged fires and applies the brightness at once.
		sysAllowCheckBox.setChecked(WorkInfo.getBoolean("isLightChecked",false));
	}

	private void initTitle() {

	}

	private void initLight() {
		ImageView iv_light = (ImageView) child.findViewById(R.id.iv_light);
		iv_light.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Maps the window's 0–1 brightness onto the seek bar: 0.5 gives 127.5 − 2 = 125.5,
				// which truncates to 125. A negative default such as −1 gives −257, which the seek
				// bar clamps to 0.
				float bright = ((Activity) getContext()).getWindow().getAttributes().screenBrightness;
				sb_light.setProgress((int) (bright * 255f - 2));
				ll_light.setVisibility(View.VISIBLE);
			}
		});
	}

	private void initDirectory() {
		ImageView iv_directory = (ImageView) child.findViewById(R.id.iv_directory);
		iv_directory.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the comic and the current chapter as Parcelables; request code 100 routes
				// the result to the host activity's onActivityResult.
				Intent intent = new Intent(getContext(), ReadDirectoryActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("comic", comic);
				bundle.putParcelable("chapter", currentChapter);
				intent.putExtras(bundle);
				((Activity) getContext()).startActivityForResult(intent, 100);
			}
		});

	}

	private void initOrientation() {
		ImageView iv_orientation = (ImageView) child.findViewById(R.id.iv_orientation);
		// The icon shows the orientation to switch to: from the horizontal reader it shows the
		// vertical icon.
		if (getContext() instanceof HorizontalReadActivity) {
			iv_orientation.setImageResource(R.drawable.bottom_vertical);
		} else {
			iv_orientation.setImageResource(R.drawable.bottom_change_screen);
		}
		iv_orientation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int screenOrientation = ((Activity) getContext()).getWindow().getAttributes().screenOrientation;
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				int index = 0;
				// Finds the current chapter's position by id. If no chapter matches, index stays
				// 0, so the other reader is told chapter 0.
				for (int i = 0; i < comic.getChapters().size(); i++) {
					Chapter chapter = comic.getChapters().get(i);
					if (chapter.getChapter_id().equals(currentChapter.getChapter_id())) {
						index = i;
						break;
					}
				}
				bundle.putInt("chapter_index", index);
				bundle.putSerializable("comic", comic);
				bundle.putInt("page", currentPage);
				bundle.putSerializable("chapter", currentChapter);
				if (getContext() instanceof HorizontalReadActivity) {
					intent.setClass(getContext(), VerticalReadActivity.class);
				} else {
					intent.setClass(getContext(), HorizontalReadActivity.class);
				}
				intent.putExtras(bundle);
				// Starts the other reader and then finishes this activity, so switching replaces
				// the reader instead of stacking a second one.
				getContext().startActivity(intent);
				((Activity) getContext()).finish();
			}
		});
	}

	private void initBack() {
		ImageView iv_back = (ImageView) child.findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
	}

	private void initHelp() {
		ImageView iv_help = (ImageView) child.findViewById(R.id.iv_help);
		iv_help.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		iv_help_content = (ImageView) child.findViewById(R.id.iv_help_content);
		// The help image is visible as soon as the menu is built, whichever reader hosts it.
		iv_help_content.setVisibility(View.VISIBLE);

		if (getContext() instanceof VerticalReadActivity) {
			iv_help_content.setBackgroundResource(R.drawable.help_v);
		} else
			iv_help_content.setBackgroundResource(R.drawable.help_h);
		// The first click hides the help image and arms the touch forwarding below. Because the
		// image is then GONE, taps are forwarded only after showHelp makes it visible again.
		iv_help_content.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				iv_help_content.setVisibility(View.GONE);
				isHelpDismissed = true;
			}
		});
		final DisplayMetrics metrics = WorkInfo.getDisplayMetrics();

		// 触摸中间区域发送 0，其余区域按位置发送 1 或 2
		iv_help_content.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(isHelpDismissed && event.getAction() == MotionEvent.ACTION_DOWN){
					if (getContext() instanceof VerticalReadActivity) {
						// With integer quarters of a 1080×1920 screen, a tap strictly inside x
						// 270–810 and y 480–1440 sends 0. Other taps split on x: x = 900 sends 1,
						// and x = 100 sends 2.
						if (event.getX() > metrics.widthPixels / 4 && event.getX() < metrics.widthPixels * 3 / 4 && event.getY() > metrics.heightPixels / 4
								&& event.getY() < metrics.heightPixels * 3 / 4)
							mHandler.sendEmptyMessage(0);
						else if (event.getX() > metrics.widthPixels / 4) {
							mHandler.sendEmptyMessage(1);
						} else if (event.getX() <= metrics.widthPixels / 4) {
							mHandler.sendEmptyMessage(2);
						}
					} else {
						// Same centre box as above, but other taps split on y instead of x: on a
						// 1920-pixel-high screen, y = 1000 sends 1 and y = 300 sends 2.
						if (event.getX() > metrics.widthPixels / 4 && event.getX() < metrics.widthPixels * 3 / 4 && event.getY() > metrics.heightPixels / 4
								&& event.getY() < metrics.heightPixels * 3 / 4)
							mHandler.sendEmptyMessage(0);
						else if (event.getY() > metrics.heightPixels / 4) {
							mHandler.sendEmptyMessage(1);
						} else if (event.getY() <= metrics.heightPixels / 4) {
							mHandler.sendEmptyMessage(2);
						}
					}
				}
				// Returning false leaves the event unconsumed, so the click listener still sees
				// the tap and hides the image.
				return false;
			}
		});
	}

	private void initFavorite() {
		iv_favorite = (ImageView) child.findViewById(R.id.iv_favorite);

		iv_favorite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removing: state is set to −1 first. For user id "nciyuan" the row is deleted
				// outright. For anyone else it is kept with state −1 and a new timestamp, and it
				// is pushed through FavoriteAsyncUtil when allow_synchro is true. On failure
				// favorite stays set, already marked −1.
				if (favorite != null) {
					favorite.setState(-1);
					if (NciyuanUserInfo.getUser().getUserID().equals("nciyuan")) {
						if (DBFavoriteUtil.delete(favorite)) {
							ToastShow.showMessage("删除收藏成功");
							iv_favorite.setImageResource(R.drawable.bottom_favorate);
							favorite = null;
						} else {
							ToastShow.showMessage("删除收藏失败");
							iv_favorite.setImageResource(R.drawable.bottom_has_favorite);
						}
					} else {
						favorite.update_time();
						if (DBFavoriteUtil.update(favorite)) {
							ToastShow.showMessage("删除收藏成功");
							iv_favorite.setImageResource(R.drawable.bottom_favorate);
							if (!WorkInfo.getBoolean("allow_synchro")) {
								favorite = null;
							} else {
								FavoriteAsyncUtil.updateFavorite(favorite);
								favorite= null;
							}
						} else {
							ToastShow.showMessage("删除收藏失败");
							iv_favorite.setImageResource(R.drawable.bottom_has_favorite);
						}
					}
				} else {
					// Adding needs currentChapter's image list to contain an entry at currentPage.
					// The new row is stored locally with state 1 and is pushed remotely only for
					// users other than "nciyuan" who have allow_synchro set.
					favorite = new Favorite();
					favorite.setComic(comic);
					favorite.setHas_update(false);
					favorite.setImage_id(currentChapter.getImage_list().get(currentPage).getImage_id());
					favorite.setLast_read_chapter(currentChapter);
					favorite.setState(1);
					if (DBFavoriteUtil.createOrUpdate(favorite)) {
						MobclickAgent.onEvent(getContext(), "favorite",comic.getName());
						ToastShow.showMessage("添加收藏成功");
						iv_favorite.setImageResource(R.drawable.bottom_has_favorite);
						if (!NciyuanUserInfo.getUser().getUserID().equals("nciyuan") && WorkInfo.getBoolean("allow_synchro")) {
							FavoriteAsyncUtil.updateFavorite(favorite);
						}
					} else {
						favorite = null;
						ToastShow.showMessage("添加收藏失败");
						iv_favorite.setImageResource(R.drawable.bottom_favorate);
					}
				}

			}
		});
	}

	private void initDownload() {
		ImageView iv_download = (ImageView) child.findViewById(R.id.iv_download);
		iv_download.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TaskQue que = TaskQue.getQue(getContext());
				// Queues a download task that holds only the chapter being read; the queue comes
				// from TaskQue.getQue for this context.
				ComicTask task = new ComicTask(comic, 1);
				List<Chapter> cs = new ArrayList<Chapter>();
				cs.add(currentChapter);
				task.addChapter(cs);
				que.add(task);
				ToastShow.showMessage("添加下载成功");
			}
		});
	}

	/**
	 * Consumes every touch reaching the menu so taps on it never fall through to the reader below.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	public void setSeekBarProgressSeekListener(SeekBar.OnSeekBarChangeListener onSeekBar) {
		// Kept so that setTitle can reattach it after updating the progress silently.
		mOnSeekBar = onSeekBar;
		sb_read_progress.setOnSeekBarChangeListener(onSeekBar);
	}

	public void setOnBackListener(OnClickListener onClickListener) {
		child.findViewById(R.id.iv_back).setOnClickListener(onClickListener);
	}

	public void setOnHelplistener(OnClickListener onClickListener) {
		child.findViewById(R.id.iv_help).setOnClickListener(onClickListener);
	}

	public void setOnScreenBrightBarListener(SeekBar.OnSeekBarChangeListener onSeekBarListener) {
		((SeekBar) child.findViewById(R.id.sb_light)).setOnSeekBarChangeListener(onSeekBarListener);
	}

	public void setOnDirectoryListener(OnClickListener onClickListener) {

	}

	/**
	 * Returns the gap between the two bars in global coordinates. Its top is the bottom of the top
	 * bar, its bottom is the top of the bottom bar, and its sides come from the top bar. For
	 * example, a top bar at (0,0,1080,150) and a bottom bar starting at 1700 give
	 * (0,150,1080,1700).
	 */
	public Rect getUnFocusRect() {
		Rect result = new Rect();
		Rect rect = new Rect();
		ll_bottom_menu.getGlobalVisibleRect(rect);
		result.bottom = rect.top;
		ll_top_menu.getGlobalVisibleRect(rect);
		result.top = rect.bottom;
		result.left = rect.left;
		result.right = rect.right;
		return result;
	}

	/**
	 * Empty (all zero) unless the brightness panel is visible, so hit tests against it fail while
	 * the panel is hidden.
	 */
	public Rect getLightRect() {
		Rect rect = new Rect();
		if (ll_light.getVisibility() == View.VISIBLE)
			ll_light.getGlobalVisibleRect(rect);
		return rect;
	}

	/**
	 * Hides both bars and the brightness panel while help shows. hidHelp restores only the bars,
	 * so the panel stays hidden.
	 */
	public void showHelp() {
		iv_help_content.setVisibility(View.VISIBLE);
		ll_bottom_menu.setVisibility(View.GONE);
		ll_top_menu.setVisibility(View.GONE);
		ll_light.setVisibility(View.GONE);
	}

	public void hidHelp() {
		iv_help_content.setVisibility(View.GONE);
		ll_bottom_menu.setVisibility(View.VISIBLE);
		ll_top_menu.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Whenever the menu stops being visible, the brightness panel is hidden with it. The null
		// check covers a call that arrives before initView has assigned ll_light.
		if (visibility != View.VISIBLE) {
			if (ll_light != null)
				ll_light.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * With chapter "Ch1", currentPage 4 and totalSize 20, the label reads "Ch1 5/20", and the bar
	 * gets max 19 and progress 4; a null name prints as "null". The listener is detached around
	 * setProgress so the host's listener doesn't see this programmatic change as a seek.
	 */
	public void setTitle(int totalSize, int currentPage, String chapterName) {
		this.currentPage = currentPage;
		tv_chapter_name.setText(new StringBuilder(String.valueOf(chapterName)).append(" ").append(currentPage + 1).append("/").append(totalSize).toString());
		sb_read_progress.setMax(totalSize - 1);
		sb_read_progress.setOnSeekBarChangeListener(null);
		sb_read_progress.setProgress(currentPage);
		sb_read_progress.setSecondaryProgress(currentPage);
		sb_read_progress.setOnSeekBarChangeListener(mOnSeekBar);
	}

	/**
	 * Only looks up the stored favorite and sets the icon; the comic field itself is set by
	 * setChapter.
	 */
	public void setComic(Comic comic) {
		favorite = DBFavoriteUtil.getFavoriteForComic(comic);
		if (favorite != null) {
			iv_favorite.setImageResource(R.drawable.bottom_has_favorite);
		} else {
			iv_favorite.setImageResource(R.drawable.bottom_favorate);
		}
	}

	public void setChapter(Comic comic, Chapter currentChapter) {
		this.comic = comic;
		this.currentChapter = currentChapter;
	}

	public Handler getmHandler() {
		return mHandler;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	public CheckBox getSysAllowCheckBox() {
		return sysAllowCheckBox;
	}

	/**
	 * Writes a 0–1 value into this window's attributes, so the change affects only this activity's
	 * window.
	 */
	private void setBrightness(float brightness) {
		WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
		lp.screenBrightness = brightness;
		((Activity) context).getWindow().setAttributes(lp);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The choice is persisted before it is applied. Checked copies the system brightness,
		// divided by 255 onto the window's 0–1 scale. Unchecked uses the saved "bright" value, or
		// 160/255 ≈ 0.63 when nothing is saved.
		WorkInfo.put("isLightChecked", isChecked);
		if (isChecked) {//开启智能调节
			int brightness = Tools.getScreenBrightness(context);
			setBrightness((float) brightness / 255);
		} else {
			
			String bright = WorkInfo.getString("bright");
			if (bright.equals("")) {
				float value = (float) 160 / 255;
				setBrightness(value);

			} else {
				int brightness = Integer.valueOf(bright);
				setBrightness((float) brightness / 255);
			}
		}
	}

}
