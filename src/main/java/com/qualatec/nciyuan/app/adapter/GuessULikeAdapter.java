/*
 * Adapter for a grid of comics, each cell showing the cover requested from
 * BitmapLoaderUtil.getBitmap by comic id and full URL, plus the comic name. It keeps the caller's
 * list reference, so the caller changes that list and then calls notifyDataSetChanged.
 */
package com.qualatec.nciyuan.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.util.BitmapLoaderUtil;
import com.qualatec.nciyuan.vo.Comic;

import java.util.List;

/**
 * 猜你喜欢的网格：封面和书名。封面未加载完时是默认封面，界面每秒刷新时再取
 */
public class GuessULikeAdapter extends BaseAdapter {
	public static final String TAG = GuessULikeAdapter.class.getSimpleName();
	private Context context;
	private List<Comic> comics;

	public GuessULikeAdapter(Context context, List<Comic> comics) {
		this.context = context;
		// The list is held, not copied, and must be non-null, since getCount reads its size.
		this.comics = comics;
	}

	@Override
	public int getCount() {
		return comics.size();
	}

	@Override
	public Object getItem(int position) {
		return comics.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they do not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Cells are inflated only when none is recycled. Every bind sets both cover and name, so
		// reused cells keep no old content.
		if (convertView == null)
			convertView = View.inflate(context, R.layout.ncy_guess_gv_item, null);
		Comic comic = comics.get(position);
		((ImageView) convertView.findViewById(R.id.iv_image)).setImageBitmap(BitmapLoaderUtil.getBitmap(
				comic.getComic_id(), WorkInfo.getURL(comic.getCover_url())));
		((TextView) convertView.findViewById(R.id.tv_name)).setText(comic.getComic_name());
		return convertView;
	}
}
