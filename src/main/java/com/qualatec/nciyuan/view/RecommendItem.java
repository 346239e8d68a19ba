/*
 * One recommendation slot showing a comic's cover and name. init inflates the views once and must
 * run before setComic. setComic fills the name and starts mRefreshCover, which reloads the cover
 * and reposts itself every second while the loader still returns the default bitmap. The cover's
 * tag mirrors the item's tag, whichever of init and setTag runs first.
 */
package com.qualatec.nciyuan.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.ComicDetailActivity;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.util.BitmapLoaderUtil;
import com.qualatec.nciyuan.vo.Comic;

/**
 * 推荐页的一个位置：封面和漫画名。点封面打开漫画详情(大推荐位由RecommendFragment另设点击)
 */
public class RecommendItem extends LinearLayout {
	public static final String TAG = RecommendItem.class.getSimpleName();

	public ImageView iv_cover;
	private TextView tv_name;
	private Comic mComic;

	/** 封面还是默认图时每秒再取一次，直到加载完成 */
	private Runnable mRefreshCover = new Runnable() {
		@Override
		public void run() {
			if (mComic == null)
				return;
			Bitmap bm = BitmapLoaderUtil.getBitmap(mComic.getComic_id(), WorkInfo.getURL(mComic.getCover_url()));
			iv_cover.setImageBitmap(bm);
			// The comparison is by identity: polling continues only while the loader hands back
			// that very default cover object.
			if (bm == WorkInfo.getDefaultCoverBitmap())
				postDelayed(this, 1000);
		}
	};

	public RecommendItem(Context context) {
		super(context);
	}

	public RecommendItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 建立位置的视图，重复调用时保留已有的视图 */
	public void init() {
		if (iv_cover != null)
			return;
		setOrientation(VERTICAL);
		View.inflate(getContext(), R.layout.ncy_recommend_item, this);
		iv_cover = (ImageView) findViewById(R.id.iv_cover);
		tv_name = (TextView) findViewById(R.id.tv_name);
		// 统计事件取点击的封面的tag，所以封面带上位置的tag
		iv_cover.setTag(getTag());
		iv_cover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mComic == null)
					return;
				Intent intent = new Intent(getContext(), ComicDetailActivity.class);
				// The detail screen receives the comic id under the key bookId.
				intent.putExtra("bookId", mComic.getComic_id());
				getContext().startActivity(intent);
			}
		});
	}

	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		if (iv_cover != null)
			iv_cover.setTag(tag);
	}

	/** 显示漫画的封面和名字，null清空 */
	public void setComic(Comic comic) {
		mComic = comic;
		// Cancels any pending poll for the previous comic so it cannot overwrite the new cover.
		removeCallbacks(mRefreshCover);
		if (comic == null) {
			iv_cover.setImageBitmap(null);
			tv_name.setText("");
			return;
		}
		tv_name.setText(comic.getComic_name());
		mRefreshCover.run();
	}
}
