/*
 * Stores one chapter's download state in chapter_task, keyed by chapter id, with the chapter
 * object kept in a serialized column.
 */
package com.qualatec.nciyuan.download;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.qualatec.nciyuan.vo.Chapter;

/**
 * 一个章节的下载任务；state 0 等待，1 下载中，2 完成
 */
@DatabaseTable(tableName = "chapter_task")
public class ChapterTask {
	/**
	 * A new task starts at 0, STATE_WAIT, because the public constructor leaves the int state
	 * field unset.
	 */
	public static final int STATE_WAIT = 0, STATE_LOADING = 1, STATE_DONE = 2;

	@DatabaseField(id = true)
	private String chapter_id;
	@DatabaseField
	private String comic_id;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Chapter chapter;
	@DatabaseField
	private int state;

	/**
	 * No-argument constructor that ORMLite uses to build rows read from the table.
	 */
	ChapterTask() {
	}

	public ChapterTask(String comic_id, Chapter chapter) {
		this.chapter_id = chapter.getChapter_id();
		this.comic_id = comic_id;
		this.chapter = chapter;
	}

	public String getComic_id() {
		return comic_id;
	}

	public Chapter getChapter() {
		return chapter;
	}

	public void setChapter(Chapter chapter) {
		this.chapter = chapter;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
