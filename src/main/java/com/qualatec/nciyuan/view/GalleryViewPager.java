/*
 * A ViewPager that reports a drag past the first or last page through OnLimitDisplay and relays
 * page events to its listeners. The constructor installs one internal page-change listener. That
 * listener marks isDragged once paging enters the dragging state and forwards each event to
 * mOnPageSelectedListener and mPageListener when they are set. dispatchTouchEvent clears isDragged
 * on each press. On release it combines isDragged with the travel distance and the current item to
 * choose onHeader or onFooter.
 */
package com.qualatec.nciyuan.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 画廊式翻页：在第一页继续向前滑或在最后一页继续向后滑时回调OnLimitDisplay，选中页变化时回调OnPageSelectedListener。
 */
public class GalleryViewPager extends ViewPager {
	public static final String TAG = GalleryViewPager.class.getSimpleName();

	private OnLimitDisplay mOnLimitDisplay;
	private OnPageSelectedListener mOnPageSelectedListener;
	/** 子类转发的翻页监听 */
	protected ViewPager.OnPageChangeListener mPageListener;
	private float downX;
	/** 本次触摸是否拖动了页面 */
	private boolean isDragged;

	public GalleryViewPager(Context context) {
		this(context, null);
	}

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (mOnPageSelectedListener != null) {
					mOnPageSelectedListener.onPageSelected(position);
				}
				if (mPageListener != null) {
					mPageListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (mPageListener != null) {
					mPageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Only this state sets isDragged, and ACTION_DOWN clears it, so a tap or a touch
				// that never starts paging cannot fire a limit callback.
				if (state == SCROLL_STATE_DRAGGING) {
					isDragged = true;
				}
				if (mPageListener != null) {
					mPageListener.onPageScrollStateChanged(state);
				}
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			isDragged = false;
			break;
		case MotionEvent.ACTION_UP:
			// 拖动页面且滑动超过宽度的1/6才算越界
			float dx = ev.getX() - downX;
			// getWidth() / 6 is integer division: on a 720-pixel-wide pager the release must land
			// more than 120 pixels from the press.
			if (isDragged && mOnLimitDisplay != null && getAdapter() != null && Math.abs(dx) > getWidth() / 6) {
				if (dx > 0 && getCurrentItem() == 0) {
					mOnLimitDisplay.onHeader(this);
				} else if (dx < 0 && getCurrentItem() == getAdapter().getCount() - 1) {
					mOnLimitDisplay.onFooter(this);
				}
			}
			break;
		}
		// The limit check runs before the ViewPager handles the release, and every event is still
		// passed on so paging behaves as usual.
		return super.dispatchTouchEvent(ev);
	}

	public void setOnLimitDisplay(OnLimitDisplay onLimitDisplay) {
		mOnLimitDisplay = onLimitDisplay;
	}

	public void setOnPageSelectedListener(OnPageSelectedListener onPageSelectedListener) {
		mOnPageSelectedListener = onPageSelectedListener;
	}

	public interface OnLimitDisplay {
		void onHeader(GalleryViewPager v);

		void onFooter(GalleryViewPager v);
	}

	public interface OnPageSelectedListener {
		void onPageSelected(int position);
	}
}
