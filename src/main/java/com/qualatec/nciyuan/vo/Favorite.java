/*
 * A shelf entry stored in the ORMLite table favorite and keyed by the comic's id. The comic and
 * the last-read chapter each go into one column as serialized objects. An entry is built in code
 * or from a server JSON object. setComic is the one place the key is set, so an entry saved before
 * setComic has a null id.
 */
package com.qualatec.nciyuan.vo;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书架收藏，id即漫画id。state 1 收藏，-1 已移出、等待与云端同步删除
 */
@DatabaseTable(tableName = "favorite")
public class Favorite {

	@DatabaseField(id = true)
	private String id;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Comic comic;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Chapter last_read_chapter;
	@DatabaseField
	private String image_id = "-1";
	@DatabaseField
	private int state = 1;
	@DatabaseField
	private boolean has_update;
	@DatabaseField
	private boolean asynced;
	@DatabaseField
	private long create_time;
	@DatabaseField
	private long modify_time;
	@DatabaseField
	private long update_time;

	public Favorite() {
		// All three times start at one instant, so createFromJSON can fall back to them when the
		// server omits a key.
		create_time = modify_time = update_time = System.currentTimeMillis();
	}

	public void createFromJSON(JSONObject object) throws JSONException {
		Comic c = new Comic();
		c.createFromJSON(object.getJSONObject("comic"));
		// Going through setComic rather than assigning the field also sets id to the comic's id.
		setComic(c);
		JSONObject chapter = object.optJSONObject("last_read_chapter");
		if (chapter != null) {
			last_read_chapter = new Chapter();
			last_read_chapter.createFromJSON(chapter);
		}
		// These defaults match the field initializers: image id "-1" and state 1.
		image_id = object.optString("image_id", "-1");
		state = object.optInt("state", 1);
		create_time = object.optLong("create_time", create_time);
		modify_time = object.optLong("modify_time", modify_time);
		// update_time falls back to modify_time, not to its own value. For example, modify_time
		// 5000 with no update_time key sets both to 5000.
		update_time = object.optLong("update_time", modify_time);
	}

	public String getId() {
		return id;
	}

	public Comic getComic() {
		return comic;
	}

	/** 收藏的id跟随漫画id */
	public void setComic(Comic comic) {
		this.comic = comic;
		this.id = comic.getComic_id();
	}

	public Chapter getLast_read_chapter() {
		return last_read_chapter;
	}

	public void setLast_read_chapter(Chapter last_read_chapter) {
		this.last_read_chapter = last_read_chapter;
	}

	public String getImage_id() {
		return image_id;
	}

	public void setImage_id(String image_id) {
		this.image_id = image_id;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isHas_update() {
		return has_update;
	}

	public void setHas_update(boolean has_update) {
		this.has_update = has_update;
	}

	public boolean isAsynced() {
		return asynced;
	}

	public void setAsynced(boolean asynced) {
		this.asynced = asynced;
	}

	public long getCreate_time() {
		return create_time;
	}

	public void setCreate_time(long create_time) {
		this.create_time = create_time;
	}

	public long getModify_time() {
		return modify_time;
	}

	public long getUpdate_time() {
		return update_time;
	}

	/** 记下此刻为修改时间 */
	public void update_time() {
		update_time = modify_time = System.currentTimeMillis();
	}
}
