/*
 * Wraps the answer to a favorite update: the JSON body is not read, and the favorite is loaded
 * from the local database by the answer's message id.
 */
package com.qualatec.nciyuan.net.bean;

import com.qualatec.nciyuan.db.DBFavoriteUtil;
import com.qualatec.nciyuan.vo.Favorite;

import org.json.JSONObject;

/**
 * 更新收藏应答；应答的消息id即收藏id，所涉及的收藏取自本地
 */
public class FavoriteUpdateResult extends BaseResponseMessage {
	private Favorite favor;

	@Override
	public void createFromJSON(JSONObject json) {
		// The message id must already be set before this runs; if the answer carried no id, favor
		// stays null.
		if (getMessageId() != null)
			favor = DBFavoriteUtil.getFavoriteForId(getMessageId());
	}

	public Favorite getFavor() {
		return favor;
	}
}
