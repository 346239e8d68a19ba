/*
 * Overlay for placing a tucao: a tap sets the position and moves the marker, and the add button
 * checks there is a position and non-blank text before passing them to the listener. The listener
 * must be set before show or any touch, since both call it. The coordinate mode depends on whether
 * a valid rect exists.
 */
package com.qualatec.nciyuan.view;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qualatec.nciyuan.hd.R;

/**
 * 发吐槽：先点图片选位置(标记iv_ok)，再输入内容点bt_add。
 * 有效区域getValidRect()不为空时，坐标是相对该区域左上角的偏移(适应屏幕比例下)；否则是屏幕坐标，且不能落在getUnValidRect()里。
 */
public class AddTucaoView extends FrameLayout {
	public static final String TAG = AddTucaoView.class.getSimpleName();

	private ImageView iv_ok;
	private EditText et_key;
	private TucaoListener mTucaoListener;
	/**
	 * Cleared on each show, so every new tucao needs a fresh tap.
	 */
	private boolean hasPoint = false;
	/**
	 * The position passed to the listener, in valid-rect or screen coordinates; not the marker
	 * position.
	 */
	private int x, y;

	public AddTucaoView(Context context) {
		this(context, null);
	}

	public AddTucaoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View.inflate(context, R.layout.ncy_tucao_add, this);
		iv_ok = (ImageView) findViewById(R.id.iv_ok);
		et_key = (EditText) findViewById(R.id.et_key);
		findViewById(R.id.bt_add).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = et_key.getText().toString().trim();
				if (!hasPoint) {
					ToastShow.showMessage("请先点击图片选择吐槽的位置");
				} else if (content.length() == 0) {
					ToastShow.showMessage("请输入吐槽内容");
				} else if (mTucaoListener.add(content, x, y)) {
					hide();
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			RectF valid = mTucaoListener.getValidRect();
			RectF unValid = mTucaoListener.getUnValidRect();
			// With a valid rect, local touch coords are offset by its corner, e.g. rect left 40,
			// top 100 and a tap at (140,250) give (100,150); taps outside it are ignored.
			if (valid != null) {
				if (valid.contains(event.getX(), event.getY())) {
					setPoint((int) (event.getX() - valid.left), (int) (event.getY() - valid.top), event);
				}
			} else if (unValid == null || !unValid.contains(event.getRawX(), event.getRawY())) {
				// Without a valid rect, raw screen coordinates are used unless they fall in the
				// blocked rect.
				setPoint((int) event.getRawX(), (int) event.getRawY(), event);
			}
		}
		// Consumes every touch so nothing behind the overlay reacts while placing.
		return true;
	}

	/** 记下坐标，把标记放到触摸点 */
	private void setPoint(int x, int y, MotionEvent event) {
		this.x = x;
		this.y = y;
		hasPoint = true;
		LayoutParams params = (LayoutParams) iv_ok.getLayoutParams();
		// The marker always uses view-local coords, whichever values were stored for the listener.
		params.leftMargin = (int) event.getX();
		params.topMargin = (int) event.getY();
		iv_ok.setLayoutParams(params);
		iv_ok.setVisibility(View.VISIBLE);
	}

	/** 打开输入框，图片先回到适应屏幕的比例 */
	public void show() {
		// Resetting scale first ensures valid-rect offsets are measured at the fit-to-screen
		// scale.
		mTucaoListener.resetScale();
		hasPoint = false;
		iv_ok.setVisibility(View.GONE);
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		et_key.setText("");
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_key.getWindowToken(), 0);
		setVisibility(View.GONE);
	}

	public void setTucaoListener(TucaoListener listener) {
		mTucaoListener = listener;
	}

	public interface TucaoListener {
		/** 发出吐槽，x、y的含义见类说明 */
		boolean add(String content, int x, int y);

		/** 可以放吐槽的区域，为空时用getUnValidRect */
		RectF getValidRect();

		/** 不能放吐槽的区域 */
		RectF getUnValidRect();

		void resetScale();

		float getScale();
	}
}
