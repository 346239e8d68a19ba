/*
 * Author details parsed from JSON, with a missing comic_num read as 0. Parcelable is built on
 * Serializable: writeToParcel writes the whole object with writeSerializable, and CREATOR reads it
 * back with readSerializable. Both sides must change together, and every field must stay
 * serializable.
 */
package com.qualatec.nciyuan.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 作者信息
 */
public class Author implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	private String author_id;
	private String author_name;
	private int comic_num;

	public void createFromJSON(JSONObject object) {
		author_id = object.optString("author_id");
		author_name = object.optString("author_name");
		comic_num = object.optInt("comic_num");
	}

	public String getAuthor_id() {
		return author_id;
	}

	public String getAuthor_name() {
		return author_name;
	}

	public int getComic_num() {
		return comic_num;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this);
	}

	public static final Parcelable.Creator<Author> CREATOR = new Parcelable.Creator<Author>() {
		public Author createFromParcel(Parcel in) {
			return (Author) in.readSerializable();
		}

		public Author[] newArray(int size) {
			return new Author[size];
		}
	};
}
