/*
 * Stores one comic's download in comic_task, keyed by comic id. Its chapter tasks are held in
 * memory for TaskQue.add.
 */
package com.qualatec.nciyuan.download;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.qualatec.nciyuan.vo.Chapter;
import com.qualatec.nciyuan.vo.Comic;

import java.util.ArrayList;
import java.util.List;

/**
 * 一部漫画的下载任务，含若干章节
 */
@DatabaseTable(tableName = "comic_task")
public class ComicTask {
	@DatabaseField(id = true)
	private String comic_id;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Comic comic;
	@DatabaseField
	private int state;
	/**
	 * Not a database column. It is filled only by addChapter, so it is empty for a task read back
	 * from the table.
	 */
	private List<ChapterTask> chapters = new ArrayList<ChapterTask>();

	ComicTask() {
	}

	public ComicTask(Comic comic, int state) {
		this.comic_id = comic.getComic_id();
		this.comic = comic;
		this.state = state;
	}

	public void addChapter(List<Chapter> chapters) {
		for (Chapter chapter : chapters) {
			// Each chapter task gets this comic's id, so the shelf can query finished chapters by
			// comic_id.
			this.chapters.add(new ChapterTask(comic_id, chapter));
		}
	}

	public Comic getComic() {
		return comic;
	}

	public List<ChapterTask> getChapters() {
		return chapters;
	}
}
