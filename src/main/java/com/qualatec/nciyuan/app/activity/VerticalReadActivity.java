/*
 * Shows a comic as one continuous pager of images that grows chapter by chapter. The flat images
 * list holds the pages of every loaded chapter in order, and mFirstChapterIndex and
 * mLastChapterIndex bound the loaded range inside the comic's chapter list. Reaching either end of
 * the pager requests the neighbouring chapter through BaseAsyncTask and splices its images in.
 * Each page change recomputes the current chapter and page for the menu title and preloads nearby
 * bitmaps. Taps drive a small state machine that switches between a help menu, the read menu and a
 * tucao overlay, which fetches and posts remarks pinned to image coordinates; Back stores the
 * reading position in history and favorites.
 */
package com.qualatec.nciyuan.app.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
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
import com.qualatec.nciyuan.app.adapter.VerticalReadAdapter;
import com.qualatec.nciyuan.app.dialog.RollProgressDialog;
import com.qualatec.nciyuan.app.util.ActivityStart;
import com.qualatec.nciyuan.async.FavoriteAsyncUtil;
import com.qualatec.nciyuan.db.DBFavoriteUtil;
import com.qualatec.nciyuan.db.DBUtil;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.log.Logger;
import com.qualatec.nciyuan.net.bean.BaseRequestMessage;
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
import com.qualatec.nciyuan.util.FileUtil;
import com.qualatec.nciyuan.view.AddTucaoView;
import com.qualatec.nciyuan.view.ComicGalleryViewPager;
import com.qualatec.nciyuan.view.GalleryViewPager;
import com.qualatec.nciyuan.view.ReadMenuView;
import com.qualatec.nciyuan.view.ReadTucaoView;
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

public class VerticalReadActivity extends BaseActivity implements AddTucaoView.TucaoListener {
    public static final String TAG = VerticalReadActivity.class.getSimpleName();

    /**
     * Menu states kept in mState: the help overlay, the read menu, and the tucao view with the
     * read menu hidden.
     */
    private static final int MENU_HELP_SHOW = 0, MENU_SHOW = 1, TUCAO_SHOW = 2;
    /**
     * Message codes for mHandler and the gesture listener's handler. HELP_MENU shares the value 0
     * with MENU_HELP_SHOW, but it is a message code, not a state.
     */
    private final int HELP_MENU = 0, HELP_NEXT_PAGE = 1, HELP_PRE_PAGE = 2;

    // 跳转到本页所需要的参数
    private Bundle mBundle;
    // 漫画实体
    private Comic mComic;
    // 当前章节ID
    private String mCurrentCharpterId;
    // 第一页的索引，从0开始
    private int mCurrentPage;
    // 当前章节
    private Chapter mCurrentCharpter;
    // 加载下一章或者上一章的任务
    private BaseAsyncTask mGetCharpterDetailTask;
    private GetChapterComic mGetChapterDetailMessage;
    private int mNextChapterLoader, mPreChapterLoader;

    private GestureDetector mGestureDetector;

    private AlertDialog addTucaoDialog;

    private ComicGalleryViewPager vp_content;
    private ImageView iv_direct;

    // 时间电池布局
    private ImageView iv_current_battery;
    private TextView tv_current_time;
    private LinearLayout ll_time_battery;

    /**
     * Main-thread handler that initReadMenu also hands to the read menu view. HELP_MENU toggles
     * the menu state, HELP_NEXT_PAGE and HELP_PRE_PAGE step the pager by one, the DIRECT codes
     * blink the reading-direction hint, and INVALI drives a refresh loop.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case HELP_MENU:
                    changeMenuVisState();
                    setMenuVis(mState);
                    break;
                case HELP_NEXT_PAGE:
                    vp_content.setCurrentItem(vp_content.getCurrentItem() + 1);
                    break;
                case HELP_PRE_PAGE:
                    vp_content.setCurrentItem(vp_content.getCurrentItem() - 1);
                    break;
                // Blink cycle in which arg1 counts finished blinks. Starting from DIRECT_SHOW with
                // arg1 0, the hint shows for 1000 ms, hides with arg1 1 and reappears after 500
                // ms. This repeats until the hide carrying arg1 3 ends it, so the hint appears
                // three times.
                case DIRECT_SHOW:
                    iv_direct.setVisibility(View.VISIBLE);
                    Message hide = mHandler.obtainMessage(DIRECT_HIDE, msg.arg1 + 1, 0);
                    mHandler.sendMessageDelayed(hide, 1000);
                    break;
                case DIRECT_HIDE:
                    iv_direct.setVisibility(View.GONE);
                    if (msg.arg1 < 3) {
                        Message show = mHandler.obtainMessage(DIRECT_SHOW, msg.arg1, 0);
                        mHandler.sendMessageDelayed(show, 500);
                    }
                    break;
                // Self-rescheduling refresh: while running, it posts itself every 200 ms, redraws
                // the pager's pages and updates the clock. It is removed on pause, on destroy and
                // while the pager scrolls, and it restarts on resume and after a page settles.
                case INVALI:
                    mHandler.sendEmptyMessageDelayed(INVALI, 200);
                    vp_content.getAdapter().notifyDataSetChanged();
                    updateTime();
                    break;
            }
        }
    };

    private ReadMenuView rmv_menu;
    private ReadTucaoView rtv_tucao;

    /**
     * These are constant ints, so the handler above can use them as case labels even though they
     * are declared after it.
     */
    private final int DIRECT_SHOW = 121, DIRECT_HIDE = 122;
    /**
     * Set on the first switch into TUCAO_SHOW, so the direction hint blinks only once per activity
     * instance.
     */
    private boolean isNotified = false;

    /**
     * Battery icons from empty to full. onBatteryInfoReceiver picks one by rounding the level to
     * the nearest quarter.
     */
    private final int[] battery_ids = new int[] { R.drawable.battery_0, R.drawable.battery_25, R.drawable.battery_50, R.drawable.battery_75, R.drawable.battery_100 };

