/*
 * Maps the image table for ORMLite; it holds only its string primary key.
 */
package com.qualatec.nciyuan.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 本地缓存表，以字符串id为主键
 */
@DatabaseTable(tableName = "image")
public class Image {
	@DatabaseField(id = true)
	private String id;
}
