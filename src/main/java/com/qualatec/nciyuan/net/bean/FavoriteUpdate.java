/*
 * Reports a change to one favorite. getParams turns the favorite's state into an operation name
 * and adds the comic, the last-read chapter, the image and the update time.
 */
package com.qualatec.nciyuan.net.bean;

import com.qualatec.nciyuan.NciyuanUserInfo;
import com.qualatec.nciyuan.vo.Favorite;

import org.json.JSONObject;

/**
 * 更新收藏信息
 * 
 */
public class FavoriteUpdate extends BaseRequestMessage {
	public static final String TAG = FavoriteUpdate.class.getSimpleName();

	private Favorite favorite = new Favorite();

	@Override
	public MessagType getType() {
		return MessagType.Req_favorite_update;
	}

	@Override
	public String getParams() {
		JSONObject object = new JSONObject();
		try {
			// State 1 sends "add" and -1 sends "delete"; any other value, such as 0, sends
			// "update".
			object.put("user_id", NciyuanUserInfo.getUser().getUserID());
			// update(default)/ add /delete
			object.put(
					"oprate_type",
					favorite.getState() == 1 ? "add" : (favorite.getState() == -1 ? "delete" : "update"));
			object.put("comic_id", favorite.getComic().getComic_id());
			object.put("chapter_id", favorite.getLast_read_chapter().getChapter_id());
			object.put("image_id", favorite.getImage_id());
			object.put("favorite_update_time", favorite.getUpdate_time());
		} catch (Exception e) {
			// If reading the comic or chapter throws, the keys put so far are still returned and
			// sent.
			e.printStackTrace();
		}
		return object.toString();
	}

	public void setFavorite(Favorite favorite) {
		this.favorite = favorite;
	}

}