    /**
     * Registered in onCreate and unregistered in onDestroy. The battery broadcast is sticky, so
     * registering delivers the current level at once; a missing "level" extra reads as 0 and shows
     * the empty icon.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra("level", 0);
                onBatteryInfoReceiver(level);
            }
        }
    };

    /**
     * The gesture detector must exist before dispatchTouchEvent runs, and initData must fill the
     * comic, chapter and images before initView builds the pager from them. A saved "bright" value
     * wins over the system brightness. Either value is on a 0 to 255 scale and is divided by 255
     * for the window, so 128 gives about 0.50.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ncy_activity_read);
        mGestureDetector = new GestureDetector(this, mSimpleOnGestureListener);
        WorkInfo.put("orientation", 1);
        initData();
        initView();
        String bright = WorkInfo.getString("bright");
        if (!bright.equals("")) {
            mBrightNess = Integer.valueOf(bright);
        } else {
            mBrightNess = getScreenBrightness();
        }
        setBrightness(mBrightNess / 255.0F);
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Restarts the INVALI refresh loop. Removing it first keeps a second copy from running if one
     * is already queued.
     */
    protected void onResume() {
        super.onResume();
        mHandler.removeMessages(INVALI);
        mHandler.sendEmptyMessage(INVALI);
    };

    /**
     * Stops the refresh loop while the activity is not in front.
     */
    protected void onPause() {
        super.onPause();
        mHandler.removeMessages(INVALI);
    };

    /**
     * While a tucao is being added, Back only closes that editor. Otherwise it replaces the
     * comic's history entry with the current chapter and the page index within that chapter. If
     * the comic is a favorite whose state is not -1, it also updates the favorite's time, chapter
     * and image id. For a user id other than "nciyuan" with "allow_synchro" on, it sends the
     * favorite to the server before closing.
     */
    @Override
    public void onBackPressed() {
        if (rtv_tucao.isAdding()) {
            rtv_tucao.hidMenu();
        } else {
            History history = new History();
            history.setComic(mComic);
            history.setId(mComic.getComic_id());
            history.setLast_read_chapter(mCurrentCharpter);
            // getPosition turns the flat pager index into an index inside its chapter; page 25
            // over loaded chapters of 20 and 15 images gives 5.
            history.setImage_index(getPosition(currentPosition));
            DBFavoriteUtil.deleteHistory(mComic);
            DBFavoriteUtil.create(history);

            Favorite favorite = DBFavoriteUtil.getFavoriteForComic(mComic);
            if (favorite != null && favorite.getState() != -1 && mCurrentCharpter != null) {
                favorite.update_time();
                favorite.setLast_read_chapter(mCurrentCharpter);
                // Uses the same in-chapter index to pick the image of mCurrentCharpter, which
                // initTitle keeps in step with the page shown.
                favorite.setImage_id(mCurrentCharpter.getImage_list().get(getPosition(currentPosition)).getImage_id());
                DBFavoriteUtil.update(favorite);
                if (!NciyuanUserInfo.getUser().getUserID().equals("nciyuan") && WorkInfo.getBoolean("allow_synchro")) {
                    FavoriteAsyncUtil.updateFavorite(favorite);
                }
            }
            super.onBackPressed();
        }
    };

    /**
     * Stops the refresh loop before teardown so no INVALI message reaches the pager afterwards. It
     * then drops all cached bitmaps and sets the shared cache size back to 5, the value the
     * preloader in onPageSelected reads.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(batteryReceiver);
        mHandler.removeMessages(INVALI);
        BitmapCacheUtil.clearAllBitmap();
        BitmapCacheUtil.cache_size = 5;
        super.onDestroy();
    };

    /**
     * With the "volume_flip" setting on, volume down moves forward one page and volume up moves
     * back one, counted from currentPosition. Returning true consumes the key, so the volume does
     * not change. Other keys, or the setting off, fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (WorkInfo.getBoolean("volume_flip")) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                vp_content.setCurrentItem(currentPosition + 1);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                vp_content.setCurrentItem(currentPosition - 1);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // 加漫画翻页的监听
    GalleryViewPager.OnLimitDisplay mOnLimitDisplay = new GalleryViewPager.OnLimitDisplay() {

        // Called when the reader pushes past the first page. If a load is already running, it only
        // reopens the wait dialog; at the comic's first chapter, a toast says nothing comes
        // before. Otherwise it requests the chapter before mFirstChapterIndex, and isPreLoading
        // blocks a second request until the result callback clears it.
        @Override
        public void onHeader(final GalleryViewPager viewPager) {
            if (isPreLoading) {
                RollProgressDialog.showNetDialog(VerticalReadActivity.this, "正在加载前一章,请稍后");
            } else if (mFirstChapterIndex == 0) {
                ToastShow.showMessage("前面已经没有了");
            } else {
                RollProgressDialog.showNetDialog(VerticalReadActivity.this, "正在加载前一章,请稍后");
                isPreLoading = true;
                mGetCharpterDetailTask = new BaseAsyncTask(mPreChapterLoaderCallBack);
                mGetChapterDetailMessage = new GetChapterComic();
                mGetChapterDetailMessage.setChapter_id(mCharpterSnaps.get(mFirstChapterIndex - 1).getChapter_id());
                mGetCharpterDetailTask.execute(mGetChapterDetailMessage);
            }

        }

        // Called when the reader pushes past the last page. While the next chapter is loading, it
        // only shows the wait dialog. If the last loaded chapter is the comic's last, it opens
        // GuessULikeActivity with the comic and current chapter and then runs onBackPressed, which
        // saves history and closes this screen. Otherwise it requests the chapter after
        // mLastChapterIndex.
        @Override
        public void onFooter(GalleryViewPager viewPager) {
            if (isNextLoading) {
                RollProgressDialog.showNetDialog(VerticalReadActivity.this, "正在加载下一章,请稍后");
            } else if (mLastChapterIndex == mComic.getChapters().size() - 1) {
                Intent intent = new Intent(VerticalReadActivity.this, GuessULikeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("comic", mComic);
                bundle.putParcelable("chapter", mCurrentCharpter);
                intent.putExtras(bundle);
                startActivity(intent);
                onBackPressed();
            } else {
                RollProgressDialog.showNetDialog(VerticalReadActivity.this, "正在加载下一章,请稍后");
                isNextLoading = true;
                mGetCharpterDetailTask = new BaseAsyncTask(mNextChapterLoaderCallBack);
                mGetChapterDetailMessage = new GetChapterComic();
                mGetChapterDetailMessage.setChapter_id(mCharpterSnaps.get(mLastChapterIndex + 1).getChapter_id());
                mGetCharpterDetailTask.execute(mGetChapterDetailMessage);
                Logger.d("mNextChapterLoaderCallBack onRequest");
            }

        }
    };

    /**
     * Result of loading the chapter before the loaded range. On code "0" it saves the chapter and
     * moves mFirstChapterIndex down by one. It then inserts the images at the front of images, the
     * Chapter at the front of mChapters, and the Chapter in mCharpterMap under the new first
     * index, so the three stay aligned.
     */
    BaseAsyncTask.CallBack mPreChapterLoaderCallBack = new BaseAsyncTask.CallBack() {

        @Override
        public BaseResponseMessage onCreate() {
            return new GetChapterComicResult();
        }

        @Override
        public void onResult(BaseResponseMessage result, String messageId) {
            if (result != null && result.getRes_code().equals("0")) {
                GetChapterComicResult comicResult = (GetChapterComicResult) result;
                Chapter chapter = comicResult.getChapter();
                DBUtil.createOrUpdate(chapter);
                mFirstChapterIndex--;
                images.addAll(0, chapter.getImage_list());
                mChapters.add(0, chapter);
                mCharpterMap.put(mFirstChapterIndex, chapter);
                vp_content.getAdapter().notifyDataSetChanged();
                // Prepending shifts every page, so the pager jumps by the new chapter's image
                // count to keep the same image on screen. With currentPosition 0 and an 18-image
                // chapter added, item 18 is selected without animation.
                vp_content.setCurrentItem(chapter.getImage_num() + currentPosition, false);
            }
            // The flag and dialog are reset on failure too, so the next arrival at page 0 can
            // retry.
            isPreLoading = false;
            RollProgressDialog.dismissNetDialog(VerticalReadActivity.this);
        }

    };

