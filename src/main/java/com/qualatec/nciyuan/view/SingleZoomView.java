/*
 * An ImageView whose own Matrix, mMatrix, holds the image's scale and position. resetScale fits
 * the drawable inside the view and centres it. It runs after both a new bitmap and a size change,
 * because it does nothing until a drawable and a width exist. Pinches scale mMatrix between the
 * fit scale and four times it, one-finger moves pan it while zoomed, and fixTranslate realigns it
 * after each change. Touch handling tells the parent when it may intercept, so a parent pager can
 * page at the image edges.
 */
package com.qualatec.nciyuan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 单张图片的缩放控件：图片先按适应屏幕的比例居中显示，双指缩放(不小于适应比例)，放大后单指拖动。
 */
public class SingleZoomView extends ImageView {
	public static final String TAG = SingleZoomView.class.getSimpleName();

	private static final float MAX_SCALE = 4f;

	private Matrix mMatrix = new Matrix();
	/** 适应屏幕时的比例 */
	private float orig_scale = 1f;
	/** 适应屏幕时图片的位置 */
	private RectF orig_rect = new RectF();
	private ScaleGestureDetector mScaleDetector;
	private float lastX, lastY;
	/** 上一个事件的手指数，双指松开一指后先不拖动，免得跳动 */
	private int lastCount;

	public SingleZoomView(Context context) {
		super(context);
		init(context);
	}

	public SingleZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getCurrentScale();
				// The target is clamped to [orig_scale, orig_scale * 4]. With orig_scale 1.2 and a
				// current 4.5, a factor of 1.2 asks for 5.4, which becomes 4.8, so postScale
				// applies 4.8 / 4.5 around the focus.
				float target = Math.max(orig_scale, Math.min(scale * detector.getScaleFactor(), orig_scale * MAX_SCALE));
				mMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
				fixTranslate();
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		resetScale();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetScale();
	}

	/** 回到适应屏幕的比例 */
	public void resetScale() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		// For a 1080x1920 view and an 800x1600 drawable, min(1.35, 1.2) gives 1.2: a 960x1920
		// image placed at left 60, top 0.
		orig_scale = Math.min(getWidth() / dw, getHeight() / dh);
		float left = (getWidth() - dw * orig_scale) / 2, top = (getHeight() - dh * orig_scale) / 2;
		mMatrix.setScale(orig_scale, orig_scale);
		mMatrix.postTranslate(left, top);
		orig_rect = new RectF(left, top, left + dw * orig_scale, top + dh * orig_scale);
		setImageMatrix(mMatrix);
	}

	/** 放大后不留空边，比屏幕小的方向居中 */
	private void fixTranslate() {
		RectF r = getDrawRect();
		float dx = 0, dy = 0;
		// An axis that fits is centred; otherwise a gap at either edge is closed. A 900-wide image
		// at left 50 in a 1080-wide view moves by 90 - 50 = 40.
		if (r.width() <= getWidth()) {
			dx = (getWidth() - r.width()) / 2 - r.left;
		} else if (r.left > 0) {
			dx = -r.left;
		} else if (r.right < getWidth()) {
			dx = getWidth() - r.right;
		}
		if (r.height() <= getHeight()) {
			dy = (getHeight() - r.height()) / 2 - r.top;
		} else if (r.top > 0) {
			dy = -r.top;
		} else if (r.bottom < getHeight()) {
			dy = getHeight() - r.bottom;
		}
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// 放大时先由本控件拖动
			getParent().requestDisallowInterceptTouchEvent(isZoomed());
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// 双指缩放时不让ViewPager翻页
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning needs one finger now and on the previous event, so the first move after a
			// second finger lifts only updates lastX and lastY.
			if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1 && lastCount == 1 && isZoomed()) {
				RectF r = getDrawRect();
				float dx = event.getX() - lastX;
				// 拖到图片边缘后把滑动交给ViewPager翻页
				boolean atEdge = (dx > 0 && r.left >= -1) || (dx < 0 && r.right <= getWidth() + 1);
				// atEdge allows one pixel of float error; once it is true the parent may intercept
				// and take over the swipe.
				getParent().requestDisallowInterceptTouchEvent(!atEdge);
				mMatrix.postTranslate(dx, event.getY() - lastY);
				fixTranslate();
			}
			break;
		}
		lastX = event.getX();
		lastY = event.getY();
		lastCount = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? 0 : event.getPointerCount();
		return true;
	}

	/** 比适应屏幕时大(留一点浮点误差) */
	private boolean isZoomed() {
		return getCurrentScale() > orig_scale * 1.01f;
	}

	/** 图片当前在控件上的位置 */
	public RectF getDrawRect() {
		// Without a drawable the result is an empty rectangle at the origin.
		RectF rect = new RectF();
		Drawable d = getDrawable();
		if (d != null) {
			rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mMatrix.mapRect(rect);
		}
		return rect;
	}

	public float getCurrentScale() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		// The matrix only ever scales uniformly, so the x scale stands for both axes.
		return values[Matrix.MSCALE_X];
	}

	public float getOrig_scale() {
		return orig_scale;
	}

	public RectF getOrig_Rect() {
		return orig_rect;
	}
}
