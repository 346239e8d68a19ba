/*
 * A reading-history row in the ORMLite table history. It holds the comic and the last-read chapter
 * as serialized columns, the page index within that chapter, and a read_time stamped when the
 * object is built. Nothing here derives id from the comic, so the key is whatever setId was last
 * given, and null without a call.
 */
package com.qualatec.nciyuan.vo;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 阅读记录，id即漫画id
 */
@DatabaseTable(tableName = "history")
public class History {

	@DatabaseField(id = true)
	private String id;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Comic comic;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Chapter last_read_chapter;
	// 在章节中的页码
	@DatabaseField
	private int image_index;
	@DatabaseField
	private long read_time = System.currentTimeMillis();

	public void setId(String id) {
		this.id = id;
	}

	public Comic getComic() {
		return comic;
	}

	public void setComic(Comic comic) {
		this.comic = comic;
	}

	public Chapter getLast_read_chapter() {
		return last_read_chapter;
	}

	public void setLast_read_chapter(Chapter last_read_chapter) {
		this.last_read_chapter = last_read_chapter;
	}

	public int getImage_index() {
		return image_index;
	}

	public void setImage_index(int image_index) {
		this.image_index = image_index;
	}
}
