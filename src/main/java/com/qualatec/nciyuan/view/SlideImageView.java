/*
 * A View that draws a header slot, every adapter image and a footer slot as one vertical strip,
 * and scrolls and zooms it without child views. Layout is never stored: slotHeight derives heights
 * from width, zoom and cached sizes, and top and indexAt sum them on every call. offY and offX
 * place the view within the strip. Every change goes through changed, which clamps, redraws and
 * posts notifier to report the visible range. move turns drags, flings and scrollBy calls into
 * offsets and fires OnLimitDisplay once per arrival at an end.
 */
package com.qualatec.nciyuan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Scroller;

import java.util.HashMap;
import java.util.Map;

/**
 * 横屏阅读的长条视图：所有页按视图宽度缩放后上下排成一列，可拖动、快速滑动、双指缩放。
 * 位置约定：0 为头部(上一章提示)，1..count 为图片(图片下标 = 位置-1)，count+1 为尾部(下一章提示)。
 * scrollBy 的 dy 为负时往后看(内容上移)，与 View.scrollBy 相反。
 */
public class SlideImageView extends View {
	public static final String TAG = SlideImageView.class.getSimpleName();
	/** 图片未加载时的高宽比 */
	private static final float DEFAULT_RATIO = 1.5f;

	private SlideImageAdapter adapter;
	private OnItemDisplayChanged onItemDisplayChanged;
	private OnLimitDisplay onLimitDisplay;
	private OnScrollStateListener onScrollStateListener;
	/** 视图顶部在内容中的位置、放大后的横向偏移 */
	private float offY, offX;
	private float scale = 1f;
	/** 已加载图片的宽高，按图片对象记，前面插入章节后不错位 */
	private final Map<Object, int[]> sizes = new HashMap<Object, int[]>();
	private String headerTitle = "", footerTitle = "";
	private boolean headerFired, footerFired;
	/**
	 * -1 means no pending selection and nothing reported yet, so the first notifier run always
	 * calls back.
	 */
	private int pendingSelection = -1, reportedFirst = -1, reportedLast = -1, reportedCount = -1, scrollState;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Scroller scroller;
	private final GestureDetector gestures;
	private final ScaleGestureDetector scaler;

