/*
 * ViewPager for vertical reading that exposes the page on screen and returns its adapter typed as
 * VerticalReadAdapter.
 */
package com.qualatec.nciyuan.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.qualatec.nciyuan.app.adapter.VerticalReadAdapter;

/**
 * 竖屏阅读的翻页控件，mCurrentView为当前显示的页面(由VerticalReadAdapter.setPrimaryItem设置)。
 */
public class ComicGalleryViewPager extends GalleryViewPager {
	public static final String TAG = ComicGalleryViewPager.class.getSimpleName();

	/** 当前显示的页面 */
	public ComicImageReadView mCurrentView;

	public ComicGalleryViewPager(Context context) {
		super(context);
	}

	public ComicGalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPageListener(ViewPager.OnPageChangeListener listener) {
		// Stores the listener in the inherited mPageListener field instead of calling
		// setOnPageChangeListener.
		mPageListener = listener;
	}

	@Override
	public VerticalReadAdapter getAdapter() {
		// The cast throws ClassCastException if an adapter of another type was set.
		return (VerticalReadAdapter) super.getAdapter();
	}
}
