/*
 * Runs a comic reader in which a ComicSlideImageView scrolls through the pages of one or more
 * chapters joined into a single image list. The list starts with the chapter passed in the intent;
 * when the view reaches its header or footer, the previous or next chapter is fetched through
 * BaseAsyncTask and spliced in, and mChapters and mCharpterMap track which chapters are loaded.
 * Taps and gestures cycle between a help overlay, a menu and a tucao layer. Tucaos are fetched per
 * image, or posted through the AddTucaoView.TucaoListener methods this class implements. A
 * self-reposting Handler message redraws the view and clock, a broadcast receiver updates the
 * battery icon, and leaving through back writes reading history and favorite progress to the
 * database.
 */
package com.qualatec.nciyuan.app.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualatec.nciyuan.NciyuanUserInfo;
import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.base.BaseActivity;
import com.qualatec.nciyuan.app.dialog.RollProgressDialog;
import com.qualatec.nciyuan.app.util.ActivityStart;
import com.qualatec.nciyuan.async.FavoriteAsyncUtil;
import com.qualatec.nciyuan.db.DBFavoriteUtil;
import com.qualatec.nciyuan.db.DBUtil;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.log.Logger;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;
import com.qualatec.nciyuan.net.bean.GetChapterComic;
import com.qualatec.nciyuan.net.bean.GetChapterComicResult;
import com.qualatec.nciyuan.net.bean.TucaoAdd;
import com.qualatec.nciyuan.net.bean.TucaoAddResult;
import com.qualatec.nciyuan.net.bean.TucaoByImage;
import com.qualatec.nciyuan.net.bean.TucaoByImageResult;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask;
import com.qualatec.nciyuan.util.BitmapCacheUtil;
import com.qualatec.nciyuan.util.BitmapLoaderUtil;
import com.qualatec.nciyuan.util.BitmapLoaderUtil_Read;
import com.qualatec.nciyuan.view.AddTucaoView;
import com.qualatec.nciyuan.view.ComicSlideImageView;
import com.qualatec.nciyuan.view.ReadLoadingView;
import com.qualatec.nciyuan.view.ReadMenuView;
import com.qualatec.nciyuan.view.ReadTucaoView;
import com.qualatec.nciyuan.view.SlideImageView;
import com.qualatec.nciyuan.view.ToastShow;
import com.qualatec.nciyuan.vo.Chapter;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.ComicImage;
import com.qualatec.nciyuan.vo.Favorite;
import com.qualatec.nciyuan.vo.History;
import com.qualatec.nciyuan.vo.Tucao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own TucaoListener, so the tucao view calls add, getUnValidRect, resetScale
 * and getScale on it while a tucao is being placed.
 */
public class HorizontalReadActivity extends BaseActivity implements AddTucaoView.TucaoListener{
	/**
	 * 上一弹出的Dialog
	 */
	private AlertDialog addTucaoDialog;
	
	public static final String TAG=HorizontalReadActivity.class.getSimpleName();

	private ComicSlideImageView siv;
	private Comic mComic;
	private Bundle mBundle;
	/**
	 * Zero-based page within the starting chapter, from the "page" extra; it is used only for the
	 * first selection.
	 */
	private int mCurrentPage;// 当前页面
	private ReadMenuView rmv_menu;
	private GestureDetector mGestureDetector;
	private ReadTucaoView rtv_tucao;
	private ReadLoadingView rlv_loading;
	
	/**
	 * Holds only the latest chapter request; each header or footer load replaces it.
	 */
	private BaseAsyncTask mGetCharpterDetailTask;
	// Handler 类型参数定义
	private static final int MENU_HELP_SHOW = 0;
	/**
	 * These three values serve both as mState values and as mHandler message codes.
	 */
	private static final int MENU_SHOW = 1;
	private static final int TUCAO_SHOW = 2;

	/**
	 * The aliases share values with the states, so mHandler treats message 1 as a forward scroll
	 * and message 2 as a backward scroll, not as state changes.
	 */
	private final int HELP_MENU = MENU_HELP_SHOW;// 帮助菜单
	private final int HELP_NEXT_PAGE = MENU_SHOW;// 帮助下一页
	private final int HELP_PRE_PAGE = TUCAO_SHOW;// 帮助上一页

	/**
	 * Runs on the main thread and handles menu toggling, help scrolls, the arrow blink and the
	 * periodic redraw. It is also handed to the read menu through setmHandler, so messages can
	 * come from that view.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			DisplayMetrics dm=WorkInfo.getDisplayMetrics();
			switch (msg.what) {
			case MENU_HELP_SHOW:
				changeMenuVisState();
				setMenuVis(mState);
				break;
				
			case HELP_NEXT_PAGE:// 帮助下一页
				// A negative offset moves forward. Two thirds of the screen height keeps a third
				// of the old view on screen; a 1920 px screen scrolls 1280 px.
				siv.scrollBy(0, -dm.heightPixels*2/3);
				break;
			case HELP_PRE_PAGE:// 帮助上一页
				siv.scrollBy(0, dm.heightPixels*2/3);
				break;
				
			case DIRECT_SHOW:
				iv_direct.setVisibility(View.VISIBLE);
				// arg1 counts the blinks: it starts at 0, each hide adds one, and a new show is
				// posted only while arg1 is below 3. The arrow therefore shows for 1 s and hides
				// for 0.5 s three times, then stays hidden.
				Message hide=mHandler.obtainMessage(DIRECT_HIDE, msg.arg1+1,0);
				mHandler.sendMessageDelayed(hide, 1000);
				break;
			case DIRECT_HIDE:
				iv_direct.setVisibility(View.GONE);
				if(msg.arg1<3){
					Message show=mHandler.obtainMessage(DIRECT_SHOW, msg.arg1,0);
					mHandler.sendMessageDelayed(show, 500);
				}
				break;
				
			case INVALI:
				// The message reposts itself before redrawing, so the view and the clock refresh
				// every 200 ms until onDestroy removes it.
				mHandler.sendEmptyMessageDelayed(INVALI, 200);
				siv.invalidate();
				updateTime();
				break;
				
			default:
				break;
			}
		};
	};
	
	
	/**
	 * Set by dispatchTouchEvent and reset only on ACTION_DOWN; the tap and double-tap handlers
	 * check it.
	 */
	private boolean isMultTouch=false;
	/**
	 * Message codes for the direction arrow blink; they must stay distinct from 0–2 and from
	 * INVALI.
	 */
	private final int DIRECT_SHOW=121;
	private final int DIRECT_HIDE=122;
	/**
	 * Makes the arrow blink run only the first time the tucao layer is shown in this activity
	 * instance.
	 */
	private boolean isNotified=false;
	/**
	 * 第一次提示重示箭头
	 */
	private ImageView iv_direct;
	
