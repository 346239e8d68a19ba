/*
 * Lists an author's comics passed in through the launching intent and opens the detail screen for
 * a tapped one. onCreate reads the author and the comic list from the extras and binds mAdapter,
 * whose rows come from TagSearchResultActivity.getBookView. onResume and onPause start and stop a
 * one-second Handler loop that redraws the list, so covers fetched since the last draw appear.
 */
package com.qualatec.nciyuan.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.qualatec.nciyuan.app.activity.base.BaseActivity;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.vo.Author;
import com.qualatec.nciyuan.vo.Comic;

import java.util.ArrayList;

/**
 * 作者的其他漫画：extras "author"与"comics"，点击一部漫画打开其详情
 */
public class AuthorComicsActivity extends BaseActivity {

	public static final String TAG = AuthorComicsActivity.class.getSimpleName();

	/**
	 * Message code of the redraw loop; onPause removes only messages with this code.
	 */
	private static final int REFRESH = 1;

	private Author mAuthor;
	/**
	 * Starts empty, so the list shows zero rows when the extras carry no comics.
	 */
	private ArrayList<Comic> mComics = new ArrayList<Comic>();

	private ListView lv_content;

	// 封面加载中显示默认图，每秒重绘一次
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mAdapter.notifyDataSetChanged();
			// Re-posts itself, so the loop runs once a second until onPause removes the pending
			// message.
			sendEmptyMessageDelayed(REFRESH, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ncy_activity_author_comics);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mAuthor = bundle.getParcelable("author");
			ArrayList<Comic> comics = bundle.getParcelableArrayList("comics");
			if (comics != null) {
				mComics = comics;
			}
		}
		// Without an author, the title is left as the layout sets it.
		if (mAuthor != null) {
			setTitle(mAuthor.getAuthor_name());
		}
		lv_content = (ListView) findViewById(R.id.lv_content);
		lv_content.setAdapter(mAdapter);
		lv_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(AuthorComicsActivity.this, ComicDetailActivity.class);
				// position indexes mComics directly, matching getItemId, which returns the
				// position itself.
				intent.putExtra("bookId", mComics.get(position).getComic_id());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first redraw comes one second after resuming; each redraw then schedules the next.
		mHandler.sendEmptyMessageDelayed(REFRESH, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the loop while the screen is not in front; otherwise the handler would keep
		// redrawing and re-posting.
		mHandler.removeMessages(REFRESH);
	}

	BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Comic comic = mComics.get(position);
			// Rows reuse the shared comic row, with the latest updated chapter as the info line.
			return TagSearchResultActivity.getBookView(AuthorComicsActivity.this, convertView, comic,
					"最近更新：" + comic.getLast_update_chapter());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return mComics.get(position);
		}

		@Override
		public int getCount() {
			return mComics.size();
		}
	};
}
