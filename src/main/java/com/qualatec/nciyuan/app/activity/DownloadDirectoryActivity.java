/*
 * Lets the user tick chapters of one comic and queue them for download. The chapters and the comic
 * come from the extras, and a boolean array parallel to the chapter list holds the ticks. Row taps
 * and the select-all label flip flags and call refresh, which recounts them and redraws. The
 * download button turns the ticked chapters into one ComicTask added to TaskQue, then closes the
 * screen.
 */
package com.qualatec.nciyuan.app.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.nciyuan.app.activity.base.BaseActivity;
import com.qualatec.nciyuan.download.ComicTask;
import com.qualatec.nciyuan.download.TaskQue;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.view.ToastShow;
import com.qualatec.nciyuan.vo.Chapter;
import com.qualatec.nciyuan.vo.Comic;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择要下载的章节：extras "chapters"与"comic"，下载按钮把所选章节加入下载队列
 */
public class DownloadDirectoryActivity extends BaseActivity {

	public static final String TAG = DownloadDirectoryActivity.class.getSimpleName();

	private Comic mComic;
	private ArrayList<Chapter> mChapters = new ArrayList<Chapter>();
	/**
	 * One flag per chapter, in the same order and of the same length as mChapters. getChosen and
	 * the adapter both index it by list position.
	 */
	private boolean[] checked;

	private ListView lv_content;
	private TextView tv_checkall;
	private TextView tv_checked_num;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ncy_activity_download_directory);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mComic = bundle.getParcelable("comic");
			ArrayList<Chapter> chapters = bundle.getParcelableArrayList("chapters");
			if (chapters != null) {
				mChapters = chapters;
			}
		}
		// A missing comic ends the screen before any view is bound, because the title and the
		// download task need it.
		if (mComic == null) {
			finish();
			return;
		}
		setTitle(mComic.getComic_name());
		// Sized after the extras are read, so it matches mChapters; with no chapters it is empty.
		checked = new boolean[mChapters.size()];

		lv_content = (ListView) findViewById(R.id.lv_content);
		tv_checkall = (TextView) findViewById(R.id.tv_checkall);
		tv_checked_num = (TextView) findViewById(R.id.tv_checked_num);
		lv_content.setAdapter(mAdapter);
		lv_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggles the tapped row, then refresh recounts the selection and redraws the
				// checkboxes.
				checked[position] = !checked[position];
				refresh();
			}
		});
		tv_checkall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 已全选时取消全选，否则全选
				boolean all = getChosen().size() < checked.length;
				// Sets every flag to true when at least one chapter is unticked, otherwise to
				// false. For example, 3 of 5 ticked gives all = true, which ticks all five. With
				// no chapters, 0 < 0 is false, so nothing changes.
				for (int i = 0; i < checked.length; i++) {
					checked[i] = all;
				}
				refresh();
			}
		});
		findViewById(R.id.tv_download).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Chapters are collected in list order, so the task gets them in the order shown.
				List<Chapter> chosen = getChosen();
				if (chosen.isEmpty()) {
					ToastShow.showMessage("请选择要下载的章节");
					return;
				}
				// Builds one task for this comic holding every chosen chapter. The task is queued
				// through TaskQue.getQue before the screen finishes.
				ComicTask task = new ComicTask(mComic, 1);
				task.addChapter(chosen);
				TaskQue.getQue(DownloadDirectoryActivity.this).add(task);
				ToastShow.showMessage("添加下载成功");
				finish();
			}
		});
	}

	/** 按章节顺序取出所选章节 */
	private List<Chapter> getChosen() {
		List<Chapter> chosen = new ArrayList<Chapter>();
		for (int i = 0; i < checked.length; i++) {
			if (checked[i]) {
				chosen.add(mChapters.get(i));
			}
		}
		return chosen;
	}

	private void refresh() {
		// Counts from the flags each time instead of keeping a counter, so toggles and select-all
		// always agree.
		int num = getChosen().size();
		tv_checked_num.setText("已选 " + num + " 章");
		// The label switches to deselect-all only when every chapter is ticked, the same test the
		// select-all handler uses. With zero chapters, 0 == 0 shows deselect-all.
		tv_checkall.setText(num == checked.length ? "取消全选" : "全选");
		mAdapter.notifyDataSetChanged();
	}

	BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows get both checkbox and name rebound, so no tick carries over between
			// positions.
			if (convertView == null) {
				convertView = View.inflate(DownloadDirectoryActivity.this,
						R.layout.ncy_download_directory_item, null);
			}
			((CheckBox) convertView.findViewById(R.id.cb_checked)).setChecked(checked[position]);
			((TextView) convertView.findViewById(R.id.tv_chapter_name)).setText(mChapters.get(
					position).getChapter_name());
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return mChapters.get(position);
		}

		@Override
		public int getCount() {
			return mChapters.size();
		}
	};
}