	/**
	 * Icons ordered from empty to full; onBatteryInfoReceiver picks one by level band.
	 */
	private final int[] battery_ids={
			R.drawable.battery_0,R.drawable.battery_25,R.drawable.battery_50
			,R.drawable.battery_75,R.drawable.battery_100};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The shared bitmap cache is cleared here and again in onDestroy, which ties cached pages
		// to this reader's lifetime.
		super.onCreate(savedInstanceState);
		/**
		 * 清除内存缓存
		 */
		BitmapCacheUtil.clearAllBitmap();
		setContentView(R.layout.ncy_activity_read_horizontal);
		mGestureDetector = new GestureDetector(this, mSimpleOnGestureListener);		
		WorkInfo.put("orientation",0);
		// initData must run before initView, because the view setup reads mComic, mCurrentCharpter
		// and mCurrentPage.
		initData();
		initView();
		//设置屏幕亮度
		String bright=WorkInfo.getString("bright");
		// A non-empty stored "bright" value is used; otherwise the system brightness is read. The
		// 0–255 value is divided by 255 for the window, so 128 becomes about 0.5.
		if(!bright.equals("")){
			mBrightNess=Integer.valueOf(bright);
		}else{
			mBrightNess=getScreenBrightness();
		}
		setBrightness(mBrightNess/255f);
		// ACTION_BATTERY_CHANGED is sticky, so the current level arrives as soon as the receiver
		// is registered. onDestroy unregisters it.
		registerReceiver(batteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The pending message is removed before posting, so repeated resumes never start parallel
		// redraw loops.
		mHandler.removeMessages(INVALI);
		mHandler.sendEmptyMessageDelayed(INVALI, 100);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the loop here keeps the handler from redrawing a destroyed view.
		mHandler.removeMessages(INVALI);
		unregisterReceiver(batteryReceiver);
		BitmapCacheUtil.clearAllBitmap();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res=true;
		// With volume_flip on, volume down scrolls forward and volume up scrolls back, each by two
		// thirds of the screen height. The key is consumed, so the volume does not change.
		if(WorkInfo.getBoolean("volume_flip")){
			//音量-
			if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN){
				siv.scrollBy(0, -getResources().getDisplayMetrics().heightPixels*2/3);
				return res;
			}
			if(keyCode==KeyEvent.KEYCODE_VOLUME_UP){
				siv.scrollBy(0, getResources().getDisplayMetrics().heightPixels*2/3);
				return res;
			}
			
		}
		res=super.onKeyDown(keyCode, event);
		return res;
	}
	
	/**
	 * Euclidean distance in pixels between pointers 0 and 1, so at least two pointers must be
	 * down. For example, dx 6 and dy 8 give 10, which is not above the 10 px threshold.
	 */
	private float spacing(MotionEvent event) {   
        float x = event.getX(0) - event.getX(1);   
        float y = event.getY(0) - event.getY(1);   
        return FloatMath.sqrt(x * x + y * y);   
    }
	
	/**
	 * Back first closes an open tucao input. Otherwise the history row is replaced, by a delete
	 * and then a create, with the current chapter and page. A favorite whose state is not -1 also
	 * gets its time, chapter and image id updated locally. It is passed to FavoriteAsyncUtil only
	 * when the user id is not the literal "nciyuan" and allow_synchro is on.
	 */
	@Override
	public void onBackPressed() {
		if (rtv_tucao.isAdding()) {
			rtv_tucao.hidMenu();
		} else {
			History history=new History();
			history.setComic(mComic);
			history.setId(mComic.getComic_id());
			history.setLast_read_chapter(mCurrentCharpter);
			history.setImage_index(currentPosition);
			DBFavoriteUtil.deleteHistory(mComic);
			DBFavoriteUtil.create(history);
			Favorite favorite=DBFavoriteUtil.getFavoriteForComic(mComic);
			if(favorite!=null && favorite.getState()!=-1){
				if(mCurrentCharpter!=null){
					//更新时间也属于更新信息
					favorite.update_time();
					favorite.setLast_read_chapter(mCurrentCharpter);
					// currentPosition indexes mCurrentCharpter's own image list; both are set by
					// the same display-change pass.
					favorite.setImage_id(mCurrentCharpter.getImage_list().get(currentPosition).getImage_id());
					DBFavoriteUtil.update(favorite);
					if(!NciyuanUserInfo.getUser().getUserID().equals("nciyuan") && 
							WorkInfo.getBoolean("allow_synchro")){
						FavoriteAsyncUtil.updateFavorite(favorite);
					}
				}
			}
			super.onBackPressed();
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A returned chapter "position" reopens the reader at page 0 of that chapter index and
		// finishes this instance, instead of splicing the chapter into the current list.
		if(resultCode==RESULT_OK && data!=null){
			Bundle bundle=data.getExtras();
			if(bundle!=null){
				int position=bundle.getInt("position");
				Intent intent=new Intent();
				Bundle bund=new Bundle();
				bund.putInt("chapter_index", position);
				bund.putSerializable("comic", mComic);
				bund.putInt("page", 0);
				intent.putExtras(bund);
				ActivityStart.startReadActivity(HorizontalReadActivity.this, intent);
				finish();
			}
			
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children handle the event first; the detector and multi-touch tracking then see every
		// event, whether or not a child consumed it.
		boolean res=super.dispatchTouchEvent(ev);
		mGestureDetector.onTouchEvent(ev);
		// Masking with ACTION_MASK drops the pointer index bits, so ACTION_POINTER_DOWN matches for
		// any finger. A second finger more than 10 px from the first marks the gesture as multi-touch,
		// and tap handling is then ignored until the next ACTION_DOWN.
		int action = ev.getAction() & MotionEvent.ACTION_MASK;   
        switch (action) {// 多点触碰   
        case MotionEvent.ACTION_DOWN:
            isMultTouch = false;   
            break;   
        case MotionEvent.ACTION_POINTER_DOWN:   
            if (spacing(ev) > 10f) {   
                isMultTouch = true;   
            }   
            break;   
        case MotionEvent.ACTION_UP://抬起   
        case MotionEvent.ACTION_POINTER_UP://非主要点抬起   
            break;   
        }
		return res;
	}




	/**
	 * Seeds the loaded window with the intent's single chapter. Both loader callbacks update
	 * images, mChapters and mCharpterMap together, so all three describe the run from
	 * mFirstChapterIndex to mLastChapterIndex. images is their image lists concatenated in order,
	 * and mCharpterSnaps is the comic's full chapter list under the same absolute indexes.
	 */
	private void initData() {
		mBundle = getIntent().getExtras();
		if (mBundle == null)
			mBundle = new Bundle();
		mComic = (Comic) mBundle.getSerializable("comic");
		mCurrentPage=mBundle.getInt("page");
		mCurrentCharpter=mBundle.getParcelable("chapter");
		// The "comic" and "chapter" extras are required, because both are dereferenced here.
		mCurrentCharpterId=mCurrentCharpter.getChapter_id();
		mFirstChapterIndex=mBundle.getInt("chapter_index");
		mLastChapterIndex=mFirstChapterIndex;
		mCurrentChapterIndex=mFirstChapterIndex;
		mCharpterSnaps=mComic.getChapters();
		
		
		images.addAll(mCurrentCharpter.getImage_list());
		mChapters.add(mCurrentCharpter);
		mCharpterMap.put(mFirstChapterIndex, mCurrentCharpter);
	}


	private void initView() {
		// The read view and the menu must exist before initTitle writes into the menu.
		initReadView();
		initReadMenu();
		initReadTucao();
		initTimeAndBattery();
		initReadDirect();
		initTitle(mCurrentCharpter.getImage_num(),mCurrentPage,mCurrentCharpter);
	}
	
	/** 初始化吐槽界面 */
	private void initReadTucao() {
		rtv_tucao = (ReadTucaoView) findViewById(R.id.vg_tucao);
		rtv_tucao.setVisibility(View.GONE);
		rtv_tucao.hidMenu();
		rtv_tucao.setPreTucaoPageOnClickListener(mOnPrePageListener);
		rtv_tucao.setNextTucaoPageOnClickListener(mOnNextPageListener);
		rtv_tucao.setOnTucaoDisplayChangedListener(mOnDisplayChangedListener);
		rtv_tucao.setTucaoListener(this);
	}

	private void initReadDirect() {
		iv_direct=(ImageView) findViewById(R.id.iv_direct);
		// Read order "1" gets the right-pointing arrow and any other value the left one. The arrow
		// stays hidden until the first switch to the tucao layer.
		if(mComic.getRead_order().equals("1")){
			iv_direct.setImageResource(R.drawable.read_notice_right);
		}else{
			iv_direct.setImageResource(R.drawable.read_notice_left);
		}
		iv_direct.setVisibility(View.GONE);
	}

	/**
	 * Acts as a toggle: help and menu both go to the tucao layer, and the tucao layer goes to the
	 * menu. Help is entered only at start or through the menu's help button.
	 */
	private void changeMenuVisState() {
		switch (mState) {
		case MENU_HELP_SHOW:// 当前为显示帮助信息
			mState = TUCAO_SHOW;// 显示吐槽
			break;
		case MENU_SHOW:
			mState = TUCAO_SHOW;// 显示吐槽
			break;
		case TUCAO_SHOW:
			mState = MENU_SHOW;// 显示菜单
			break;
		default:
			break;
		}
	}

	/**
	 * Starts at help, matching initReadMenu, which shows the help overlay on open.
	 */
	private int mState = MENU_HELP_SHOW;

	/**
	 * 相关事件的触发会影响这个变量的值
	 * 
	 * @param state
	 */
	private void setMenuVis(int state) {
		// Each state leaves exactly one of the menu and the tucao layer visible.
		mState = state;
		switch (state) {
		case MENU_HELP_SHOW:
			/**
			 * 显示帮助
			 */
			rmv_menu.setVisibility(View.VISIBLE);
			rmv_menu.showHelp();
			rtv_tucao.setVisibility(View.GONE);
			rmv_menu.requestFocus();
			rmv_menu.requestFocusFromTouch();
			break;
		case MENU_SHOW:
			/**
			 * 显示菜单
			 */
			rmv_menu.hidHelp();
			rmv_menu.setVisibility(View.VISIBLE);
			rtv_tucao.setVisibility(View.GONE);
			rmv_menu.requestFocus();
			rmv_menu.requestFocusFromTouch();
			break;
		case TUCAO_SHOW:
			/**
			 * 显示吐槽页面
			 */
			rmv_menu.setVisibility(View.GONE);
			rtv_tucao.setVisibility(View.VISIBLE);
			if(!isNotified){
				isNotified=true;
				mHandler.obtainMessage(DIRECT_SHOW, 0,0).sendToTarget();
			}
			
			break;
		default:
			break;
		}
	}
	
	//电量显示
	private ImageView iv_current_battery;
	//时间显示
	private TextView tv_current_time;
	private LinearLayout ll_time_battery;
	
	private void initTimeAndBattery(){
		iv_current_battery=(ImageView)findViewById(R.id.iv_current_battery);
		tv_current_time=(TextView) findViewById(R.id.tv_current_time);
		ll_time_battery=(LinearLayout) findViewById(R.id.ll_time_battery);
		// The time and battery strip follows show_time_power only at creation; the INVALI loop
		// keeps the clock current.
		ll_time_battery.setVisibility(WorkInfo.getBoolean("show_time_power")?View.VISIBLE:View.GONE);
		updateTime();
	}
	
	private void updateTime(){
		Calendar calendar = Calendar.getInstance();  
		int hour = calendar.get(Calendar.HOUR_OF_DAY);  
		int minute = calendar.get(Calendar.MINUTE);
		// Only the minute is zero-padded, so 9:05 reads "9:05" and 21:07 reads "21:07".
		String minuteText=(minute<10)?"0"+minute:""+minute;
		tv_current_time.setText(hour+":"+minuteText);
		
	}
	
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				// A missing "level" extra counts as 0 and shows the empty icon.
				int level = intent.getIntExtra("level", 0);
				onBatteryInfoReceiver(level);
			}
		}
	};
	/**
	 * 处理电池
	 * 
	 * @param level
	 */
	private void onBatteryInfoReceiver(int level) {
		// The level is treated as a percentage, with bands centred on the icon steps. For example,
		// 90 gives battery_100, 70 gives battery_75, 60 (at least 37.5) gives battery_50, 20 gives
		// battery_25 and 10 gives battery_0.
		if (iv_current_battery != null) {
			int res = 0;
			if (level >=  100 * 0.875) {
				res = battery_ids[4];
			} else if (level >= 100 * 0.625) {
				res = battery_ids[3];
			} else if (level >= 100 * 0.375) {
				res= battery_ids[2];
			} else if (level >= 100 * 0.125) {
				res= battery_ids[1];
			} else {
				res= battery_ids[0];
			}
			iv_current_battery.setImageDrawable(this.getResources().getDrawable(res));
		}
	}
	
	private void initReadMenu() {
		rmv_menu = (ReadMenuView) findViewById(R.id.vg_menu);
		rmv_menu.setmHandler(mHandler);
		rmv_menu.setVisibility(View.VISIBLE);
		rmv_menu.showHelp();
		rmv_menu.setComic(mComic);
		rmv_menu.setSeekBarProgressSeekListener(mOnSeekBarChangeListener);
		rmv_menu.setOnScreenBrightBarListener(mOnBrightnessOnChanged);
		rmv_menu.setOnBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();				
			}
		});
		rmv_menu.setOnHelplistener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMenuVis(MENU_HELP_SHOW);
			}
		});
		// The directory button only finishes, so unlike the back button it saves no history or
		// favorite.
		rmv_menu.setOnDirectoryListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}
	
	SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags move the view. The slider counts pages within the current chapter,
			// so the images of earlier loaded chapters are added, plus one for the header. For
			// example, loaded chapters of 20 and 15 images, with the second current and progress
			// 4, select position 20 + 4 + 1 = 25.
			if(fromUser){
				int preChapterTotalPage=0;
				for(int i=mFirstChapterIndex;i<mCurrentChapterIndex;i++){
					preChapterTotalPage+=mChapters.get(i-mFirstChapterIndex).getImage_list().size();
				}
				siv.setSelection(preChapterTotalPage + progress + 1);
				siv.invalidate();
				return;
			}
		}
	};

	/**
	 * 屏幕亮度调节监听
     */
	private int mBrightNess;
	private SeekBar.OnSeekBarChangeListener mOnBrightnessOnChanged = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Dragging turns off the follow-system checkbox and its saved flag. The +2 offset
			// makes the lowest value 2/255 rather than 0; progress 100 becomes 102, is saved as
			// "102" and is applied as about 0.4.
			if(!fromUser)return;
			CheckBox cb_sys=rmv_menu.getSysAllowCheckBox();
			if(cb_sys.isChecked()){
				WorkInfo.put("isLightChecked", false);
				cb_sys.setChecked(false);
			}
			mBrightNess=progress+2;
			WorkInfo.put("bright",mBrightNess+"");
			float bright=(float)mBrightNess*1f/255f;
			setBrightness(bright);
		}
	};
	
	/**
	 * 设置亮度
	 * @param brightness
	 */
	public void setBrightness(float brightness) {
		// Changes only this window's brightness override, on the 0–1 scale of
		// WindowManager.LayoutParams; the system setting is untouched.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness;
		getWindow().setAttributes(lp);
	}
	
	/**
	 * 获取系统亮度
	 */
	private int getScreenBrightness() {

		// Falls back to full brightness, 255, when the system setting cannot be read.
		int value = 255;
		try {
			value = android.provider.Settings.System.getInt(getContentResolver(),
					android.provider.Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
		}
		return value;
	}
	
	/**
	 * Loaded chapters keyed by absolute chapter index; the title and seek code walk the loaded
	 * range through it.
	 */
	private Map<Integer, Chapter> mCharpterMap = new HashMap<Integer, Chapter>();
	/**
	 * All images of the loaded chapters in reading order; a list index is the view position minus
	 * one.
	 */
	private List<ComicImage> images = new ArrayList<ComicImage>();
	private void initReadView() {
		siv = (ComicSlideImageView) findViewById(R.id.siv_read);
		siv.setSlideImageAdapter(mSlideImageAdapter);
		siv.setOnItemDisplayChanged(mOnItemDisplayChanged);
		siv.setOnLimitDisplay(mOnLimitDisplay);
		siv.setOnScrollStateListener(mOnScrollStateListener);
		// View positions run one ahead of list indexes, so page 0 of the chapter is position 1.
		siv.setSelection(mCurrentPage + 1);
	}

	/**
	 * Takes a list index, not a view position.
	 */
	public ComicImage getPageDate(int positon) {
		return images.get(positon);
	}

	SlideImageView.SlideImageAdapter mSlideImageAdapter = new SlideImageView.SlideImageAdapter() {

		@Override
		public int getTextSize() {
			return 100;
		}

		@Override
		public String getString(int position) {
			// Turns a position into a page number within its chapter by adding up the loaded
			// chapters' image counts until the total reaches the position. For example, chapters
			// of 20 and 15 images give "20" for position 20 and "5" for position 25. A position
			// past every loaded chapter is returned unchanged.
			String s="";
			int indexSum=0;
			int lastSum=0;
			for(int i=mFirstChapterIndex;i<=mLastChapterIndex;i++){
				int num=mCharpterMap.get(i).getImage_list().size();
				indexSum+=num;
				if(indexSum>=position){
					s=""+(position-lastSum);
					return s;
				}
				lastSum=indexSum;
			}
			s=""+position;
			return s;
		}

		@Override
		public Object getItemObject(int position) {
			return images.get(position);
		}

		@Override
		public int getCout() {
			return images.size();
		}

		@Override
		public Bitmap getBitmap(int position) {
			// A non-blank real_image_url is loaded as-is through BitmapLoaderUtil_Read, whose
			// static capture_url is set first from the same image, so those two steps must stay in
			// this order. Otherwise image_url is expanded by WorkInfo.getURL and loaded through
			// BitmapLoaderUtil.
			String url = images.get(position).getImage_url();
			String real_url=null;
			if(images.get(position).getReal_image_url()!=null && 
					!images.get(position).getReal_image_url().trim().equals("")){
				real_url=images.get(position).getReal_image_url();
				BitmapLoaderUtil_Read.capture_url=images.get(position).getCapture_url();
			}else{
				real_url = WorkInfo.getURL(url);
			}
			Bitmap bm = null;
			if(images.get(position).getReal_image_url()!=null && 
					!images.get(position).getReal_image_url().trim().equals("")){
				bm = BitmapLoaderUtil_Read.getBitmap(mComic.getComic_id(),images.get(position).getChapter_id(), real_url);
			}else{
				bm = BitmapLoaderUtil.getBitmap(mComic.getComic_id(),images.get(position).getChapter_id(), real_url);
			}
			// The shared default bitmap is compared by identity and mapped to null.
			if (bm == WorkInfo.getDefaultBitmap()) {
				bm = null;
			}
			return bm;
		}
	};
	
	/**
	 * After each display change this holds a page index inside mCurrentCharpter's image list.
	 * onBackPressed and the tucao display listener read it.
	 */
	private int currentPosition=0;
	private SlideImageView.OnItemDisplayChanged mOnItemDisplayChanged =  new SlideImageView.OnItemDisplayChanged() {

		// Receives view positions, with the header counted. It preloads nearby bitmaps, shifts to
		// list indexes, requests tucaos for the visible pages when the layer is on, and finds the
		// loaded chapter holding the last visible page to update the title.
		@Override
		synchronized public void onDisplayChanged(SlideImageView view,
				int firstVisiblePosition, int lastVisiblePosition,
				int totalPosition) {
			
			// Preloading runs on a fresh Timer thread, ended after its one run, so bitmap loading
			// does not block the UI thread. Farther pages are loaded first and the visible one
			// last, so the nearest pages end up most recent in the cache; wider rings are only
			// loaded when the cache holds at least 4 or 6 bitmaps.
			final int position=firstVisiblePosition;
			final Timer timer=new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					//预先加载屏幕上和旁边的，并把屏幕上的和正在旁边的提升到最上层
					int index=0;
					// position is taken before the shift to list indexes below, and load uses it
					// directly as a list index. With a cache of 6 and position 10, the order is 7,
					// 13, 8, 12, 9, 11, 10.
					int size=BitmapCacheUtil.cache_size;
					if(size>=6){
						index=position - 3;
						load(index);
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						index=position + 3;
						load(index);
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if(size>=4){
						index=position - 2;
						load(index);
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						index=position + 2;
						load(index);
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					index=position - 1;
					load(index);
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					index=position + 1;
					load(index);
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					index=position;
					load(index);
					// 这次预加载结束，释放计时器线程
					timer.cancel();
				}
			}, 0);
			
			
			// After the shift, firstVisiblePosition is -1 while the header is on screen; the tucao
			// request below clamps it to 0.
			firstVisiblePosition -= 1;
			lastVisiblePosition -= 1;
			currentPosition=lastVisiblePosition;
			Logger.d("当前展示的页数："+currentPosition);
			// An index equal to images.size() means the footer is visible, so the index is clamped
			// to the last image.
			if (currentPosition==images.size()) {
				currentPosition=images.size()-1;
			}
			/**
			 * 防止吐槽越界
			 */
			if (lastVisiblePosition == images.size()) {
				lastVisiblePosition--;
			}
			
			
			// Two tucao requests go out when the first and last visible pages differ, and one when
			// a single page fills the screen.
			if (tucaoShow) {
				if (firstVisiblePosition != lastVisiblePosition) {
					requestGetTucao(images
							.get(firstVisiblePosition >= 0 ? firstVisiblePosition
									: 0));
					requestGetTucao(images.get(lastVisiblePosition));
				} else {
					requestGetTucao(images.get(lastVisiblePosition));
				}
			}
			
			//计算当前页大概是在哪个章节上
			int sumBegin=0;
			int sum=0;
			int displayIndex=0;
			mCurrentChapterIndex=0;
			for(int i=mFirstChapterIndex;i<=mLastChapterIndex;i++){
				int num=mCharpterMap.get(i).getImage_list().size();
				sum+=num;
				if(sum>lastVisiblePosition){
					displayIndex=i;
					mCurrentChapterIndex=i;
					break;
				}
				sumBegin=sum;
			}
			Logger.d("当前章节索引"+mCurrentChapterIndex);
			// totalSize comes from image_num in the full chapter list, not from the loaded image
			// list's size.
			int totalSize=mCharpterSnaps.get(displayIndex).getImage_num();
			int currentPage=lastVisiblePosition-sumBegin;
			Chapter cur_charapter;
			if(mCurrentChapterIndex==-1){
				currentPage=totalSize;
				cur_charapter=mCharpterSnaps.get(displayIndex);
			}else{
				cur_charapter=mCharpterSnaps.get(mCurrentChapterIndex);
			}
			// currentPosition is overwritten with the page inside the chapter, not the index into
			// images; it indexes mCurrentCharpter's image list.
			currentPosition=currentPage;
			// cur_charapter comes from mCharpterSnaps; initTitle swaps in the loaded chapter with
			// the same id.
			initTitle(totalSize,currentPage,cur_charapter);
		}
		
		// Chooses the URL the same way getBitmap does but discards the bitmap; the call matters
		// only for its effect inside the loaders.
		private void load(int index){
			// Out-of-range indexes are skipped.
			if(index<0 || index>=images.size())return;
			String url = images.get(index).getImage_url();
			String real_url=null;
			if(images.get(index).getReal_image_url()!=null &&
					!images.get(index).getReal_image_url().trim().equals("")){
				real_url=images.get(index).getReal_image_url();
				BitmapLoaderUtil_Read.capture_url=images.get(index).getCapture_url();
			}else{
				real_url = WorkInfo.getURL(url);
			}
			if(images.get(index).getReal_image_url()!=null &&
					!images.get(index).getReal_image_url().trim().equals("")){
				BitmapLoaderUtil_Read.getBitmap(mComic.getComic_id(),images.get(index).getChapter_id(), real_url);
			}else{
				BitmapLoaderUtil.getBitmap(mComic.getComic_id(),images.get(index).getChapter_id(), real_url);
			}
		}
	};
	
	private Chapter mCurrentCharpter;
	private String mCurrentCharpterId;
	/**
	 * Matches by chapter id against the loaded chapters, so mCurrentCharpter becomes the loaded
	 * copy with its image list. If none matches, the previous mCurrentCharpter and its name stay
	 * in the title.
	 */
	protected void initTitle(int totalSize,int currentPage,Chapter cur_charapter) {
		for(Chapter ch:mChapters){
			if (cur_charapter.getChapter_id().equals(ch.getChapter_id())) {
				mCurrentCharpter=ch;
				break;
			}
		}
		rmv_menu.setChapter(mComic, mCurrentCharpter);
		rmv_menu.setTitle(totalSize,currentPage,mCurrentCharpter.getChapter_name());
	}
			
	/**
	 * Message code for the 200 ms redraw loop; it must not collide with the other codes mHandler
	 * handles.
	 */
	final int INVALI=121121;
	private int mNextChapterLoader;
	private int mPreChapterLoader;
	SlideImageView.OnScrollStateListener mOnScrollStateListener  = new SlideImageView.OnScrollStateListener() {
		
		@Override
		public void onScrollStateChanged(int scrollState) {
		}
	};
	/**
	 * Each flag blocks a second request for the same edge while one is in flight; its callback
	 * clears it whatever the result.
	 */
	private boolean isPreLoading = false;
	private boolean isNextLoading = false;
	private GetChapterComic mGetChapterDetailMessage;
	/**
	 * Absolute indexes into mCharpterSnaps of the first and last loaded chapters.
	 */
	private int mFirstChapterIndex;
	private int mLastChapterIndex;
	
	private List<Chapter> mChapters=new ArrayList<Chapter>();
	private List<Chapter> mCharpterSnaps=new ArrayList<Chapter>();
	
	SlideImageView.OnLimitDisplay mOnLimitDisplay = new SlideImageView.OnLimitDisplay() {
		@Override
		synchronized public void onHeader(SlideImageView view) {
			// Chapter 0 has nothing before it, so only a message is shown. Otherwise the previous
			// chapter is requested by its id from the full list, and mPreChapterLoaderCallBack
			// prepends it.
			if(isPreLoading)return;
			if (mFirstChapterIndex == 0) {
				view.setHeaderTitle("已经是第一页了, 往后看吧 ^_^");
			} else {
				isPreLoading = true;
				view.setHeaderTitle("正在加载...");
				mGetCharpterDetailTask = new BaseAsyncTask(mPreChapterLoaderCallBack);
				mGetChapterDetailMessage = new GetChapterComic();
				mGetChapterDetailMessage.setChapter_id(mCharpterSnaps.get(mFirstChapterIndex-1).getChapter_id());
				mGetCharpterDetailTask.execute(mGetChapterDetailMessage);
			}
		}
		@Override
		synchronized public void onFooter(SlideImageView view) {
			if(isNextLoading)return;
			// At the last chapter, the footer starts GuessULikeActivity with the comic and current
			// chapter, then runs onBackPressed, which saves progress and finishes. Otherwise the
			// next chapter is requested and mNextChapterLoaderCallBack appends it.
			if(mLastChapterIndex>=mCharpterSnaps.size()-1){
				view.setFooterTitle("已经是最后一页了，^_^");
				Intent intent=new Intent(HorizontalReadActivity.this,GuessULikeActivity.class);
				Bundle bundle=new Bundle();
				bundle.putParcelable("comic", mComic);
				bundle.putParcelable("chapter", mCurrentCharpter);
				intent.putExtras(bundle);
				startActivity(intent);
				onBackPressed();
			}else{
				isNextLoading=true;
				view.setFooterTitle("正在加载...");
				mGetCharpterDetailTask = new BaseAsyncTask(mNextChapterLoaderCallBack);
				mGetChapterDetailMessage = new GetChapterComic();
				mGetChapterDetailMessage.setChapter_id(mCharpterSnaps.get(mLastChapterIndex+1).getChapter_id());
				mGetCharpterDetailTask.execute(mGetChapterDetailMessage);
				Logger.d("mNextChapterLoaderCallBack onRequest");
			}
		}
	};
	
	BaseAsyncTask.CallBack mPreChapterLoaderCallBack = new BaseAsyncTask.CallBack() {

		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			// Only res_code "0" changes state. A failure just clears isPreLoading, so a later
			// header call can retry.
			if (result != null && result.getRes_code().equals("0")) {
				GetChapterComicResult comicResult = (GetChapterComicResult) result;
				Chapter chapter = comicResult.getChapter();
				DBUtil.createOrUpdate(chapter);
				// Decremented before the mCharpterMap.put below, so the new chapter is stored
				// under its own absolute index.
				mFirstChapterIndex--;
				// New chapter images go in front of the list, so every existing index shifts by
				// prependedImageCount; the selection and scroll below compensate so the visible page
				// does not jump.
				images.addAll(0, chapter.getImage_list());
				// Read before the list changes, so the same offset within the page can be restored
				// after reselecting.
				float top = siv.getCurrentScrollY();
				mSlideImageAdapter.refreshLoaderTop();
				int prependedImageCount=chapter.getImage_list().size();
				// The view's positions are one ahead of list indexes (position 0 is the header),
				// so selecting prependedImageCount lands on the first image of the previously first
				// chapter. The saved scroll offset is then reapplied.
				siv.setSelection(prependedImageCount);
				siv.scrollBy(0, top);
				// Inserting at the front keeps mChapters in the same order as images.
				mChapters.add(0,chapter);
				mCharpterMap.put(mFirstChapterIndex, chapter);
			}
			isPreLoading = false;
		}

		@Override
		public BaseResponseMessage onCreate() {
			return new GetChapterComicResult();
		}
	};
	
	BaseAsyncTask.CallBack mNextChapterLoaderCallBack = new BaseAsyncTask.CallBack() {

		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			// Appending leaves existing indexes valid, so no reselection is needed, only a redraw
			// and a footer refresh.
			if (result != null && result.getRes_code().equals("0")) {
				GetChapterComicResult comicResult = (GetChapterComicResult) result;
				Chapter chapter = comicResult.getChapter();
				DBUtil.createOrUpdate(chapter);
				mChapters.add(chapter);
				mLastChapterIndex++;
				Logger.d(chapter.getImage_list().size()+"    mNextChapterLoaderCallBack");
				images.addAll(chapter.getImage_list());
				siv.invalidate();
				mSlideImageAdapter.refreshLoaderBottom();
				mCharpterMap.put(mLastChapterIndex, chapter);
			}
			isNextLoading = false;
		}

		@Override
		public BaseResponseMessage onCreate() {
			return new GetChapterComicResult();
		}
	};
	private int mCurrentChapterIndex=0;
	
	GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener=new GestureDetector.SimpleOnGestureListener(){
		// Set in onDown when the press falls on the menu's light rect or unfocus rect, or anywhere
		// while help shows; the tap handlers then ignore that touch.
		boolean isReading=false;
		
		// Any message toggles the menu state. Taps post it with a 200 ms delay, so a following
		// onDown or onDoubleTap can cancel it.
		Handler mSimpleHandler=new Handler(){
			public void handleMessage(android.os.Message msg) {
				changeMenuVisState();
				setMenuVis(mState);
			};
		};
		
		@Override
		public boolean onDown(MotionEvent e) {
			// A new press cancels a toggle still pending from the previous tap, which keeps a
			// double tap from toggling.
			mSimpleHandler.removeMessages(MENU_HELP_SHOW);
			if (rmv_menu.getVisibility() == View.VISIBLE) {
				Rect rect = rmv_menu.getUnFocusRect();
				Rect lightRect=rmv_menu.getLightRect();
				if(lightRect.contains((int)e.getX(),(int)e.getY())){
					isReading=true;
					return false;
				}
				// While the menu is up, touching its unfocus rect, or touching anywhere while help
				// shows, switches to the tucao layer.
				if (rect.contains((int) e.getX(), (int) e.getY())) {
					setMenuVis(TUCAO_SHOW);
					isReading=true;
					return false;
				} else if (mState == MENU_HELP_SHOW) {
					setMenuVis(TUCAO_SHOW);
					isReading=true;
					return false;
				}
			} 
			isReading=false;
			return false;
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (rmv_menu.getVisibility() == View.VISIBLE) {
				Rect lightRect=rmv_menu.getLightRect();
				if(lightRect.contains((int)e.getX(),(int)e.getY())){
					return false;
				}
			} 
			if (!isReading && !isMultTouch) {
				if (rtv_tucao.isAdding()) {
					return false;
				}
				Log.d(TAG,"onSingleTapUp");
				DisplayMetrics dm=WorkInfo.getDisplayMetrics();
				// In the menu state taps do nothing here. In the tucao state the middle half of
				// the screen on both axes toggles the menu. Other taps turn the page unless they
				// hit the tucao view's focus rect. On 1080×1920, x 270–810 with y 480–1440
				// toggles; other taps below y 480 move forward 1280 px, and taps at or above it
				// move back.
				if (mState == MENU_HELP_SHOW) {
					mSimpleHandler.sendEmptyMessageDelayed(MENU_HELP_SHOW, 200);
				} else if (mState == MENU_SHOW) {
					
				} else {
					if (e.getX() > (dm.widthPixels / 4)
							&& e.getX() < (dm.widthPixels * 3 / 4)
							&& e.getY() > (dm.heightPixels / 4)
							&& e.getY() < (dm.heightPixels * 3 / 4)) {
						//屏幕中间
						mSimpleHandler.sendEmptyMessageDelayed(MENU_HELP_SHOW, 200);
					} else {
						
						if (e.getY() > dm.heightPixels / 4) {
							if(rtv_tucao.isInFocusRect(e)){
								
							}else{
								siv.scrollBy(0, -dm.heightPixels*2/3);
							}
						} else if (e.getY() <= dm.heightPixels / 4) {
							if(rtv_tucao.isInFocusRect(e)){
								
							}else{
								siv.scrollBy(0, dm.heightPixels*2/3);
							}
						}
					}
				}
			}
			return false;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Always lands on the tucao layer instead of toggling, after cancelling the toggle the
			// first tap queued.
			if (!isReading && !isMultTouch) {
				if (rtv_tucao.isAdding()) {
					return false;
				}
				mSimpleHandler.removeMessages(MENU_HELP_SHOW);
				setMenuVis(TUCAO_SHOW);
			}
			return false;
		}
		
	};

	/**
	 * #################----------------吐槽--------------################
	 */
	private HashMap<String, List<Tucao>> tucao_list_map = new HashMap<String, List<Tucao>>();
	private boolean tucaoShow = false;
	public void addTucao(Tucao tucao, PointF point) {
		
	}
	
	/**
	 * Turning the layer on requests tucaos for the current page only when none are cached for its
	 * image id.
	 */
	ReadTucaoView.OnTucaoDisplayChangedListener mOnDisplayChangedListener = new ReadTucaoView.OnTucaoDisplayChangedListener() {
		@Override
		public void onDisplayChanged(boolean show) {
			siv.setTucaoShow(show);
			tucaoShow = show;
			siv.invalidate();
			if (tucaoShow) {
				if (tucao_list_map
						.get(mCurrentCharpter.getImage_list().get(currentPosition).getImage_id()) == null) {
					requestGetTucao(mCurrentCharpter.getImage_list().get(currentPosition));
				}
			}
		}
	};
	
	View.OnClickListener mOnNextPageListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			siv.showNextPageTucao();
		}
	};
	
	View.OnClickListener mOnPrePageListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			siv.showPrePageTucao();
		}
	};
	
	/**
	 * Results are stored under the image id in the response, so replies that arrive out of order
	 * still reach the right image. Failures are dropped without a message.
	 */
	BaseAsyncTask.CallBack getTucaoTaskCallBack=new BaseAsyncTask.CallBack() {
		
		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			if (result != null && result.getRes_code().equals("0")) {
				TucaoByImageResult r = (TucaoByImageResult) result;
				List<Tucao> tucao_list = r.getTucao_list();
				siv.addTucao(r.getImage_id(), tucao_list);
				tucao_list_map.put(r.getImage_id(), tucao_list);
			}
		}
		
		@Override
		public BaseResponseMessage onCreate() {
			return new TucaoByImageResult();
		}
	};
	
	// 准备获取的吐槽的
	private BaseAsyncTask prepareGetTucaoTask;
	// 等待获取吐槽的任务
	private BaseAsyncTask waitingGetTucaoTask;
	// 正在获取吐槽的任务
	private BaseAsyncTask runningTucaoTask;
	
	/**
	 * Returns false here, so requestGetTucao sends a new request on every call.
	 */
	private boolean checkHasIn(ComicImage comicImage) {
		return false;
	}

	/**
	 * Each call starts its own BaseAsyncTask at once, carrying only the image id.
	 */
	private void addInQue(ComicImage comicImage) {
		TucaoByImage message = new TucaoByImage();
		message.setImage_id(comicImage.getImage_id());
		new BaseAsyncTask(getTucaoTaskCallBack).execute(message);
	}

	private void requestGetTucao(ComicImage comicImage) {		
		if(!checkHasIn(comicImage)){
			addInQue(comicImage);
		}
	}
	
	private TucaoAdd tucao;
	
	/**
	 * Maps the touch into the image's pixel space. The child's visible rect gives its on-screen
	 * origin, and the view zoom times the child's original scale converts distances. For example,
	 * x 300 over a rect with left 100 and a combined scale of 1.5 gives x0 = 300. getIndexForY
	 * returns a view position, so it is shifted down by one, but not below 0, before picking the
	 * image. The method returns true at once; TucaoCallBack reports the outcome.
	 */
	@Override
	public boolean add(String content, int x, int y) {
		//显示加载框
		addTucaoDialog=RollProgressDialog.showNetDialog(this);
		addTucaoDialog.setCancelable(false);
		tucao=new TucaoAdd();
		tucao.setChapter_id(mCurrentCharpter.getChapter_id());
		tucao.setComic_id(mComic.getComic_id());
		tucao.setNick_name(NciyuanUserInfo.getUser().getUserName());
		tucao.setUser_id(NciyuanUserInfo.getUser().getUserID());
		tucao.setTucao_content(content);
		int index=siv.getIndexForY(y);
		RectF rectf=siv.getChildGolVis(index);
		float scale=siv.getCurrentScale()*siv.getChildOrg_Scale(index);
		int x0=(int)((x-rectf.left)*scale);
		int y0=(int)((y-rectf.top)*scale);
		if(index>=1){
			index--;
		}
		Logger.d("x0 = "+x0+"  y0 = "+y0+"  content = "+content);
		tucao.setImage_id(images.get(index).getImage_id());
		Logger.d(index+"     "+currentPosition);
		tucao.setX(x0+"");
		tucao.setY(y0+"");
		TucaoCallBack callBack=new TucaoCallBack(tucao);
		callBack.image=images.get(index);
		new BaseAsyncTask(callBack).execute(tucao);
        return true;
	}

	@Override
	public RectF getValidRect() {
		return null;
	}

	@Override
	public RectF getUnValidRect() {
		return siv.getUnValidRect();
	}

	@Override
	public void resetScale() {
		siv.scrollRecover();
	}

	@Override
	public float getScale() {
		return 1;
	}

	/**
	 * Keeps the sent request so its text and coordinates can be drawn on success. The image field
	 * must be set after construction and before the task runs, as add does.
	 */
	private class TucaoCallBack implements BaseAsyncTask.CallBack{

		TucaoAdd tucao;
		ComicImage image;
		
		TucaoCallBack(TucaoAdd tucao) {
			this.tucao=tucao;
		}

		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			addTucaoDialog.dismiss();
			if (result!=null && result.getRes_code().equals("0")) {
				// The tucao list for the image posted on is fetched again after posting, and the new
				// tucao is drawn right away without waiting for that request.
				addInQue(image);
				Tucao tc = new Tucao();
				tc.setImage_id(image.getImage_id());
				tc.setTucao_content(tucao.getTucao_content());
				// x and y were sent as decimal strings, so they parse back to the same integers.
				tc.setX(Integer.valueOf(tucao.getX()));
				tc.setY(Integer.valueOf(tucao.getY()));
				siv.addMyTucao(image.getImage_id(), tc);
				ToastShow.showMessage("吐槽成功");
			}else if(result!=null && result.getRes_code().equals("-2")){
				ToastShow.showMessage("登录时限已过，请重新登录后再来吐槽");
			} else if (result != null) {
				ToastShow.showMessage(result.getMessage());
			}else{
				ToastShow.showMessage("吐槽失败");
			}
			tucao=null;
		}

		@Override
		public BaseResponseMessage onCreate() {
			return new TucaoAddResult();
		}
	}

}