	public SlideImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				setScrollState(OnScrollStateListener.SCROLL_STATE_TOUCH_SCROLL);
				move(-dx, -dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				setScrollState(OnScrollStateListener.SCROLL_STATE_FLING);
				// The Scroller works in offset space, so velocities are negated and the bounds are
				// the current maxX and maxY.
				scroller.fling((int) offX, (int) offY, (int) -vx, (int) -vy, 0, (int) maxX(), 0, (int) maxY());
				invalidate();
				return true;
			}
		});
		scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				// s is the factor actually applied after clamping zoom to [1, 3]. The offsets keep
				// the content point under the focus fixed: from scale 1, offX 0, focus x 540 and
				// factor 2, offX becomes 540 * 2 - 540 = 540.
				float s = Math.max(1f, Math.min(3f, scale * d.getScaleFactor())) / scale;
				scale *= s;
				offX = (offX + d.getFocusX()) * s - d.getFocusX();
				offY = (offY + d.getFocusY()) * s - d.getFocusY();
				changed();
				return true;
			}
		});
	}

	private int count() {
		return adapter == null ? 0 : adapter.getCout();
	}

	/** 位置的高度：头尾为视图高度的四分之一，图片按视图宽度与高宽比 */
	private float slotHeight(int pos) {
		if (pos <= 0 || pos > count())
			return getHeight() / 4f * scale;
		int[] size = sizes.get(adapter.getItemObject(pos - 1));
		// An 800x1200 image in a 1080-wide view at scale 1 takes 1080 * 1200 / 800 = 1620.
		// Out-of-range positions, including header and footer, take 480 in a 1920-high view.
		return getWidth() * scale * (size == null ? DEFAULT_RATIO : (float) size[1] / size[0]);
	}

	/** 位置顶部在内容中的 y */
	private float top(int pos) {
		float y = 0;
		for (int i = 0; i < pos; i++)
			y += slotHeight(i);
		return y;
	}

	/** 内容 y 所在的位置 */
	private int indexAt(float y) {
		float acc = 0;
		int last = count() + 1;
		// A y past every image, or beyond the content, falls to the footer position count + 1; a
		// negative y gives 0.
		for (int pos = 0; pos < last; pos++) {
			acc += slotHeight(pos);
			if (y < acc)
				return pos;
		}
		return last;
	}

	private float maxX() {
		return getWidth() * (scale - 1);
	}

	private float maxY() {
		// top(count + 2) is the whole strip height. With two unloaded images in a 1080x1920 view
		// it is 480 + 3240 + 480 = 4200, so maxY is 2280; content shorter than the view gives 0.
		return Math.max(0, top(count() + 2) - getHeight());
	}

	/** 限制偏移，重画，并在主线程稍后通知显示的位置 */
	private void changed() {
		offX = Math.max(0, Math.min(offX, maxX()));
		offY = Math.max(0, Math.min(offY, maxY()));
		invalidate();
		// Removing before posting collapses several changes in one frame into a single notifier
		// run.
		removeCallbacks(notifier);
		post(notifier);
	}

	private final Runnable notifier = new Runnable() {
		@Override
		public void run() {
			if (adapter == null || getWidth() == 0 || onItemDisplayChanged == null)
				return;
			int first = getFirstVisiPosition(), last = getLastVisiPosition();
			// 加入章节后位置不变但位置上的图变了，也要通知
			if (first != reportedFirst || last != reportedLast || count() != reportedCount) {
				reportedFirst = first;
				reportedLast = last;
				reportedCount = count();
				onItemDisplayChanged.onDisplayChanged(SlideImageView.this, first, last, count() + 2);
			}
		}
	};

	/** 按 scrollBy 的方向移动；往前拖到头或往后拖到尾时通知一次 OnLimitDisplay */
	private void move(float dx, float dy) {
		// Subtracting makes a positive dy move toward the start. onScroll passes negated
		// distances, so dragging a finger up raises offY.
		offX -= dx;
		offY -= dy;
		changed();
		// Leaving an end re-arms its callback, so each arrival at the top or bottom fires only
		// once.
		if (offY > 0)
			headerFired = false;
		if (offY < maxY())
			footerFired = false;
		if (onLimitDisplay == null)
			return;
		if (dy > 0 && offY <= 0 && !headerFired) {
			headerFired = true;
			onLimitDisplay.onHeader(this);
		} else if (dy < 0 && offY >= maxY() && !footerFired) {
			footerFired = true;
			onLimitDisplay.onFooter(this);
		}
	}

	@Override
	public void scrollBy(int x, int y) {
		move(x, y);
	}

	public void scrollBy(int x, float y) {
		move(x, y);
	}

	/** 滚到该位置的顶部 */
	public void setSelection(int pos) {
		// With a zero width every image slot has no height, so the position waits in
		// pendingSelection until onSizeChanged applies it.
		if (getWidth() == 0) {
			pendingSelection = pos;
			return;
		}
		scroller.forceFinished(true);
		offY = top(pos);
		headerFired = footerFired = false;
		changed();
	}

	/** 还原缩放 */
	public void scrollRecover() {
		// Every height scales linearly with scale, so dividing keeps the same content at the top:
		// offY 4000 at scale 2 becomes 2000.
		offY /= scale;
		offX = 0;
		scale = 1f;
		changed();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pendingSelection >= 0)
			setSelection(pendingSelection);
		pendingSelection = -1;
		changed();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			// Passing current minus target makes move land exactly on the scroller's position. A
			// fling that reaches an end therefore fires the limit callback like a drag does.
			move(offX - scroller.getCurrX(), offY - scroller.getCurrY());
			if (scroller.isFinished())
				setScrollState(OnScrollStateListener.SCROLL_STATE_IDLE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// A new press stops any fling and re-arms both limit callbacks.
			scroller.forceFinished(true);
			headerFired = footerFired = false;
		}
		scaler.onTouchEvent(event);
		gestures.onTouchEvent(event);
		// The gesture detector has already run, so a fling started by this release keeps the
		// scroller busy, and computeScroll reports idle later.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished())
			setScrollState(OnScrollStateListener.SCROLL_STATE_IDLE);
		return true;
	}

	private void setScrollState(int state) {
		if (state != scrollState && onScrollStateListener != null)
			onScrollStateListener.onScrollStateChanged(state);
		scrollState = state;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (adapter == null || getWidth() == 0)
			return;
		int count = count(), last = getLastVisiPosition();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(0xFF999999);
		for (int pos = getFirstVisiPosition(); pos <= last; pos++) {
			RectF r = getChildGolVis(pos);
			Bitmap bm = pos == 0 || pos > count ? null : adapter.getBitmap(pos - 1);
			if (bm == null || bm.isRecycled()) {
				// 头尾写提示，未加载的图片写页码
				boolean limit = pos == 0 || pos > count;
				paint.setTextSize(limit ? getWidth() / 20f : adapter.getTextSize());
				canvas.drawText(pos == 0 ? headerTitle : limit ? footerTitle : adapter.getString(pos),
						r.centerX(), r.centerY(), paint);
				continue;
			}
			Object item = adapter.getItemObject(pos - 1);
			int[] size = sizes.get(item);
			if (size == null || size[0] != bm.getWidth() || size[1] != bm.getHeight()) {
				// 图片高度有了：屏幕上方的图变高时一起下移，屏幕上的内容不跳
				sizes.put(item, new int[] { bm.getWidth(), bm.getHeight() });
				// Only slots starting above the view shift offY, by the height change. A slot
				// drawn at the default 1620 whose image is 800x1000 becomes 1350, so offY drops by
				// 270.
				if (r.top < 0)
					offY += slotHeight(pos) - r.height();
				changed();
				// Drawing stops for this frame; changed has requested a fresh pass with the new
				// layout.
				return;
			}
			canvas.drawBitmap(bm, null, r, paint);
		}
		removeCallbacks(notifier);
		post(notifier);
	}

	public int getFirstVisiPosition() {
		return indexAt(offY);
	}

	public int getLastVisiPosition() {
		// The - 1 keeps a slot that starts exactly at the bottom edge out of the visible range.
		return indexAt(offY + getHeight() - 1);
	}

	/** 屏幕上 y 处的位置 */
	public int getIndexForY(int y) {
		return indexAt(offY + y);
	}

	/** 位置在视图中的矩形(可超出视图) */
	public RectF getChildGolVis(int pos) {
		float top = top(pos) - offY;
		return new RectF(-offX, top, getWidth() * scale - offX, top + slotHeight(pos));
	}

	public float getCurrentScale() {
		return scale;
	}

	/** 不缩放时图片像素与屏幕像素之比 */
	public float getChildOrg_Scale(int pos) {
		int[] size = pos <= 0 || pos > count() ? null : sizes.get(adapter.getItemObject(pos - 1));
		// For an 800-pixel-wide image in a 1080-wide view this is about 0.74; unknown sizes and a
		// zero width give 1.
		return size == null || getWidth() == 0 ? 1f : (float) size[0] / getWidth();
	}

	public float getCurrentScrollY() {
		return offY;
	}

	public void setHeaderTitle(String title) {
		headerTitle = title;
		invalidate();
	}

	public void setFooterTitle(String title) {
		footerTitle = title;
		invalidate();
	}

	public SlideImageAdapter getAdapter() {
		return adapter;
	}

	public void setSlideImageAdapter(SlideImageAdapter adapter) {
		this.adapter = adapter;
		// The adapter keeps a back reference so refreshLoaderTop and refreshLoaderBottom can reach
		// this view's flags and titles. The adapter passed in must not be null.
		adapter.view = this;
		changed();
	}

	public void setOnItemDisplayChanged(OnItemDisplayChanged listener) {
		onItemDisplayChanged = listener;
	}

	public void setOnLimitDisplay(OnLimitDisplay listener) {
		onLimitDisplay = listener;
	}

	public void setOnScrollStateListener(OnScrollStateListener listener) {
		onScrollStateListener = listener;
	}

	/** 图片数据：图片下标从 0 开始 */
	public static abstract class SlideImageAdapter {
		private SlideImageView view;

		/** 未加载图片上页码的字号 */
		public abstract int getTextSize();

		/** 位置上显示的页码 */
		public abstract String getString(int position);

		public abstract Object getItemObject(int index);

		public abstract int getCout();

		/** 图片，null 表示还没加载 */
		public abstract Bitmap getBitmap(int index);

		/** 前面插入章节后：清掉头部提示，可再次通知 onHeader */
		public void refreshLoaderTop() {
			if (view != null) {
				view.headerFired = false;
				view.setHeaderTitle("");
			}
		}

		/** 后面加入章节后：清掉尾部提示，可再次通知 onFooter */
		public void refreshLoaderBottom() {
			if (view != null) {
				view.footerFired = false;
				view.setFooterTitle("");
			}
		}
	}

	public interface OnItemDisplayChanged {
		void onDisplayChanged(SlideImageView view, int firstVisiblePosition, int lastVisiblePosition, int totalPosition);
	}

	/** 拖过头部或尾部 */
	public interface OnLimitDisplay {
		void onHeader(SlideImageView view);

		void onFooter(SlideImageView view);
	}

	public interface OnScrollStateListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(int scrollState);
	}
}
