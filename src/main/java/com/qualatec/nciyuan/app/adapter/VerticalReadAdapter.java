/*
 * Pages comic images for vertical reading in a ViewPager. instantiateItem builds a
 * ComicImageReadView per image and records it in pages, and destroyItem drops it. addTucaos and
 * setTucaoShow push comment data and visibility into the live pages and cache them for pages built
 * later. notifyDataSetChanged compares the image count with mSize, so getItemPosition discards
 * pages only when the count changes.
 */
package com.qualatec.nciyuan.app.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.qualatec.nciyuan.view.ComicGalleryViewPager;
import com.qualatec.nciyuan.view.ComicImageReadView;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.ComicImage;
import com.qualatec.nciyuan.vo.Tucao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 竖屏阅读的页面适配器。images是阅读界面的图片列表，加载前后章节时会在头尾增加图片。
 */
public class VerticalReadAdapter extends PagerAdapter {
	public static final String TAG = VerticalReadAdapter.class.getSimpleName();

	private Context mContext;
	private List<ComicImage> images;
	private Comic mComic;
	/** 已经取到的吐槽，key为图片ID */
	private HashMap<String, List<Tucao>> tucaos = new HashMap<String, List<Tucao>>();
	/** 正在显示的页面 */
	private List<ComicImageReadView> pages = new ArrayList<ComicImageReadView>();
	private boolean tucaoShow = false;
	/** 上次刷新时的图片数，数目变了说明列表前后加了章节，页面要重建 */
	private int mSize;
	/**
	 * Set by notifyDataSetChanged and read by getItemPosition during the same refresh.
	 */
	private boolean changed;

	public VerticalReadAdapter(Context context, List<ComicImage> images, Comic comic) {
		mContext = context;
		this.images = images;
		mComic = comic;
		// Starts at the initial size, so a first refresh with no new images keeps the existing
		// pages.
		mSize = images.size();
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ComicImage image = images.get(position);
		ComicImageReadView page = new ComicImageReadView(mContext);
		page.setTag(image);
		// The page number shown is one-based: position 0 shows "1".
		page.setPosition(String.valueOf(position + 1));
		page.setComicImage(mComic, image);
		// Comments already fetched for this image are applied at creation; the value is null when
		// none have arrived.
		page.getImageView().setTucaos(tucaos.get(image.getImage_id()));
		page.getImageView().setTucaoShow(tucaoShow);
		container.addView(page);
		// Tracked so that later comment updates and the show toggle reach pages already built.
		pages.add(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		pages.remove(object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		((ComicGalleryViewPager) container).mCurrentView = (ComicImageReadView) object;
	}

	@Override
	public void notifyDataSetChanged() {
		// Only a change in count sets the flag. For example, 20 images growing to 35 after a
		// chapter loads sets it true, while a periodic refresh at 20 leaves it false.
		changed = images.size() != mSize;
		mSize = images.size();
		super.notifyDataSetChanged();
	}

	/** 只有列表变化时重建页面，定时刷新不会丢掉缩放 */
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager destroy and rebuild each page; POSITION_UNCHANGED keeps
		// pages as they are, zoom included.
		return changed ? POSITION_NONE : POSITION_UNCHANGED;
	}

	/** 保存图片的吐槽，并交给显示这张图片的页面 */
	public void addTucaos(String image_id, List<Tucao> list) {
		// Cached even when no page shows the image yet, so instantiateItem applies it later.
		tucaos.put(image_id, list);
		for (ComicImageReadView page : pages) {
			// Each page's tag is the ComicImage set in instantiateItem, so pages are matched by
			// image id, and every matching live page is updated.
			if (((ComicImage) page.getTag()).getImage_id().equals(image_id)) {
				page.getImageView().setTucaos(list);
			}
		}
	}

	/** 吐槽显示开关，同步到所有页面 */
	public void setTucaoShow(boolean show) {
		tucaoShow = show;
		for (ComicImageReadView page : pages) {
			page.getImageView().setTucaoShow(show);
		}
	}
}