    /**
     * Result of loading the chapter after the loaded range. It appends the chapter and its images
     * and raises mLastChapterIndex, leaving all earlier indices unchanged.
     */
    BaseAsyncTask.CallBack mNextChapterLoaderCallBack = new BaseAsyncTask.CallBack() {

        @Override
        public BaseResponseMessage onCreate() {
            return new GetChapterComicResult();
        }

        @Override
        public void onResult(BaseResponseMessage result, String messageId) {
            if (result != null && result.getRes_code().equals("0")) {
                GetChapterComicResult comicResult = (GetChapterComicResult) result;
                Chapter chapter = comicResult.getChapter();
                DBUtil.createOrUpdate(chapter);
                mChapters.add(chapter);
                mLastChapterIndex++;
                images.addAll(chapter.getImage_list());
                mCharpterMap.put(mLastChapterIndex, chapter);
                // Appending does not move existing pages. The item read just before the refresh is
                // therefore set again, without animation, once the adapter knows the new count.
                int currentPosition = vp_content.getCurrentItem();
                vp_content.getAdapter().notifyDataSetChanged();
                vp_content.setCurrentItem(currentPosition, false);
            }
            // Cleared whatever the result, so a later visit to the last page or the footer can
            // retry.
            isNextLoading = false;
            RollProgressDialog.dismissNetDialog(VerticalReadActivity.this);
        }
    };

    /**
     * Distance in pixels between the first two pointers; points 6 apart on x and 8 apart on y give
     * 10. The event must carry at least two pointers.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * For any request code, a RESULT_OK answer with extras restarts the reader at the chapter
     * index given by "position", from page 0, and closes this instance. A missing "position" reads
     * as 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    int position = bundle.getInt("position");
                    Intent intent = new Intent();
                    Bundle bund = new Bundle();
                    bund.putInt("chapter_index", position);
                    bund.putSerializable("comic", mComic);
                    bund.putInt("page", 0);
                    intent.putExtras(bund);
                    ActivityStart.startReadActivity(VerticalReadActivity.this, intent);
                    finish();
                }
            }
        }
    }

    /**
     * Message code of the refresh loop driven by mHandler.
     */
    final int INVALI = 12121;

    /**
     * True once a second finger lands more than 10 px from the first, and reset on each new first
     * touch. The tap handlers ignore the gesture while it is set, so a two-finger touch does not
     * flip pages or open menus.
     */
    private boolean isMultTouch = false;

    /**
     * Children handle the event first. The gesture detector then sees every event whether or not a
     * child consumed it, so menu taps and page taps are recognised across the whole screen. The
     * value returned is the children's result only.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean res = super.dispatchTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            isMultTouch = false;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            if (spacing(ev) > 10f) {
                isMultTouch = true;
            }
            break;
        }
        return res;
    };

    /**
     * Reads the launch extras; the "chapter" extra must be present, since its id is read at once.
     * The loaded range starts as that one chapter. First, last and current indices all equal
     * "chapter_index", a position in the comic's chapter list, and images, mChapters and
     * mCharpterMap each hold just that chapter.
     */
    private void initData() {
        mBundle = getIntent().getExtras();
        if (mBundle == null) {
            mBundle = new Bundle();
        }
        mComic = (Comic) mBundle.getSerializable("comic");
        mCurrentPage = mBundle.getInt("page");
        mCurrentCharpter = mBundle.getParcelable("chapter");
        mCurrentCharpterId = mCurrentCharpter.getChapter_id();
        mFirstChapterIndex = mBundle.getInt("chapter_index");
        mLastChapterIndex = mFirstChapterIndex;
        mCurrentChapterIndex = mFirstChapterIndex;
        mCharpterSnaps = mComic.getChapters();
        images.addAll(mCurrentCharpter.getImage_list());
        mChapters.add(mCurrentCharpter);
        mCharpterMap.put(mFirstChapterIndex, mCurrentCharpter);
    }

