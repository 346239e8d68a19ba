/*
 * Parses the recommendation response into a map from index to Element. Each entry of the
 * "elements" array is keyed by its own index, so a later entry with the same index replaces an
 * earlier one. A missing array leaves the map empty. Parceling writes only this map, and CREATOR
 * reads it back into a fresh instance using Element's class loader.
 */
package com.qualatec.nciyuan.net.bean;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.qualatec.nciyuan.vo.Element;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 漫画推荐应答消息
 * 
 */
@SuppressLint({ "UseSparseArrays", "ParcelCreator" })
public class ComicsRecommendResult extends BaseResponseMessage implements Parcelable {

	HashMap<Integer, Element> elements = new HashMap<Integer, Element>();

	public HashMap<Integer, Element> getElements() {
		return elements;
	}

	@Override
	public void createFromJSON(JSONObject object) {
		JSONArray array = object.optJSONArray("elements");
		if (array == null) {
			return;
		}
		int len = array.length();
		for (int i = 0; i < len; i++) {
			try {
				Element el = new Element();
				el.createFromJSON(array.getJSONObject(i));
				// An entry that fails to read is logged and skipped, and the loop goes on with the
				// next one.
				elements.put(el.getIndex(), el);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeMap(elements);
	}

	public static final Parcelable.Creator<ComicsRecommendResult> CREATOR = new Parcelable.Creator<ComicsRecommendResult>() {
		public ComicsRecommendResult createFromParcel(Parcel in) {
			ComicsRecommendResult result = new ComicsRecommendResult();
			// readHashMap needs Element's loader to rebuild the Element values written by
			// writeMap.
			result.elements = in.readHashMap(Element.class.getClassLoader());
			return result;
		}

		public ComicsRecommendResult[] newArray(int size) {
			return new ComicsRecommendResult[size];
		}
	};
}
