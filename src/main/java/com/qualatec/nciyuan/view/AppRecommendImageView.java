/*
 * Shows an app's cover image fetched through BitmapLoaderUtil, polling on the main-thread Handler
 * until a real bitmap is available. setUrl stores the app and relative URL and posts an UPDATE
 * message. handleMessage fetches the cover. While the loader still returns the default bitmap it
 * shows a placeholder logo on a light grey background; otherwise it shows the bitmap and widens
 * the view to match its aspect ratio. onDraw re-posts UPDATE every 300 ms while no real bitmap has
 * arrived, and at once if the held bitmap was recycled.
 */
package com.qualatec.nciyuan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.util.BitmapLoaderUtil;
import com.qualatec.nciyuan.vo.AppInfo;

public class AppRecommendImageView extends ImageView {
	private String url;
	private AppInfo app;
	private Bitmap mBm;

	public AppRecommendImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AppRecommendImageView(Context context) {
		this(context, null);

	}

	private void init() {

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// No real cover yet (null or the loader's default placeholder), so check again in 300 ms;
		// each draw replaces any pending message rather than adding another.
		if (mBm == null || mBm == WorkInfo.getDefaultBitmap()) {
			this.startUpdate(300);
		}

		// A recycled bitmap cannot be drawn, so drawing is skipped and a reload is posted with no
		// delay.
		if (mBm != null && mBm.isRecycled()) {
			this.startUpdate(0);
		} else {
			super.onDraw(canvas);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE:
				if (url != null) {
					mBm = BitmapLoaderUtil.getCover(app.getApk_id(),
							WorkInfo.getURL(url));
					if (mBm == WorkInfo.getDefaultBitmap()) {
						setImageResource(R.drawable.recommend_logo);
						setBackgroundColor(Color.argb(255, 238, 238, 238));
					} else {
						setScaleType(ScaleType.FIT_XY);

						setImageBitmap(mBm);
						// The cast requires the parent to be a LinearLayout; width is height *
						// bmWidth / bmHeight in integer math, e.g. 200 px tall with a 600x300
						// bitmap gives 400 px.
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
						// keep the image's aspect ratio at the view's height
						lp.width = getHeight() * mBm.getWidth()
								/ mBm.getHeight();
						setLayoutParams(lp);
					}
					invalidate();
				}
				break;
			default:
				break;
			}
		}
	};

	private void startUpdate(int delay) {
		// Removing the pending message first keeps at most one UPDATE queued.
		synchronized (this) {
			stopUpdate();
			mHandler.sendEmptyMessageDelayed(UPDATE, delay);
		}
	}

	private final int UPDATE = 1000;

	private void stopUpdate() {
		synchronized (this) {

			mHandler.removeMessages(UPDATE);
		}
	}

	public void setUrl(AppInfo app, String url) {
		this.app = app;
		this.url = url;
		startUpdate(0);
	}
}
