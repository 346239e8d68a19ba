/*
 * Lists the comics of one tag received through the intent extras and opens a tapped comic's detail
 * screen. The static getBookView builds the comic row that AuthorComicsActivity and
 * DiscoverFragment also use. A Handler loop started in onResume and stopped in onPause redraws the
 * list every second, so covers fetched since the last draw replace the defaults.
 */
package com.qualatec.nciyuan.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.base.BaseActivity;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.util.BitmapLoaderUtil;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.DiscoverTag;

import java.util.ArrayList;

/**
 * 一个标签下的漫画列表。extras: "comics"漫画, "tag"标签, "num"漫画总数 (另有"tags", "page")
 */
public class TagSearchResultActivity extends BaseActivity {
	public static final String TAG = TagSearchResultActivity.class.getSimpleName();

	/**
	 * Taken straight from the extras; the adapter and the click handler need it to be non-null.
	 */
	private ArrayList<Comic> comics;

	// 每秒刷新一次列表，以显示已加载的封面
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mAdapter.notifyDataSetChanged();
			mHandler.sendEmptyMessageDelayed(0, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ncy_books_list);
		Bundle bundle = getIntent().getExtras();
		// The extras bundle and its "comics" list are required here; only "tag" is checked for
		// null. "tags" and "page" are not read by this screen.
		comics = bundle.getParcelableArrayList("comics");
		DiscoverTag tag = (DiscoverTag) bundle.getSerializable("tag");
		// A missing tag leaves an empty title, and a missing "num" prints 0 comics, getInt's
		// default.
		setTitle(tag == null ? "" : tag.getTagName());
		((TextView) findViewById(R.id.tv_result_cout)).setText("共" + bundle.getInt("num") + "部漫画");

		ListView lv_content = (ListView) findViewById(R.id.lv_content);
		lv_content.setAdapter(mAdapter);
		lv_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(TagSearchResultActivity.this, ComicDetailActivity.class);
				intent.putExtra("bookId", comics.get(position).getComic_id());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the redraw loop at once; each message then re-posts itself as code 0.
		mHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing code 0 stops the loop, since the only pending message is the next tick.
		mHandler.removeMessages(0);
	}

	private BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Comic comic = comics.get(position);
			return getBookView(TagSearchResultActivity.this, convertView, comic,
					"更新至：" + comic.getLast_update_chapter());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return comics.get(position);
		}

		@Override
		public int getCount() {
			return comics.size();
		}
	};

	/**
	 * 漫画列表的一行(ncy_books_list_item)：封面、名字和一行说明，更新标记隐藏。
	 * 封面未加载完时是默认封面，列表每秒刷新时再取
	 */
	public static View getBookView(Context context, View convertView, Comic comic, String info) {
		// Inflates only when no recycled row is given; every field below is rebound either way.
		// The cover is requested again on each bind with the comic id and the full cover URL, so
		// the periodic redraws show it once available.
		if (convertView == null)
			convertView = View.inflate(context, R.layout.ncy_books_list_item, null);
		((ImageView) convertView.findViewById(R.id.iv_cover)).setImageBitmap(BitmapLoaderUtil.getBitmap(
				comic.getComic_id(), WorkInfo.getURL(comic.getCover_url())));
		((TextView) convertView.findViewById(R.id.tv_name)).setText(comic.getComic_name());
		((TextView) convertView.findViewById(R.id.tv_info)).setText(info);
		// The update marker is hidden on every bind, so a reused row never shows it.
		convertView.findViewById(R.id.tv_update).setVisibility(View.GONE);
		return convertView;
	}
}