    /**
     * The read menu is set up first because the page listeners and initTitle write into it. The
     * page margin is 10 dp in pixels, so 20 px at density 2. The pager starts at the "page" extra,
     * an index inside the first chapter, which equals the flat index while only that chapter is
     * loaded.
     */
    private void initView() {
        initReadMenu();
        vp_content = (ComicGalleryViewPager) findViewById(R.id.vp_content);
        vp_content.setPageMargin((int) (10 * WorkInfo.getDisplayMetrics().density));
        vp_content.setOnPageSelectedListener(mOnPageSelectedListener);
        vp_content.setOnLimitDisplay(mOnLimitDisplay);
        vp_content.setAdapter(new VerticalReadAdapter(this, images, mComic));
        vp_content.setOnPageListener(mOnPageChangeListener);
        vp_content.setCurrentItem(mCurrentPage);
        initReadTucao();
        iv_direct = (ImageView) findViewById(R.id.iv_direct);
        initTimeAndBattery();
        initReadDirect();
        initTitle(mCurrentCharpter.getImage_num(), mCurrentPage, mCurrentCharpter);
    }

    /**
     * A read_order of "1" picks the right-hand hint image and any other value the left-hand one.
     * The hint stays hidden until the first blink.
     */
    private void initReadDirect() {
        iv_direct = (ImageView) findViewById(R.id.iv_direct);
        if (mComic.getRead_order().equals("1")) {
            iv_direct.setImageResource(R.drawable.read_notice_right);
        } else {
            iv_direct.setImageResource(R.drawable.read_notice_left);
        }
        iv_direct.setVisibility(View.GONE);
    }

    /**
     * The time and battery row appears only when "show_time_power" is on. The clock is filled at
     * once, and after that by the refresh loop.
     */
    private void initTimeAndBattery() {
        iv_current_battery = (ImageView) findViewById(R.id.iv_current_battery);
        tv_current_time = (TextView) findViewById(R.id.tv_current_time);
        ll_time_battery = (LinearLayout) findViewById(R.id.ll_time_battery);
        ll_time_battery.setVisibility(WorkInfo.getBoolean("show_time_power") ? View.VISIBLE : View.GONE);
        updateTime();
    }

