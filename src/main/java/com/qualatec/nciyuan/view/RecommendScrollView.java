/*
 * A ScrollView whose getScrollH returns the vertical scroll offset via getScrollY, so callers can
 * record the position.
 */
package com.qualatec.nciyuan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 推荐页的滚动容器，RecommendFragment用getScrollH记下滚动位置
 */
public class RecommendScrollView extends ScrollView {

	public RecommendScrollView(Context context) {
		super(context);
	}

	public RecommendScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 当前的纵向滚动位置 */
	public int getScrollH() {
		return getScrollY();
	}
}
