/*
 * Bundles one image with its comic and chapter. TaskQue builds one per image and passes it to
 * UnitDownload and its listener.
 */
package com.qualatec.nciyuan.download;

import com.qualatec.nciyuan.vo.Chapter;
import com.qualatec.nciyuan.vo.Comic;
import com.qualatec.nciyuan.vo.ComicImage;

/**
 * 下载一张漫画图片
 */
public class ComicImageTask {
	private Comic mComic;
	private Chapter mChapter;
	private ComicImage mComicImage;

	public ComicImageTask(Comic comic, Chapter chapter, ComicImage comicImage) {
		mComic = comic;
		mChapter = chapter;
		mComicImage = comicImage;
	}

	public Comic getmComic() {
		return mComic;
	}

	public Chapter getChapter() {
		return mChapter;
	}

	public ComicImage getComicImage() {
		return mComicImage;
	}
}
