/*
 * A reading bar that inflates its buttons from a layout and then stacks a full-size AddTucaoView
 * on top, hidden until the add button shows it. The display button flips show, swaps its icon and
 * reports the new value to OnTucaoDisplayChangedListener. The collapse button hides or restores
 * the other four buttons. The previous and next buttons get click listeners only from the two
 * setters, and send events reach the overlay through setTucaoListener.
 */
package com.qualatec.nciyuan.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qualatec.nciyuan.hd.R;

/**
 * 阅读时的吐槽栏：底部两侧是吐槽的上一页/下一页，中间是显示开关、发吐槽和收起按钮；发吐槽时盖上AddTucaoView。
 */
public class ReadTucaoView extends FrameLayout {
	public static final String TAG = ReadTucaoView.class.getSimpleName();

	private LinearLayout ll_tucao;
	private ImageView iv_pre, iv_next, iv_display, iv_add, iv_collapse;
	private AddTucaoView mAddTucaoView;
	private OnTucaoDisplayChangedListener mOnTucaoDisplayChangedListener;
	/** 是否显示吐槽 */
	private boolean show = false;
	private boolean collapsed = false;

	public ReadTucaoView(Context context) {
		this(context, null);
	}

	public ReadTucaoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View.inflate(context, R.layout.ncy_read_tucao, this);
		ll_tucao = (LinearLayout) findViewById(R.id.ll_tucao);
		iv_pre = (ImageView) findViewById(R.id.iv_pre);
		iv_next = (ImageView) findViewById(R.id.iv_next);
		iv_display = (ImageView) findViewById(R.id.iv_display);
		iv_add = (ImageView) findViewById(R.id.iv_add);
		iv_collapse = (ImageView) findViewById(R.id.iv_collapse);
		mAddTucaoView = new AddTucaoView(context);
		mAddTucaoView.setVisibility(View.GONE);
		// It is added after the inflated layout, so as the last FrameLayout child it draws above
		// the bar whenever it is visible.
		addView(mAddTucaoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		iv_display.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// show starts false, so the first click turns comments on and reports true.
				show = !show;
				iv_display.setImageResource(show ? R.drawable.tucao_on : R.drawable.tucao_off);
				if (mOnTucaoDisplayChangedListener != null) {
					mOnTucaoDisplayChangedListener.onDisplayChanged(show);
				}
			}
		});
		iv_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mAddTucaoView.show();
			}
		});
		iv_collapse.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 收起时只留下收起按钮
				collapsed = !collapsed;
				int visibility = collapsed ? View.GONE : View.VISIBLE;
				iv_pre.setVisibility(visibility);
				iv_next.setVisibility(visibility);
				iv_display.setVisibility(visibility);
				iv_add.setVisibility(visibility);
			}
		});
	}

	/** 关闭发吐槽的输入框 */
	public void hidMenu() {
		mAddTucaoView.hide();
	}

	/** 是否正在发吐槽 */
	public boolean isAdding() {
		return mAddTucaoView.getVisibility() == View.VISIBLE;
	}

	/** 触摸点是否在吐槽栏上(这时不翻页) */
	public boolean isInFocusRect(MotionEvent e) {
		Rect rect = new Rect();
		// Returns false when this view is not VISIBLE or no part of ll_tucao is on screen.
		// Otherwise the bar's rectangle is in root-view coordinates, so the event's x and y must
		// be in that same space for the test to hold.
		if (getVisibility() != View.VISIBLE || !ll_tucao.getGlobalVisibleRect(rect)) {
			return false;
		}
		return rect.contains((int) e.getX(), (int) e.getY());
	}

	public void setPreTucaoPageOnClickListener(OnClickListener listener) {
		// Replaces whatever listener the button had; the constructor sets none for these two
		// buttons.
		iv_pre.setOnClickListener(listener);
	}

	public void setNextTucaoPageOnClickListener(OnClickListener listener) {
		iv_next.setOnClickListener(listener);
	}

	public void setOnTucaoDisplayChangedListener(OnTucaoDisplayChangedListener listener) {
		mOnTucaoDisplayChangedListener = listener;
	}

	public void setTucaoListener(AddTucaoView.TucaoListener listener) {
		mAddTucaoView.setTucaoListener(listener);
	}

	public interface OnTucaoDisplayChangedListener {
		void onDisplayChanged(boolean show);
	}
}
