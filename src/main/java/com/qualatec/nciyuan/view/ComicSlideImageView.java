/*
 * Scrolling multi-page comic view that draws comment boxes (Tucao) over the visible pages drawn by
 * SlideImageView. Other users' comments are stored per image id in tucaoMap, and the page of 20
 * shown for each image is kept in tucaoPageMap. The user's own new comments go into myTucaoMap.
 * onDraw works out the visible adapter positions, then, for each visible page with a live bitmap,
 * draws either the current page of others' comments when tucaoShow is on, or all of the user's
 * own. The paging methods act on the last visible page as recorded by the most recent onDraw.
 */
package com.qualatec.nciyuan.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.qualatec.nciyuan.vo.ComicImage;
import com.qualatec.nciyuan.vo.Tucao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class ComicSlideImageView extends SlideImageView {
	// 吐槽开关
	private boolean tucaoShow = false;
	// 每个图片的吐槽
	Map<String, List<Tucao>> tucaoMap = new HashMap<String, List<Tucao>>();
	/**
	 * Written together with tucaoMap by addTucao, so every image id that has comments also has a
	 * page number here, starting at 0.
	 */
	Map<String, Integer> tucaoPageMap = new HashMap<String, Integer>();
	// 我此刻的吐槽
	Map<String, List<Tucao>> myTucaoMap = new HashMap<String, List<Tucao>>();

	// 获取漫画的所有页面
	List<ComicImage> pages = new ArrayList<ComicImage>();
	private static final int LINE_COUNT = 20;
	private static final int TEXT_SIZE = 60;// sp
	boolean myTucaoShow = false;
	Paint.FontMetrics mFontMetrics = new Paint.FontMetrics();
	/**
	 * Cached by onDraw and read later by the paging methods; before the first draw,
	 * lastVisiPosition points at the first item.
	 */
	int firstVisiPosition = 0;
	int lastVisiPosition = 1;

	public ComicSlideImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		firstVisiPosition = this.getFirstVisiPosition();
		lastVisiPosition = this.getLastVisiPosition();

		// View positions 0 and count+1 are padding slots, so they are clamped to real pages;
		// position i shows bitmap and item object i - 1.
		if (firstVisiPosition == 0) {
			firstVisiPosition = 1;
		}
		if (lastVisiPosition == this.getAdapter().getCout() + 1) {
			lastVisiPosition = lastVisiPosition - 1;
		}
		// 画吐槽
		// 如果显示别人的吐槽
		if (tucaoShow) {
			// The extra bound keeps i within the adapter's item count even if the last position
			// was not clamped.
			for (int i = firstVisiPosition; i <= lastVisiPosition
					&& i <= this.getAdapter().getCout(); i++) {
				Bitmap bm = this.getAdapter().getBitmap(i - 1);
				String image_id = ((ComicImage) this.getAdapter()
						.getItemObject(i - 1)).getImage_id() + "";
				// Pages whose bitmap is missing or recycled get no comments drawn.
				if (bm != null && !bm.isRecycled()) {
					List<Tucao> datas = tucaoMap.get(image_id);
					if (datas == null || datas.size() == 0)
						continue;
					// tucaoPageMap holds an entry for this id because addTucao writes both maps
					// for it.
					int page = this.tucaoPageMap.get(image_id);
					// Screen rectangle of the visible part of child i, used both to place the
					// boxes and as the bounds they are clamped into.
					RectF rect = this.getChildGolVis(i);
					for (int j = page * LINE_COUNT; j < datas.size()
							&& j < (page + 1) * LINE_COUNT; j++) {
						Tucao tucao = datas.get(j);
						drawTucao(canvas, tucao, rect, i);
					}
				} else {
					continue;
				}
			}
		} else {
			if (myTucaoShow) {
				// The flag is cleared and set again only if some visible page still has own
				// comments. When none does, myTucaoMap is cleared and the flag stays false, so own
				// comments stop being drawn until addMyTucao adds another.
				myTucaoShow = false;
				for (int i = firstVisiPosition; i <= lastVisiPosition
						&& i <= this.getAdapter().getCout(); i++) {
					Bitmap bm = this.getAdapter().getBitmap(i - 1);
					if (bm != null && !bm.isRecycled()) {
						String image_id = ((ComicImage) this.getAdapter()
								.getItemObject(i - 1)).getImage_id() + "";
						List<Tucao> datas = myTucaoMap.get(image_id);
						if (datas == null || datas.size() == 0)
							continue;
						RectF rect = this.getChildGolVis(i);
						myTucaoShow = true;
						for (Tucao tucao : datas) {
							drawTucao(canvas, tucao, rect, i);
						}

					} else {
						continue;
					}
				}
				if (!myTucaoShow) {
					myTucaoMap.clear();
				}
			}
		}
	}

	private void drawTucao(Canvas canvas, Tucao tucao, RectF rect,
			int position) {
		String text_content = tucao.getTucao_content();

		// 标准比例
		float scale = this.getCurrentScale() / this.getChildOrg_Scale(position);
		float padding_left = tucao.getX() * scale;
		float padding_top = tucao.getY() * scale;
		// 根据比例计算文字大小
		float text_size = TEXT_SIZE * this.getCurrentScale();

		if (text_content == null || text_content.length() == 0)
			return;
		// Line count is the length over LINE_COUNT rounded up; 45 characters give lines of 20, 20
		// and 5.
		String[] text = new String[text_content.length() / LINE_COUNT
				+ (text_content.length() % LINE_COUNT > 0 ? 1 : 0)];
		for (int i = 0; i < text.length - 1; i++) {
			text[i] = text_content.substring(i * LINE_COUNT, (i + 1)
					* LINE_COUNT);
		}
		text[text.length - 1] = text_content.substring((text.length - 1)
				* LINE_COUNT);
		Paint paint = new Paint();
		paint.setTextSize(text_size);
		paint.setColor(Color.BLUE);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(2);
		paint.setTextAlign(Paint.Align.LEFT);
		// This call also refreshes mFontMetrics, which the text baseline below relies on, so it
		// must run before drawing.
		Rect lineBox = GetTextRect(text[0], text_size);
		int h = lineBox.height();
		int paddingH = (int) (16 * this.getCurrentScale());
		int disPadding = paddingH / 2;
		// The box grows by paddingH in width and height; half of that, disPadding, insets the text
		// from the left and top.
		lineBox.right = lineBox.width() + paddingH;
		lineBox.bottom += paddingH;

		if (padding_left < 0)
			padding_left = 0;
		if (padding_top < 0)
			padding_top = 0;
		// Clamps so the box and the whole stack of lines end inside the child's visible rectangle.
		if (lineBox.width() + padding_left > rect.width()) {
			padding_left = (int) (rect.width() - lineBox.width());
		}

		if (text.length * lineBox.height() + padding_top > rect.height()) {
			padding_top = (int) (rect.height() - text.length * lineBox.height());
		}

		for (int i = 0; i < text.length; i++) {
			Rect wrect = new Rect(lineBox);
			RectF lineRect = new RectF(rect.left + padding_left, rect.top
					+ padding_top + wrect.height() * i, rect.left
					+ padding_left + wrect.width(), rect.top + padding_top
					+ wrect.height() * (i + 1));

			// Each line gets a translucent pale fill, a grey outline, then dark text.
			paint.setColor(Color.argb(200, 255, 255, 204));
			canvas.drawRect(lineRect, paint);

			paint.setColor(Color.rgb(143, 143, 143));
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(lineRect, paint);

			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(Color.rgb(51, 51, 51));
			canvas.drawText(text[i], lineRect.left + disPadding, lineRect.top
					+ (disPadding + h - mFontMetrics.bottom / 2), paint);
		}
	}

	public Rect GetTextRect(String str, float Size) {
		Rect rect = null;
		TextPaint fontpaint = new TextPaint();
		fontpaint.setTextSize(Size);
		fontpaint.setStrokeCap(Paint.Cap.SQUARE);
		fontpaint.setStrokeJoin(Paint.Join.ROUND);
		fontpaint.setStyle(Paint.Style.FILL_AND_STROKE);
		fontpaint.setStrokeWidth(2);
		mFontMetrics = fontpaint.getFontMetrics();
		rect = new Rect();
		fontpaint.getTextBounds(str, 0, str.length(), rect);
		return rect;
	}

	public void addTucao(String image_id, List<Tucao> tucaos) {
		this.tucaoMap.put(image_id, tucaos);
		this.tucaoPageMap.put(image_id, 0);
		this.invalidate();
	}

	public void addMyTucao(String image_id, Tucao myTucao) {
		if (myTucaoMap.get(image_id) == null) {
			myTucaoMap.put(image_id, new ArrayList<Tucao>());
		}
		myTucaoMap.get(image_id).add(myTucao);
		myTucaoShow = true;
		this.invalidate();
	}

	/**
	 * Returns the band between the bottom of the first visible child and the top of the last
	 * visible child, with the first child's left and right edges.
	 */
	public RectF getUnValidRect() {
		int firstVisiPosition = this.getFirstVisiPosition();
		int lastVisiPosition = this.getLastVisiPosition();

		RectF firstRectF = this.getChildGolVis(firstVisiPosition);
		RectF lastRectF = this.getChildGolVis(lastVisiPosition);
		return new RectF(firstRectF.left, firstRectF.bottom,
				firstRectF.right, lastRectF.top);
	}

	public void setTucaoShow(boolean tucaoShow) {
		// There is no invalidate here, so the change shows at the next redraw.
		this.tucaoShow = tucaoShow;
	}

	public void showNextPageTucao() {
		if(!tucaoShow){
			return ;
		}
		
		// Uses the lastVisiPosition cached by onDraw, which maps to item lastVisiPosition - 1.
		String image_id = ((ComicImage) this.getAdapter().getItemObject(
				lastVisiPosition - 1)).getImage_id()
				+ "";

		if (tucaoPageMap.containsKey(image_id)) {
			int page = tucaoPageMap.get(image_id);
			int s = tucaoMap.get(image_id).size();
			// Advances only if entries remain after this page, e.g. 25 entries allow page 1 but
			// not page 2; the new page is put back because the map holds boxed values.
			if (s > (page + 1) * LINE_COUNT) {
				page++;
				this.tucaoPageMap.put(image_id, page);
				this.invalidate();
			} else {
				ToastShow.showMessage("已经是最后一页了");
			}
		} else {
			// This image has no loaded comments yet, so a toast invites the user to post one.
			ToastShow.showMessage("还没有吐槽哦，赶紧来一发吧！");
		}

	}

	public void showPrePageTucao() {
		if(!tucaoShow){
			return ;
		}
		
		String image_id = ((ComicImage) this.getAdapter().getItemObject(
				lastVisiPosition - 1)).getImage_id()
				+ "";
		if (tucaoPageMap.containsKey(image_id)) {
			int page = tucaoPageMap.get(image_id);
			// Already on the first page, so a toast says so instead of going below 0.
			if (page == 0) {
				ToastShow.showMessage("已经是第一页了");
			} else {
				page--;
				this.tucaoPageMap.put(image_id, page);
				this.invalidate();
			}
		} else {
			ToastShow.showMessage("还没有吐槽哦，赶紧来一发吧！");
		}
	}
}
