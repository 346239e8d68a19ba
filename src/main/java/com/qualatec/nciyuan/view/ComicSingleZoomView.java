/*
 * Zoomable single-page view that draws comment boxes (Tucao) over what SingleZoomView draws. When
 * display is on and a list is set, onDraw draws one page of at most LINE_COUNT entries from
 * tucaos, chosen by page, which showNextPageTucao and showPrePageTucao move. Otherwise it draws
 * the user's own entries added through addMyTucaos. Each entry is wrapped into 20-character lines
 * and drawn as stacked pale boxes with a grey border. Boxes are placed from the entry's
 * coordinates, scaled by the current zoom relative to the original scale, and clamped into the
 * drawing rectangle.
 */
package com.qualatec.nciyuan.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.vo.Tucao;

import java.util.ArrayList;
import java.util.List;

public class ComicSingleZoomView extends SingleZoomView {
	public static final String TAG = ComicSingleZoomView.class.getSimpleName();
	private List<Tucao> tucaos;
	private List<Tucao> myTucaos = new ArrayList<Tucao>();

	private boolean show;
	private static final int LINE_COUNT = 20;
	private static final int TEXT_SIZE = 16;// sp
	private int page = 0;
	/**
	 * Written by GetTextRect and read by drawTucao for the text baseline, so GetTextRect must run
	 * before any line is drawn.
	 */
	Paint.FontMetrics mFontMetrics = new Paint.FontMetrics();

	public void setTucaos(List<Tucao> tucaos) {
		this.tucaos = tucaos;
		// A new list always starts at its first page.
		page = 0;
		if (show) {
			invalidate();
		}
	}

	public void addMyTucaos(Tucao tucao) {
		myTucaos.add(tucao);
		this.invalidate();
	}

	public void setTucaoShow(boolean show) {
		this.show = show;
		this.invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (tucaos != null && show) {
			// Page p covers indices p*20 to p*20+19; e.g. page 1 of 45 entries draws indices 20 to
			// 39.
			for (int i = page * LINE_COUNT; i < tucaos.size()
					&& i < (page + 1) * LINE_COUNT; i++) {
				Tucao tucao = tucaos.get(i);
				RectF rect = getDrawRect();
				drawTucao(canvas, tucao, rect);
			}
		} else {
			for (Tucao tucao : myTucaos) {
				RectF rect = getDrawRect();
				drawTucao(canvas, tucao, rect);
			}
		}
	}

	private void drawTucao(Canvas canvas, Tucao tucao, RectF rect) {
		String text_content = tucao.getTucao_content();

		float denstiy = WorkInfo.getDisplayMetrics().density;
		// 标准比例
		float scale = getCurrentScale() / getOrig_scale();
		float padding_left = tucao.getX() * scale;
		float padding_top = tucao.getY() * scale;
		// 根据比例计算文字大小
		float text_size = TEXT_SIZE * denstiy * scale;
		if (text_content == null || text_content.length() == 0)
			return;
		// Line count is the length divided by LINE_COUNT, rounded up: 45 characters give 2 + 1 = 3
		// lines of 20, 20 and 5 characters.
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
		paint.setStrokeCap(Paint.Cap.SQUARE);

		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(1 * scale);
		paint.setTextAlign(Paint.Align.LEFT);
		// All lines share the box measured from the first line, which holds the full 20 characters
		// whenever there is more than one line.
		Rect lineBox = GetTextRect(text[0], text_size, scale);
		int h = lineBox.height();
		int paddingH = (int) (16 * scale);
		int disPadding = paddingH / 2;
		// Pads the measured box by 16 px times scale in both width and height; half of that,
		// disPadding, insets the text from the box edge.
		lineBox.right = lineBox.width() + paddingH;
		lineBox.bottom += paddingH;

		if (padding_left < 0)
			padding_left = 0;
		if (padding_top < 0)
			padding_top = 0;
		// Pulls the box back so its right edge stays inside rect, e.g. rect width 500, box 200 and
		// left 400 becomes 300; the next check does the same vertically for the whole stack of
		// lines.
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

			// Translucent pale fill, then a grey outline, then dark text; the style is set back to
			// FILL_AND_STROKE before the text is drawn.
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

	public Rect GetTextRect(String str, float Size, float scale) {
		Rect rect = null;
		TextPaint fontpaint = new TextPaint();
		fontpaint.setTextSize(Size);
		fontpaint.setStrokeCap(Paint.Cap.SQUARE);
		fontpaint.setStrokeJoin(Paint.Join.ROUND);
		fontpaint.setStyle(Paint.Style.FILL_AND_STROKE);
		fontpaint.setStrokeWidth(1 * scale);
		mFontMetrics = fontpaint.getFontMetrics();
		rect = new Rect();
		fontpaint.getTextBounds(str, 0, str.length(), rect);
		return rect;
	}

	@SuppressWarnings("static-access")
	public void showNextPageTucao() {
		if (show && tucaos != null) {
			// Advances only while entries remain past the current page: with 45 entries, page 2 is
			// the last since 45 > 60 is false, and a toast says it is already the last page.
			if (tucaos.size() > (page + 1) * LINE_COUNT) {
				page++;
				this.invalidate();
			} else {
				ToastShow.showMessage("已经是最后一页了");
			}
		} else {
			// Reached when display is off or no list is set; the toast prompts the user to post a
			// comment.
			ToastShow.showMessage("还没有吐槽哦，赶紧来一发吧！");
		}
	}

	@SuppressWarnings("static-access")
	public void showPrePageTucao() {
		if (show && tucaos != null) {
			if (page == 0) {
				ToastShow.showMessage("已经是第一页了");
			} else {
				page--;
				this.invalidate();
			}
		} else {
			ToastShow.showMessage("还没有吐槽哦，赶紧来一发吧！");
		}
	}

	public ComicSingleZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ComicSingleZoomView(Context context) {
		super(context);
	}

}
