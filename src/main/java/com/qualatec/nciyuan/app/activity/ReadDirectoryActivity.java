/*
 * Shows the chapter list of one comic, highlights the chapter being read, and returns the tapped
 * chapter to the caller. The comic and current chapter arrive as parcelables in the intent extras,
 * or in the saved state after recreation. onResume reads them and closes the screen if no comic is
 * present. The order flag flips the display between forward and reversed without reordering the
 * data. Each row's tag holds its real index in the chapter list, and that index is returned under
 * "position".
 */
package com.qualatec.nciyuan.app.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.base.BaseActivity;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.vo.Chapter;
import com.qualatec.nciyuan.vo.Comic;

public class ReadDirectoryActivity extends BaseActivity {

	private ListView lv_content;
	private ImageView iv_order;
	private TextView tv_chapter_num;

	/**
	 * 0 shows chapters in stored order; 1 shows them reversed.
	 */
	private int order = 0;
	private Comic mComic;
	private Chapter mChapter;

	Bundle mBundle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Orientation is applied from WorkInfo before super.onCreate so the window starts in the
		// reader's orientation.
		setRequestedOrientation(WorkInfo.getInt("orientation"));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ncy_activity_read_directory);
		mBundle = getIntent().getExtras();
		// Saved state takes precedence over the extras. onSaveInstanceState copies mBundle back,
		// so the comic and chapter survive repeated recreation.
		if (savedInstanceState != null) {
			mBundle = savedInstanceState;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData();
		// 没有漫画数据时界面已关闭
		if (mComic == null) {
			// initData has already called finish() in this case. Returning avoids building views
			// around a null comic.
			return;
		}
		initView();
		setTitle(mComic.getComic_name());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mBundle != null) {
			outState.putAll(mBundle);
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * 获取数据
	 */
	private void initData() {
		if (mBundle != null) {
			mComic = mBundle.getParcelable("comic");
			mChapter = mBundle.getParcelable("chapter");
		}
		if (mComic == null) {
			finish();
		}
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		lv_content = (ListView) findViewById(R.id.lv_content);
		tv_chapter_num = (TextView) findViewById(R.id.tv_chapter_num);
		iv_order = (ImageView) findViewById(R.id.iv_order);

		lv_content.setAdapter(mAdapter);
		iv_order.setOnClickListener(mOrderOnClickListener);
		tv_chapter_num.setText("该漫画共有" + mComic.getChapters().size() + "个章节");
	}

	View.OnClickListener mOrderOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Toggles 0 and 1: |0-1| is 1 and |1-1| is 0.
			order = Math.abs(order - 1);
			mAdapter.notifyDataSetChanged();
		}
	};

	BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int pos = 0;
			if (order == 0) {
				pos = position;
			} else {
				// With 5 chapters, reversed row 0 shows chapter index 4 and row 4 shows index 0.
				pos = getCount() - 1 - position;
			}

			TextView tv = (TextView) View.inflate(ReadDirectoryActivity.this,
					R.layout.ncy_read_directory_item, null);
			// The tag stores the data index, not the row position, so a click returns the right
			// chapter in either order.
			tv.setTag(pos);
			tv.setOnClickListener(mOnClickListener);
			// 设置当前阅读章节样式
			if (mComic.getChapters().get(pos).getChapter_id()
					.equals(mChapter.getChapter_id())) {
				// Compared against mChapter, which must be non-null. The current chapter gets the
				// second selector pair; all others get the first.
				ColorStateList color = ReadDirectoryActivity.this.getResources()
						.getColorStateList(
								R.drawable.ncy_read_directory_color_selector2);
				tv.setTextColor(color);
				tv.setBackgroundResource(R.drawable.ncy_comic_detail_list_selector2);
			} else {
				 ColorStateList color = ReadDirectoryActivity.this.getResources().getColorStateList(R.drawable.ncy_read_directory_color_selector);
				
				tv.setBackgroundResource(R.drawable.ncy_comic_detail_list_selector1);
				tv.setTextColor(color);
			}
			tv.setText(mComic.getChapters().get(pos).getChapter_name());
			return tv;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public int getCount() {
			// Returning 0 before a comic is loaded keeps getView from being called with no data.
			return mComic == null ? 0 : mComic.getChapters().size();
		}
	};

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// The caller receives the chapter's index in the comic's chapter list under
			// "position", together with RESULT_OK.
			bundle.putInt("position", (int) v.getTag());
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
	};
}
