/*
 * A discover-page tag with an id and a name, filled from JSON. It travels between Android
 * components as a Parcelable that wraps Java serialization: writeToParcel writes the whole object
 * with writeSerializable, and CREATOR reads it back with readSerializable and a cast.
 */
package com.qualatec.nciyuan.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 发现页的标签
 */
public class DiscoverTag implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	private String tag_id;
	private String tag_name;

	public void createFromJSON(JSONObject object) {
		tag_id = object.optString("tag_id");
		tag_name = object.optString("tag_name");
	}

	public String getTagId() {
		return tag_id;
	}

	public String getTagName() {
		return tag_name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The flags are ignored and the object is serialized whole, so every field must stay
		// Serializable for this round trip to work.
		dest.writeSerializable(this);
	}

	public static final Parcelable.Creator<DiscoverTag> CREATOR = new Parcelable.Creator<DiscoverTag>() {
		public DiscoverTag createFromParcel(Parcel in) {
			return (DiscoverTag) in.readSerializable();
		}

		public DiscoverTag[] newArray(int size) {
			return new DiscoverTag[size];
		}
	};
}