    /**
     * Formats the time as hours and zero-padded minutes on a 24-hour clock, such as 9:05 or 21:40;
     * the hours are not padded.
     */
    private void updateTime() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        String minuteText = minute < 10 ? "0" + minute : "" + minute;
        tv_current_time.setText(hour + ":" + minuteText);
    }

    /**
     * Treats the level as a percentage and picks the nearest quarter icon. A level of 70 is at
     * least 62.5, so it shows battery_ids[3]; 10 falls below 12.5 and shows the empty icon.
     * Nothing happens while the image view is not bound.
     */
    private void onBatteryInfoReceiver(int level) {
        if (iv_current_battery != null) {
            int drawableId;
            if (level >= 87.5) {
                drawableId = battery_ids[4];
            } else if (level >= 62.5) {
                drawableId = battery_ids[3];
            } else if (level >= 37.5) {
                drawableId = battery_ids[2];
            } else if (level >= 12.5) {
                drawableId = battery_ids[1];
            } else {
                drawableId = battery_ids[0];
            }
            iv_current_battery.setImageDrawable(getResources().getDrawable(drawableId));
        }
    }

    /**
     * Sets this window's brightness on a 0 to 1 scale; the system setting is left unchanged.
     */
    public void setBrightness(float brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
    }

    /**
     * System brightness on a 0 to 255 scale, or 255 if the setting cannot be read.
     */
    private int getScreenBrightness() {
        int screenBrightness = 255;
        try {
            screenBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
        }
        return screenBrightness;
    }

    /**
     * Last brightness on the 0 to 255 scale, taken from the saved value, the system value or the
     * slider.
     */
    private int mBrightNess = 0;

    private SeekBar.OnSeekBarChangeListener mOnBrightnessOnChanged = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // Only user drags count. Moving the slider turns off the system-brightness checkbox and
        // its saved flag, then stores and applies progress plus 2. The lowest position therefore
        // gives 2, or 2/255 of full brightness, and never zero.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                CheckBox checkBox = rmv_menu.getSysAllowCheckBox();
                if (checkBox.isChecked()) {
                    WorkInfo.put("isLightChecked", false);
                    checkBox.setChecked(false);
                }
                mBrightNess = progress + 2;
                WorkInfo.put("bright", mBrightNess + "");
                float brightness = mBrightNess * 1.0F / 255.0F;
                setBrightness(brightness);
            }
        }
    };

    /**
     * Binds the read menu and starts it visible in help mode, which matches the initial mState.
     * The back button runs the same save path as the Back key, while the directory button closes
     * the activity without saving history.
     */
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
        rmv_menu.setOnDirectoryListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Page slider: progress is a page inside the current chapter. It adds the image counts of the
     * loaded chapters before that chapter, found in mChapters at offset i minus
     * mFirstChapterIndex. With first 4, current 6 and earlier chapters of 20 and 15 images, the
     * sum is 35, so progress 3 selects item 38.
     */
    SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                Logger.i("ChapterIndex", "mFirstChapterIndex->" + mFirstChapterIndex + "  " + mCharpterSnaps.get(mFirstChapterIndex).getChapter_name());
                Logger.i("ChapterIndex", "mCurrentChapterIndex->" + mCurrentChapterIndex + "  " + mCharpterSnaps.get(mCurrentChapterIndex).getChapter_name());
                Logger.i("ChapterIndex", "mLastChapterIndex->" + mLastChapterIndex + "  " + mCharpterSnaps.get(mLastChapterIndex).getChapter_name());
                int preChapterTotalPage = 0;
                for (int i = mFirstChapterIndex; i < mCurrentChapterIndex; i++) {
                    preChapterTotalPage += mChapters.get(i - mFirstChapterIndex).getImage_list().size();
                }
                vp_content.setCurrentItem(preChapterTotalPage + progress, false);
            }
        };
    };

    /**
     * Pauses the refresh loop while a page moves and restarts it one second after a page is chosen
     * or the scroll comes to rest.
     */
    ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        public void onPageSelected(int position) {
            mHandler.removeMessages(INVALI);
            mHandler.sendEmptyMessageDelayed(INVALI, 1000);
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mHandler.removeMessages(INVALI);
        }

        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                mHandler.removeMessages(INVALI);
                mHandler.sendEmptyMessageDelayed(INVALI, 1000);
            } else {
                mHandler.removeMessages(INVALI);
            }
        }
    };

    /**
     * Flat index in images of the page last selected. Tucao requests, Back and the volume keys
     * read it.
     */
    private int currentPosition = 0;

    /**
     * Runs on every page change. At the last page it starts loading the next chapter, and at page
     * 0 the previous one, unless that side is already loading or is at the comic's edge. It then
     * records the position, fetches tucaos if that mode is on, finds which loaded chapter holds
     * the page for the title, and preloads bitmaps around it.
     */
    GalleryViewPager.OnPageSelectedListener mOnPageSelectedListener = new GalleryViewPager.OnPageSelectedListener() {

        @Override
        public void onPageSelected(final int position) {
            if (position == images.size() - 1) {
                if (!isNextLoading && mLastChapterIndex < mCharpterSnaps.size() - 1) {
                    isNextLoading = true;
                    mGetCharpterDetailTask = new BaseAsyncTask(mNextChapterLoaderCallBack);
                    mGetChapterDetailMessage = new GetChapterComic();
                    mGetChapterDetailMessage.setChapter_id(mCharpterSnaps.get(mLastChapterIndex + 1).getChapter_id());
                    mGetCharpterDetailTask.execute(mGetChapterDetailMessage);
                    Logger.d("mNextChapterLoaderCallBack onRequest");
                }
            } else if (position == 0) {
                if (!isPreLoading && mFirstChapterIndex != 0) {
                    isPreLoading = true;
                    mGetCharpterDetailTask = new BaseAsyncTask(mPreChapterLoaderCallBack);
                    mGetChapterDetailMessage = new GetChapterComic();
                    mGetChapterDetailMessage.setChapter_id(mCharpterSnaps.get(mFirstChapterIndex - 1).getChapter_id());
                    mGetCharpterDetailTask.execute(mGetChapterDetailMessage);
                }
            }
            currentPosition = position;

            Logger.d("当前展示的页数：" + position);
            if (tucaoShow) {
                /** 若吐槽模式开启 则开始请求吐槽 */
                requestGetTucao(images.get(position));
            }

            // Walks the loaded chapters, adding their sizes until the running sum passes the
            // position. lastSum ends as the page count before that chapter, and index as its
            // offset in mChapters. With first 4 and chapters of 20 and 15 images, position 25
            // stops at chapter 5 with index 1, and the page is 25 minus 20, or 5.
            int lastSum = 0;
            int sum = 0;
            int index = -1;
            mCurrentChapterIndex = -1;
            for (int i = mFirstChapterIndex; i <= mLastChapterIndex; i++) {
                index++;
                int num = mCharpterMap.get(i).getImage_list().size();
                sum += num;
                if (sum >= position + 1) {
                    mCurrentChapterIndex = i;
                    break;
                } else {
                    lastSum = sum;
                }
            }
            if (index >= 0) {
                // 整体加载
                Logger.d("当前章节索引" + index);
                Logger.d("ChapterIndex", "mFirstChapterIndex->" + mFirstChapterIndex + "  " + mCharpterSnaps.get(mFirstChapterIndex).getChapter_name());
                Logger.d("ChapterIndex", "mCurrentChapterIndex->" + mCurrentChapterIndex + "  " + mCharpterSnaps.get(mCurrentChapterIndex).getChapter_name());
                Logger.d("ChapterIndex", "mLastChapterIndex->" + mLastChapterIndex + "  " + mCharpterSnaps.get(mLastChapterIndex).getChapter_name());
                Chapter currentChapter;
                int totalSize = mChapters.get(index).getImage_list().size();
                int currentPage = position - lastSum;
                if (mCurrentChapterIndex == -1) {
                    currentPage = totalSize;
                    currentChapter = mCharpterSnaps.get(index);
                } else {
                    currentChapter = mCharpterSnaps.get(mCurrentChapterIndex);
                }
                initTitle(totalSize, currentPage, currentChapter);

                // Publishes the file path of the shown image to the bitmap cache before the
                // preload starts.
                BitmapCacheUtil.currentImagePath = FileUtil.getImageSavePath(mComic.getComic_id(), images.get(position).getChapter_id(), WorkInfo.getURL(images.get(position).getImage_url()));
                Logger.d("当前——" + BitmapCacheUtil.currentImagePath);
                // Preloads on a background thread from the outside in: pages 3 away when the cache
                // size is 6 or more, then pages 2 away when it is 4 or more, then the neighbours,
                // and finally the shown page. Calls are spaced by 10 ms pauses. With a cache size
                // of 5 the order is position minus 2, plus 2, minus 1, plus 1, then the page
                // itself.
                AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {

                    @Override
                    protected Void doInBackground(Integer... params) {
                        int position = params[0];
                        int size = BitmapCacheUtil.cache_size;
                        if (size >= 6) {
                            int index = position - 3;
                            load(index);
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            index = position + 3;
                            load(index);
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        if (size >= 4) {
                            int index = position - 2;
                            load(index);
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            index = position + 2;
                            load(index);
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        int index = position - 1;
                        load(index);
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        index = position + 1;
                        load(index);
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        load(position);
                        return null;
                    }
                };

                task.execute(position);
            }
        }

        // Prefers a non-blank real_image_url, which is fetched through BitmapLoaderUtil_Read after
        // setting its shared capture_url. Otherwise image_url is expanded by WorkInfo.getURL and
        // fetched through BitmapLoaderUtil.
        private void load(int position) {
            // Indices below 0 or at or past the end are ignored.
            if (position >= 0 && position < images.size()) {
                String url = images.get(position).getImage_url();
                String realImageUrl = images.get(position).getReal_image_url();
                String url_final;
                if (!(realImageUrl == null || realImageUrl.trim().equals(""))) {
                    url_final = realImageUrl;
                    BitmapLoaderUtil_Read.capture_url = images.get(position).getCapture_url();
                    BitmapLoaderUtil_Read.getBitmap(mComic.getComic_id(), images.get(position).getChapter_id(), url_final);
                } else {
                    url_final = WorkInfo.getURL(url);
                    BitmapLoaderUtil.getBitmap(mComic.getComic_id(), images.get(position).getChapter_id(), url_final);
                }
            }
        }
    };

    /**
     * Keyed by the chapter's index in the comic's chapter list, with one entry for each index from
     * mFirstChapterIndex to mLastChapterIndex.
     */
    private Map<Integer, Chapter> mCharpterMap = new HashMap<Integer, Chapter>();
    /**
     * Indices into mCharpterSnaps. mLastChapterIndex is the last loaded chapter, and
     * mCurrentChapterIndex is the one holding the shown page, or -1 when no loaded chapter covers
     * it.
     */
    private int mCurrentChapterIndex, mLastChapterIndex;
    /**
     * Loaded chapters in reading order; entry k is chapter mFirstChapterIndex plus k.
     */
    private List<Chapter> mChapters = new ArrayList<Chapter>();
    /**
     * The comic's full chapter list, from which the chapter ids to load are taken.
     */
    private List<Chapter> mCharpterSnaps = new ArrayList<Chapter>();
    private int mFirstChapterIndex;

    /**
     * Pages of all loaded chapters joined in chapter order. The adapter is built with this list
     * and is notified after each splice.
     */
    private List<ComicImage> images = new ArrayList<ComicImage>();
    private int mState = MENU_HELP_SHOW;
    /**
     * Set while a request for the previous or next chapter is in flight, so that neither the pager
     * edges nor onPageSelected sends a second one.
     */
    private boolean isPreLoading, isNextLoading;

    /**
     * Makes the loaded chapter with the same id as currentChapter the current one, and leaves
     * mCurrentCharpter unchanged if none matches. It then shows that chapter's name, with the page
     * and total, in the menu.
     */
    protected void initTitle(int totalSize, int currentPage, Chapter currentChapter) {
        for (Chapter chapter : mChapters) {
            if (currentChapter.getChapter_id().equals(chapter.getChapter_id())) {
                mCurrentCharpter = chapter;
                break;
            }
        }
        rmv_menu.setChapter(mComic, mCurrentCharpter);
        rmv_menu.setTitle(totalSize, currentPage, mCurrentCharpter.getChapter_name());
    }

    /**
     * Does the same walk as onPageSelected but returns only the page inside its chapter. A
     * position past the loaded pages gives the position minus the total, and with no chapter in
     * the loaded range the result is 1.
     */
    public int getPosition(int position) {
        int lastSum = 0;
        int sum = 0;
        int index = -1;
        for (int i = mFirstChapterIndex; i <= mLastChapterIndex; i++) {
            index++;
            int num = mCharpterMap.get(i).getImage_list().size();
            sum += num;
            if (sum > position) {
                break;
            } else {
                lastSum = sum;
            }
        }
        int ret;
        if (index < 0) {
            ret = 1;
        } else {
            Logger.d("当前章节索引" + index);
            ret = position - lastSum;
        }
        return ret;
    }

    /** 初始化吐槽界面 */
    private void initReadTucao() {
        // The tucao view starts hidden with its editor closed. Its page buttons step through the
        // tucaos of the shown image, and this activity serves as its TucaoListener.
        rtv_tucao = (ReadTucaoView) findViewById(R.id.vg_tucao);
        rtv_tucao.setVisibility(View.GONE);
        rtv_tucao.hidMenu();
        rtv_tucao.setPreTucaoPageOnClickListener(mOnPrePageListener);
        rtv_tucao.setNextTucaoPageOnClickListener(mOnNextPageListener);
        rtv_tucao.setOnTucaoDisplayChangedListener(mOnDisplayChangedListener);
        rtv_tucao.setTucaoListener(this);
    }

    /** 是否开启吐槽模式 true 为开启 */
    private boolean tucaoShow = false;

    ReadTucaoView.OnTucaoDisplayChangedListener mOnDisplayChangedListener = new ReadTucaoView.OnTucaoDisplayChangedListener() {
        @Override
        public void onDisplayChanged(boolean show) {
            // Mirrors the mode into the adapter. When the mode is turned on, it requests the shown
            // image's tucaos only if none are cached for that image id yet.
            tucaoShow = show;/** 记录状态 */
            VerticalReadAdapter adapter = vp_content.getAdapter();
            if (adapter != null) {// 同步状态
                adapter.setTucaoShow(show);
            }
            /** 如果吐槽模式开启 并且没有请求过当前图片 的吐槽时 请求一次 吐槽 */
            if (tucaoShow && (tucao_list_map.get(images.get(currentPosition).getImage_id()) == null)) {
                requestGetTucao(images.get(currentPosition));
            }
        }
    };
    /** 吐槽界面底部两侧的点击事件 */
    View.OnClickListener mOnNextPageListener = new View.OnClickListener() {
        // Shows the next page of tucaos on the image the pager currently holds; mOnPrePageListener
        // below goes the other way.
        @Override
        public void onClick(View v) {
            vp_content.mCurrentView.getImageView().showNextPageTucao();
        }

    };
    View.OnClickListener mOnPrePageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            vp_content.mCurrentView.getImageView().showPrePageTucao();
        }
    };

    public void addTucao(Tucao tucao, PointF point) {
    }

    public RectF getRect() {
        return vp_content.mCurrentView.getImageView().getOrig_Rect();
    }

    // 检查是否在任务列表当中
    private boolean checkHasIn(ComicImage comicImage) {
        return false;// 不检查
    }

    /** 向任务列表添加一条记录 获取该图片的所有吐槽 */
    private void addInQue(ComicImage comicImage) {
        // Sends one request per call. The result goes to getTucaoTaskCallBack, which matches it to
        // an image by the id in the response.
        TucaoByImage message = new TucaoByImage();
        message.setImage_id(comicImage.getImage_id());
        new BaseAsyncTask(getTucaoTaskCallBack).execute(message);
    }

    /** 当切换图片时 同时请求本图片的所有吐槽 */
    private void requestGetTucao(ComicImage comicImage) {
        // checkHasIn returns false, so every call sends a new request.
        if (!checkHasIn(comicImage)) {
            addInQue(comicImage);
        }
    }

    private BaseAsyncTask runningTucaoTask;// 正在进行的 获取吐槽任务
    private BaseAsyncTask waitingGetTucaoTask;// 等待开始的 获取吐槽任务
    private BaseAsyncTask prepareGetTucaoTask;// 准备获取吐槽任务
    /**
     * Tucao lists by image id, filled from successful responses. They let the mode switch skip a
     * second request for an image.
     */
    private HashMap<String, List<Tucao>> tucao_list_map = new HashMap<String, List<Tucao>>();

    BaseAsyncTask.CallBack getTucaoTaskCallBack = new BaseAsyncTask.CallBack() {
        @Override
        public void onResult(BaseResponseMessage result, String messageId) {
            // Failed or non-zero replies are dropped silently. A successful reply updates the
            // adapter's view for that image and the cache.
            if (result != null && result.getRes_code().equals("0")) {
                TucaoByImageResult r = (TucaoByImageResult) result;
                List<Tucao> tucao_list = r.getTucao_list();
                /** 刷新viewpager 的数据 获得tucaolist的时候需要哪个view就刷新对应view的tucao数目 */
                vp_content.getAdapter().addTucaos(r.getImage_id(), tucao_list);
                tucao_list_map.put(r.getImage_id(), tucao_list);

            }
        }

        @Override
        public BaseResponseMessage onCreate() {
            return new TucaoByImageResult();
        }
    };

    /**
     * Posts a new tucao at view coordinates x and y on the shown image, tagged with the current
     * chapter and user, behind a dialog that cannot be cancelled. The request is kept in the tucao
     * field so the result callback can rebuild it locally. Returns true as soon as the request
     * starts.
     */
    @Override
    public boolean add(String content, int x, int y) {
        addTucaoDialog = RollProgressDialog.showNetDialog(this);
        addTucaoDialog.setCancelable(false);
        tucao = new TucaoAdd();
        tucao.setChapter_id(mCurrentCharpter.getChapter_id());
        tucao.setComic_id(mComic.getComic_id());
        tucao.setImage_id(images.get(currentPosition).getImage_id());
        tucao.setNick_name(NciyuanUserInfo.getUser().getUserName());
        tucao.setUser_id(NciyuanUserInfo.getUser().getUserID());
        tucao.setTucao_content(content);
        tucao.setX(x + "");
        tucao.setY(y + "");
        new BaseAsyncTask(addTucaoCallBack).execute(tucao);
        return true;
    }

    private TucaoAdd tucao;
    /**
     * Closes the dialog first in every case. Code "0" refetches the image's tucaos and draws the
     * new one on the current view at once, and "-2" asks the user to log in again. Other codes
     * show the server's message, and no reply shows a generic failure. The stored request is
     * cleared afterwards.
     */
    BaseAsyncTask.CallBack addTucaoCallBack = new BaseAsyncTask.CallBack() {
        @Override
        public void onResult(BaseResponseMessage result, String messageId) {
            addTucaoDialog.dismiss();
            if (result != null && result.getRes_code().equals("0")) {
                addInQue(images.get(currentPosition));
                Tucao tc = new Tucao();
                tc.setImage_id(images.get(currentPosition).getImage_id());
                tc.setTucao_content(tucao.getTucao_content());
                tc.setX(Integer.valueOf(tucao.getX()));
                tc.setY(Integer.valueOf(tucao.getY()));
                vp_content.mCurrentView.getImageView().addMyTucaos(tc);
                ToastShow.showMessage("吐槽成功");
            } else if (result != null && result.getRes_code().equals("-2")) {// 登录时限已过
                ToastShow.showMessage("登录时限已过，请重新登录后再来吐槽");
            } else {
                if (result != null) {
                    ToastShow.showMessage(result.getMessage());
                } else {
                    ToastShow.showMessage("吐槽失败");
                }
            }
            tucao = null;
        }

        @Override
        public BaseResponseMessage onCreate() {
            return new TucaoAddResult();
        }
    };

    /**
     * The area where a tucao may be placed is the original rectangle of the shown image;
     * getUnValidRect reports no excluded area.
     */
    @Override
    public RectF getValidRect() {
        return vp_content.mCurrentView.getImageView().getOrig_Rect();
    }

    @Override
    public RectF getUnValidRect() {
        return null;
    }

    /**
     * Scale resets and queries go to the image view the pager currently shows.
     */
    @Override
    public void resetScale() {
        vp_content.mCurrentView.getImageView().resetScale();
    }

    @Override
    public float getScale() {
        return vp_content.mCurrentView.getImageView().getOrig_scale();
    }

    /**
     * Tap logic for reading. isReading marks a touch that began on the menu, so the tap that ends
     * it neither turns pages nor toggles menus. Menu toggles are posted to mSimpleHandler with a
     * 200 ms delay, so a double tap or a new touch can cancel them.
     */
    GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

        boolean isReading = false;
        Handler mSimpleHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                changeMenuVisState();
                setMenuVis(mState);
            }
        };

        // Cancels any pending toggle. With the menu visible, a touch in its light area is left
        // alone, and a touch in its unfocus area, or anywhere in help mode, switches to
        // TUCAO_SHOW. Each of these cases marks the touch as reading, so the tap that follows is
        // ignored. Returning false leaves the events to the views.
        @Override
        public boolean onDown(MotionEvent e) {
            mSimpleHandler.removeMessages(HELP_MENU);
            if (rmv_menu.getVisibility() == View.VISIBLE) {
                Rect rect = rmv_menu.getUnFocusRect();
                Rect lightRect = rmv_menu.getLightRect();
                if (lightRect.contains((int) e.getX(), (int) e.getY())) {
                    isReading = true;
                    return false;
                } else if (rect.contains((int) e.getX(), (int) e.getY())) {
                    setMenuVis(TUCAO_SHOW);
                    isReading = true;
                    return false;
                } else {
                    if (mState == MENU_HELP_SHOW) {
                        setMenuVis(TUCAO_SHOW);
                        isReading = true;
                        return false;
                    }
                }
            }
            isReading = false;
            return false;
        };

        // If mState is still MENU_HELP_SHOW here, the toggle is queued for 200 ms; with the read
        // menu open, taps do nothing. In TUCAO_SHOW at 1080 px width, the left quarter up to 270
        // goes back a page. The box between 270 and 810 across and the middle half of the height
        // toggles the menu. Any other point right of 270 goes forward. Taps in the tucao view's
        // focus area turn no page.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (rmv_menu.getVisibility() == View.VISIBLE) {
                Rect lightRect = rmv_menu.getLightRect();
                if (lightRect.contains((int) e.getX(), (int) e.getY())) {
                    return false;
                };
            }
            if (isReading || isMultTouch || rtv_tucao.isAdding()) {
                return false;
            }
            Log.d(TAG, "onSingleTapUp");

            DisplayMetrics metrics = WorkInfo.getDisplayMetrics();
            if (mState == MENU_HELP_SHOW) {
                /** 当前状态是帮助模式 显示吐槽功能菜单 */
                mSimpleHandler.sendEmptyMessageDelayed(HELP_MENU, 200);
            } else {
                if (mState == MENU_SHOW) {
                    return false;
                }
                if (e.getX() > metrics.widthPixels / 4 && e.getX() < metrics.widthPixels * 3 / 4 && e.getY() > metrics.heightPixels / 4
                        && e.getY() < metrics.heightPixels * 3 / 4) {
                    mSimpleHandler.sendEmptyMessageDelayed(HELP_MENU, 200);
                } else if (e.getX() > metrics.widthPixels / 4) {
                    if (!rtv_tucao.isInFocusRect(e)) {
                        dealNextPage();
                    }
                } else if (e.getX() <= metrics.widthPixels / 4) {
                    if (!rtv_tucao.isInFocusRect(e)) {
                        vp_content.setCurrentItem(vp_content.getCurrentItem() - 1, true);
                        vp_content.invalidate();
                    }
                }
            }
            return false;
        }

        // Drops the toggle queued by the first tap and goes straight to TUCAO_SHOW, so a double
        // tap closes the menus instead of flipping them twice.
        public boolean onDoubleTap(MotionEvent e) {
            if (isReading || isMultTouch || rtv_tucao.isAdding()) {
                return false;
            }
            mSimpleHandler.removeMessages(HELP_MENU);
            setMenuVis(TUCAO_SHOW);
            return false;
        };
    };

    /**
     * From help or the read menu the next state is the tucao view, and from the tucao view it is
     * the read menu. The caller applies the new state with setMenuVis.
     */
    private void changeMenuVisState() {
        switch (mState) {
        case MENU_SHOW:
            mState = TUCAO_SHOW;
            break;
        case MENU_HELP_SHOW:
            mState = TUCAO_SHOW;
            break;
        case TUCAO_SHOW:
            mState = MENU_SHOW;
            break;
        }
    }

    /** 根据设置参数 加载菜单 */
    private void setMenuVis(int state) {
        // Stores the state and shows the matching views, so only one of the read menu and the
        // tucao view is visible. MENU_SHOW and MENU_HELP_SHOW differ only in whether the help
        // layer shows, and both pull focus to the menu.
        mState = state;
        switch (state) {
        case MENU_SHOW:
            rmv_menu.hidHelp();
            rmv_menu.setVisibility(View.VISIBLE);
            rtv_tucao.setVisibility(View.GONE);
            rmv_menu.requestFocus();
            rmv_menu.requestFocusFromTouch();
            break;
        case MENU_HELP_SHOW:
            rmv_menu.setVisibility(View.VISIBLE);
            rmv_menu.showHelp();
            rtv_tucao.setVisibility(View.GONE);
            rmv_menu.requestFocus();
            rmv_menu.requestFocusFromTouch();
            break;
        case TUCAO_SHOW:
            rmv_menu.setVisibility(View.GONE);
            rtv_tucao.setVisibility(View.VISIBLE);
            if (!isNotified) {
                isNotified = true;
                mHandler.obtainMessage(DIRECT_SHOW, 0, 0).sendToTarget();
            }
            break;
        }
    }

    private void dealShowMenu() {
        changeMenuVisState();
        setMenuVis(mState);
    }

    private void dealPrePage() {
    }

    /**
     * Moves forward one page with animation and redraws the pager.
     */
    private void dealNextPage() {
        vp_content.setCurrentItem(vp_content.getCurrentItem() + 1, true);
        vp_content.invalidate();
    }

    /**
     * Returns the image at a flat pager index across all loaded chapters. An index outside images
     * throws.
     */
    public ComicImage getPageDate(int positon) {
        return images.get(positon);
    }
}
