/*
 * Shows the shelf as one list whose contents depend on the checked tab: favorites, reading history
 * or downloaded comics. checkedId is the shared switch read by load, the adapter and the click
 * listener, so all three must agree on which list is current. load refills only the checked tab's
 * list and notifies the adapter; it runs on each resume and each tab change. While resumed, a
 * Handler loop redraws the list once a second. A click opens the comic details, resumes reading,
 * or starts offline reading.
 */
package com.qualatec.nciyuan.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.qualatec.nciyuan.app.activity.ComicDetailActivity;
import com.qualatec.nciyuan.app.activity.ReadLoadingActivity;
import com.qualatec.nciyuan.app.activity.TagSearchResultActivity;
import com.qualatec.nciyuan.app.util.ActivityStart;
import com.qualatec.nciyuan.db.DBFavoriteUtil;
import com.qualatec.nciyuan.db.DatabaseHelper;
import com.qualatec.nciyuan.download.ChapterTask;
import com.qualatec.nciyuan.download.ComicTask;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.vo.Chapter;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.Favorite;
import com.qualatec.nciyuan.vo.History;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架：收藏、阅读记录、已下载三个列表，用单选按钮切换
 */
public class ShelfFragment extends Fragment {
	public static final String TAG = ShelfFragment.class.getSimpleName();

	/**
	 * Kept in a field rather than read from the RadioGroup, so the same tab is checked again when
	 * the view is inflated anew.
	 */
	private int checkedId = R.id.rb_favirator;
	private List<Favorite> favorites = new ArrayList<Favorite>();
	private List<History> histories = new ArrayList<History>();
	/** 已下载的漫画，和各自下载完成的章节 */
	private List<ComicTask> downloads = new ArrayList<ComicTask>();
	/**
	 * Parallel to downloads: entry i holds the finished chapters of downloads.get(i) and is never
	 * empty, so one position indexes both lists.
	 */
	private List<List<ChapterTask>> downloadChapters = new ArrayList<List<ChapterTask>>();

