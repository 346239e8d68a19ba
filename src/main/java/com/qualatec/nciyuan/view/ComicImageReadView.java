/*
 * Displays one comic page in a RelativeLayout: a zoomable ComicSingleZoomView for the bitmap, plus
 * a centred progress bar with a position label above it, shown while the bitmap is missing.
 * setComicImage stores the comic and page and calls refresh, which picks a loader depending on
 * whether the page has a real image URL. While the loader keeps returning the default bitmap,
 * refresh returns false and the Handler calls it again every 200 ms. This polling is dropped when
 * the view leaves the window and resumed on attach if a page is set.
 */
package com.qualatec.nciyuan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.util.BitmapLoaderUtil;
import com.qualatec.nciyuan.util.BitmapLoaderUtil_Read;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.ComicImage;

public class ComicImageReadView extends RelativeLayout {

	/**
	 * Message 0 is the only one used; it is re-posted only while refresh fails, so the loop ends
	 * at the first successful load.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// retry until the image has been loaded
			if (!ComicImageReadView.this.refresh()) {
				mHandler.sendEmptyMessageDelayed(0, 200);
			}
		};
	};

	protected ComicSingleZoomView mImageView;
	protected ProgressBar mProgressBar;
	protected TextView mTextView;
	protected Context mContext;
	private ComicImage mComicImage;
	private Comic mComic;

	public ComicSingleZoomView getImageView() {
		return mImageView;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// 重新显示时继续等待图片
		if (mComicImage != null && !mHandler.hasMessages(0)) {
			mHandler.sendEmptyMessageDelayed(0, 200);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// 页面移除后不再等待图片
		mHandler.removeMessages(0);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

	}

	/**
	 * Returns false only when the chosen loader hands back WorkInfo's default bitmap, meaning the
	 * page is not ready yet; any other result goes to setImageBitmap and counts as done.
	 * setComicImage must have run first, since mComicImage and mComic are dereferenced.
	 */
	public synchronized boolean refresh() {
		String relatUrl = mComicImage.getImage_url();
		Bitmap bm = null;
		
		String real_image_url = mComicImage.getReal_image_url();
		// With no real image URL, the relative image_url is resolved through WorkInfo.getURL and
		// loaded by BitmapLoaderUtil; otherwise BitmapLoaderUtil_Read loads the real URL.
		if(real_image_url == null || real_image_url.trim().equals("")){
			String url = WorkInfo.getURL(relatUrl);

			bm = BitmapLoaderUtil.getBitmap(mComic.getComic_id(),
					mComicImage.getChapter_id(), url);
		}else{
			// capture_url is a static field of BitmapLoaderUtil_Read, so it is set right before
			// the load call and is shared by every caller of that loader.
			BitmapLoaderUtil_Read.capture_url = mComicImage.getCapture_url();
			bm = BitmapLoaderUtil_Read.getBitmap(mComic.getComic_id(),
					mComicImage.getChapter_id(), real_image_url);
		}

		if (bm == WorkInfo.getDefaultBitmap()) {
			return false;
		} else {
			setImageBitmap(bm);
			return true;
		}
	}

	public ComicImageReadView(Context ctx) {
		super(ctx);
		mContext = ctx;
		init();
	}

	public ComicImageReadView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		mContext = ctx;
		init();
	}

	protected void init() {
		mImageView = new ComicSingleZoomView(mContext);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mImageView.setLayoutParams(params);
		addView(mImageView);
		// Hidden until a bitmap arrives; setImageBitmap then shows it and hides the progress bar
		// and label.
		mImageView.setVisibility(GONE);

		mProgressBar = new ProgressBar(mContext, null,
				android.R.attr.progressBarStyleInverse);
		{
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params1.addRule(RelativeLayout.CENTER_IN_PARENT);
			// This id lets the label below be placed ABOVE the progress bar.
			mProgressBar.setId(1235151);
			mProgressBar.setLayoutParams(params1);
			mProgressBar.setIndeterminate(false);
			mProgressBar.setPadding(0, 0, 0, 0);
			addView(mProgressBar);
		}

		mTextView = new TextView(mContext);
		mTextView.setTextColor(Color.WHITE);
		mTextView.setTextSize(20);
		mTextView.setBackgroundColor(Color.TRANSPARENT);
		mTextView.setGravity(Gravity.CENTER);
		{
			LayoutParams params2 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.ABOVE, 1235151);
			params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// 4 dp bottom margin converted to pixels, e.g. density 2.0 gives 8 px.
			params2.setMargins(0, 0, 0, (int) (4 * WorkInfo.getDisplayMetrics().density));
			mTextView.setLayoutParams(params2);
			mTextView.setText("");
			addView(mTextView);
		}

		setEnabled(false);
		setBackgroundColor(Color.GRAY);
	}

	public void setComicImage(Comic comic, ComicImage comicImage) {
		mComicImage = comicImage;
		mComic = comic;
		refresh();
		// Even after a successful first refresh this schedules one more check, which calls refresh
		// again and stops as soon as it succeeds.
		mHandler.sendEmptyMessageDelayed(0, 200);
	}

	/**
	 * Last bitmap handed to mImageView, compared by reference.
	 */
	private Bitmap bm;

	public void setImageBitmap(Bitmap bitmap) {
		// A null or recycled bitmap hides the image and shows the spinner with the position label.
		if (bitmap == null || bitmap.isRecycled()) {
			mImageView.setScaleType(ImageView.ScaleType.CENTER);
			mImageView.setVisibility(GONE);
			mProgressBar.setVisibility(VISIBLE);
			mTextView.setVisibility(VISIBLE);
		} else {
			mImageView.setScaleType(ImageView.ScaleType.MATRIX);
			mImageView.setVisibility(VISIBLE);
			mProgressBar.setVisibility(GONE);
			mTextView.setVisibility(GONE);
		}

		// Only a different bitmap is forwarded, so repeated refreshes returning the same one don't
		// call mImageView.setImageBitmap again.
		if (bm != bitmap) {
			mImageView.setImageBitmap(bitmap);
			bm = bitmap;
		}
	}

	public void setPosition(String position) {
		mTextView.setText(position + "");
	}
}
