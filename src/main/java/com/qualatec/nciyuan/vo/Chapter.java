/*
 * A chapter record that ORMLite stores in the chapter table keyed by chapter_id, with image_list
 * saved as one serialized value. createFromJSON fills it from JSON, and listFromJSON builds the
 * list that Comic uses. Parcelable reuses Java serialization, as Comic and Author do.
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
 * 章节信息，image_list只在按章节获取时带全
 */
@DatabaseTable(tableName = "chapter")
public class Chapter implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private String chapter_id;
	@DatabaseField
	private String chapter_name;
	@DatabaseField
	private int image_num;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ArrayList<ComicImage> image_list = new ArrayList<ComicImage>();

	public void createFromJSON(JSONObject object) throws JSONException {
		// getString throws when chapter_id is missing, and the exception is passed up, so one bad
		// entry aborts listFromJSON and the Comic being parsed.
		chapter_id = object.getString("chapter_id");
		chapter_name = object.optString("chapter_name");
		image_num = object.optInt("image_num");
		JSONArray images = object.optJSONArray("image_list");
		// Images are appended to the list the field already holds; a missing or non-array
		// image_list leaves it as it was.
		for (int i = 0; images != null && i < images.length(); i++) {
			ComicImage image = new ComicImage();
			image.createFromJSON(images.getJSONObject(i));
			image_list.add(image);
		}
	}

	static ArrayList<Chapter> listFromJSON(JSONArray array) throws JSONException {
		ArrayList<Chapter> chapters = new ArrayList<Chapter>();
		// A null array yields an empty list.
		for (int i = 0; array != null && i < array.length(); i++) {
			Chapter chapter = new Chapter();
			chapter.createFromJSON(array.getJSONObject(i));
			chapters.add(chapter);
		}
		return chapters;
	}

	public String getChapter_id() {
		return chapter_id;
	}

	public String getChapter_name() {
		return chapter_name;
	}

	public int getImage_num() {
		return image_num;
	}

	public List<ComicImage> getImage_list() {
		// Returns the live list, so changes made by callers modify this chapter.
		return image_list;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this);
	}

	public static final Parcelable.Creator<Chapter> CREATOR = new Parcelable.Creator<Chapter>() {
		public Chapter createFromParcel(Parcel in) {
			return (Chapter) in.readSerializable();
		}

		public Chapter[] newArray(int size) {
			return new Chapter[size];
		}
	};
}