	// 每秒刷新一次列表，以显示已加载的封面
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mAdapter.notifyDataSetChanged();
			// Re-posts itself each time, so the loop keeps running until onPause removes the
			// pending message.
			mHandler.sendEmptyMessageDelayed(0, 1000);
		}
	};

	public ShelfFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ncy_activity_shelf, container, false);
		ListView lv_content = (ListView) view.findViewById(R.id.lv_content);
		lv_content.setAdapter(mAdapter);
		lv_content.setOnItemClickListener(mOnItemClickListener);
		RadioGroup rg_tabs = (RadioGroup) view.findViewById(R.id.rg_tabs);
		rg_tabs.check(checkedId);
		rg_tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int id) {
				checkedId = id;
				load();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 收藏、记录和下载在别的界面会变，每次显示都重新读取
		load();
		// Starts the redraw loop. The what value 0 must match the one removed in onPause, or the
		// loop would outlive the visible fragment.
		mHandler.sendEmptyMessage(0);
	}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeMessages(0);
	}

	/** 读取当前列表 */
	private void load() {
		switch (checkedId) {
		case R.id.rb_favirator:
			favorites = DBFavoriteUtil.queryAllFavoritesForNorm();
			break;
		case R.id.rb_history:
			histories = DBFavoriteUtil.queryAllHistories();
			break;
		case R.id.rb_download:
			loadDownloads();
			break;
		}
		// Lists of the other tabs keep their old contents. getCount and getView read only the
		// checked tab's list, so those stale lists are not shown.
		mAdapter.notifyDataSetChanged();
	}

	/** 有下载完成章节的漫画 */
	private void loadDownloads() {
		// Both lists are cleared first so a reload never appends duplicates. If a query throws,
		// the comics read before the failure stay listed.
		downloads.clear();
		downloadChapters.clear();
		try {
			Dao<ComicTask, String> comicDao = DatabaseHelper.getInstance().getDao(ComicTask.class);
			Dao<ChapterTask, String> chapterDao = DatabaseHelper.getInstance().getDao(ChapterTask.class);
			for (ComicTask task : comicDao.queryForAll()) {
				// Only this comic's chapters in STATE_DONE count, so a comic whose chapters are
				// all waiting or loading is left off the shelf.
				List<ChapterTask> done = chapterDao.queryBuilder().where()
						.eq("comic_id", new SelectArg(task.getComic().getComic_id())).and()
						.eq("state", new SelectArg(ChapterTask.STATE_DONE)).query();
				if (done.size() > 0) {
					downloads.add(task);
					downloadChapters.add(done);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** comic的章节中chapter_id相同的位置，没有时为0 */
	private int indexOf(Comic comic, Chapter chapter) {
		// Matches by chapter_id with equals, not by object identity. Example: chapters with ids a,
		// b, c and a chapter with id b give 1; an id not in the list gives 0, the first chapter.
		for (int i = 0; i < comic.getChapters().size(); i++) {
			if (comic.getChapters().get(i).getChapter_id().equals(chapter.getChapter_id()))
				return i;
		}
		return 0;
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			switch (checkedId) {
			case R.id.rb_favirator:
				// 收藏打开漫画详情
				intent.setClass(getActivity(), ComicDetailActivity.class);
				bundle.putString("bookId", favorites.get(position).getComic().getComic_id());
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case R.id.rb_history:
				// 阅读记录从上次读到的章节和页继续
				History history = histories.get(position);
				bundle.putSerializable("comic", history.getComic());
				// Because indexOf falls back to 0, a last-read chapter no longer in the comic's
				// list resumes at the first chapter, still with the saved page.
				bundle.putInt("chapter_index", indexOf(history.getComic(), history.getLast_read_chapter()));
				bundle.putInt("page", history.getImage_index());
				intent.putExtras(bundle);
				ActivityStart.startReadActivity(getActivity(), intent);
				break;
			case R.id.rb_download:
				// 已下载的离线阅读，从第一个下载完成的章节开始
				Comic comic = downloads.get(position).getComic();
				// get(0) cannot fail, since loadDownloads keeps only comics with at least one
				// finished chapter; it is the first row that query returned.
				Chapter chapter = downloadChapters.get(position).get(0).getChapter();
				bundle.putBoolean("isOffLine", true);
				bundle.putParcelable("comic", comic);
				bundle.putParcelable("chapter", chapter);
				bundle.putInt("chapter_index", indexOf(comic, chapter));
				bundle.putInt("page", 0);
				intent.putExtras(bundle);
				intent.setClass(getActivity(), ReadLoadingActivity.class);
				startActivity(intent);
				break;
			}
		}
	};

	private BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			switch (checkedId) {
			case R.id.rb_history:
				History history = histories.get(position);
				return TagSearchResultActivity.getBookView(getActivity(), convertView, history.getComic(),
						"读到：" + history.getLast_read_chapter().getChapter_name());
			case R.id.rb_download:
				return TagSearchResultActivity.getBookView(getActivity(), convertView,
						downloads.get(position).getComic(), "已下载" + downloadChapters.get(position).size() + "话");
			default:
				Favorite favorite = favorites.get(position);
				Comic comic = favorite.getComic();
				view = TagSearchResultActivity.getBookView(getActivity(), convertView, comic,
						"更新至：" + comic.getLast_chapter().getChapter_name());
				// 有新章节时显示更新标记
				view.findViewById(R.id.tv_update).setVisibility(
						favorite.isHas_update() ? View.VISIBLE : View.GONE);
				return view;
			}
		}

		@Override
		public long getItemId(int position) {
			// Item ids are just positions, since the three lists share one adapter and have no
			// common id.
			return position;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			// Must switch on checkedId the same way as getView, or the row count and the rows
			// would come from different lists. Favorites is the default branch in both.
			switch (checkedId) {
			case R.id.rb_history:
				return histories.size();
			case R.id.rb_download:
				return downloads.size();
			default:
				return favorites.size();
			}
		}
	};
}
