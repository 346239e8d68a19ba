/*
 * A comic record that serves both as an ORMLite table keyed by comic_id and as an object passed
 * between screens. The nested author, chapter list and last chapter are stored as serialized
 * values. Parcelable writes the whole object through Java serialization. createFromJSON requires
 * comic_id and fills the rest with defaults, while listFromJSON parses an array and drops entries
 * that fail.
 */
package com.qualatec.nciyuan.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 漫画信息：既是本地表，也在Intent中以Parcelable或Serializable传递
 */
@DatabaseTable(tableName = "comic")
public class Comic implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private String comic_id;
	@DatabaseField
	private String comic_name;
	@DatabaseField
	private String cover_url = "";
	@DatabaseField
	private String cover_url_l = "";
	/**
	 * obj_type 1 and read_order "0" are also the JSON fallbacks, so a fresh object and one parsed
	 * without those keys agree.
	 */
	@DatabaseField
	private int obj_type = 1;
	@DatabaseField
	private String description = "";
	@DatabaseField
	private int hot;
	@DatabaseField
	private String last_update_chapter = "";
	@DatabaseField
	private String read_order = "0";
	@DatabaseField
	private boolean accredit, hatch, single, sign, match, norm;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Author author;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ArrayList<Chapter> chapters = new ArrayList<Chapter>();
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Chapter last_chapter;

	public void createFromJSON(JSONObject object) throws JSONException {
		comic_id = object.getString("comic_id");
		comic_name = object.optString("comic_name");
		cover_url = object.optString("cover_url");
		cover_url_l = object.optString("cover_url_l");
		obj_type = object.optInt("obj_type", 1);
		description = object.optString("description");
		hot = object.optInt("hot");
		last_update_chapter = object.optString("last_update_chapter");
		read_order = object.optString("read_order", "0");
		// Missing flags read as false.
		accredit = object.optBoolean("accredit");
		hatch = object.optBoolean("hatch");
		single = object.optBoolean("single");
		sign = object.optBoolean("sign");
		match = object.optBoolean("match");
		norm = object.optBoolean("norm");
		JSONObject authorJson = object.optJSONObject("author");
		// author and last_chapter are replaced only when the JSON holds an object, so on a fresh
		// Comic they otherwise stay null.
		if (authorJson != null) {
			author = new Author();
			author.createFromJSON(authorJson);
		}
		// chapters is always replaced: an absent key gives an empty list, and a bad chapter throws
		// out of this method.
		chapters = Chapter.listFromJSON(object.optJSONArray("chapters"));
		JSONObject last = object.optJSONObject("last_chapter");
		if (last != null) {
			last_chapter = new Chapter();
			last_chapter.createFromJSON(last);
		}
	}

	/** 解析漫画列表，坏的条目跳过 */
	public static ArrayList<Comic> listFromJSON(JSONArray array) {
		ArrayList<Comic> comics = new ArrayList<Comic>();
		// A null array gives an empty list. An element that is not an object, or that lacks
		// comic_id, is logged and skipped: three elements with the middle one missing comic_id
		// give a list of two.
		for (int i = 0; array != null && i < array.length(); i++) {
			try {
				Comic comic = new Comic();
				comic.createFromJSON(array.getJSONObject(i));
				comics.add(comic);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return comics;
	}

	public String getComic_id() {
		return comic_id;
	}

	/** 漫画id，同getComic_id */
	public String getId() {
		return comic_id;
	}

	public String getComic_name() {
		return comic_name;
	}

	/** 漫画名，同getComic_name */
	public String getName() {
		return comic_name;
	}

	public String getCover_url() {
		return cover_url;
	}

	public String getCover_url_l() {
		return cover_url_l;
	}

	public int getObjType() {
		return obj_type;
	}

	public String getDescription() {
		return description;
	}

	public int getHot() {
		return hot;
	}

	public String getLast_update_chapter() {
		return last_update_chapter;
	}

	public String getRead_order() {
		return read_order;
	}

	public boolean isAccredit() {
		return accredit;
	}

	public boolean isHatch() {
		return hatch;
	}

	public boolean isSingle() {
		return single;
	}

	public boolean isSign() {
		return sign;
	}

	public boolean isMatch() {
		return match;
	}

	public boolean isNorm() {
		return norm;
	}

	public Author getAuthor() {
		return author;
	}

	public List<Chapter> getChapters() {
		// Returns the live list, not a copy.
		return chapters;
	}

	public Chapter getLast_chapter() {
		return last_chapter;
	}

	public void setLast_chapter(Chapter last_chapter) {
		this.last_chapter = last_chapter;
	}

	@Override
	public String toString() {
		// An id 12 named Foo prints as Comic[12 Foo].
		return "Comic[" + comic_id + " " + comic_name + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the entire object, nested author and chapters included, as one Serializable;
		// CREATOR must read it back with readSerializable.
		dest.writeSerializable(this);
	}

	public static final Parcelable.Creator<Comic> CREATOR = new Parcelable.Creator<Comic>() {
		public Comic createFromParcel(Parcel in) {
			return (Comic) in.readSerializable();
		}

		public Comic[] newArray(int size) {
			return new Comic[size];
		}
	};
}
