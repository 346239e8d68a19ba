/*
 * Keeps the local favorites table in step with the server in two phases. requestGetAsync fetches
 * the server list, and its callback changes the table in two passes. It deletes local rows the
 * server lacks, but only rows already synced. It then merges matching rows by modify time and
 * inserts server-only rows marked synced. It then calls requestPostAsync, which pushes every local
 * favorite: state -1 goes out as a delete request, any other state as an update, and each callback
 * removes or rewrites the row on a "0" response. The static retries counter is shared by every
 * fetch and is reset only by requestGetAsync.
 */
package com.qualatec.nciyuan.async;

import com.qualatec.nciyuan.db.DBFavoriteUtil;
import com.qualatec.nciyuan.net.bean.BaseResponseMessage;
import com.qualatec.nciyuan.net.bean.FavoriteAsync;
import com.qualatec.nciyuan.net.bean.FavoriteAsyncResult;
import com.qualatec.nciyuan.net.bean.FavoriteDeleteResult;
import com.qualatec.nciyuan.net.bean.FavoriteUpdate;
import com.qualatec.nciyuan.net.bean.FavoriteUpdateResult;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask;
import com.qualatec.nciyuan.net.iml.BaseAsyncTask.CallBack;
import com.qualatec.nciyuan.vo.Favorite;

import java.util.ArrayList;
import java.util.List;

public class FavoriteAsyncUtil {

	/** 同步请求没有应答时最多再发的次数 */
	public static final int MAX_RETRY = 3;
	/**
	 * Resends used by the current fetch; one counter for the whole class, not one per message id.
	 */
	static int retries;

	static CallBack mFavoriteAsyncCallBack = new CallBack() {
		@SuppressWarnings("unchecked")
		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			// A null result means the request got no response; the same message id is sent again
			// with this callback, at most MAX_RETRY times for one sync.
			if (result == null) {
				if (retries++ < MAX_RETRY) {
					FavoriteAsync message = new FavoriteAsync();
					message.setMessageId(messageId);
					BaseAsyncTask task = new BaseAsyncTask(this);
					task.execute(message);
				}
			} else {
				// Any res_code other than "0" ends the sync with no local change and no push.
				if (result.getRes_code().equals("0")) {
					FavoriteAsyncResult resultMessage = (FavoriteAsyncResult) result;
					// 获得同步的
					ArrayList<Favorite> favorites = resultMessage
							.getFavorite_list();
					// The local list is read once, before either pass changes the table; server
					// entries are matched by their comic id against the local row id.
					List<Favorite> localFavorites = DBFavoriteUtil
							.queryAllFavorites();

					// 删除
					for (Favorite localF : localFavorites) {
						boolean isExist = false;
						for (Favorite f : favorites) {
							if (f.getComic().getId().equals(localF.getId())) {
								isExist = true;
								break;
							}
						}
						if (isExist == false) {
							// 只有同步过才能删除 避免刚收藏还未来得及同步便和服务器同步
							if (localF.isAsynced())
								DBFavoriteUtil.delete(localF);
						}
					}

					// Second pass: a local match keeps whichever side has the later modify time,
					// and a tie keeps the local row because the test is strict.
					for (Favorite f : favorites) {
						boolean isNew = true;
						for (Favorite localF : localFavorites) {
							if (f.getComic().getId().equals(localF.getId())) {
								isNew = false;

								// 比较修改时间
								if (localF.getModify_time() < f
										.getModify_time()) {
									// The older local row is removed before the server copy is
									// written, rather than written over in place.
									DBFavoriteUtil.deleteFavorite(localF);
									f.setAsynced(true);
									DBFavoriteUtil.createOrUpdate(f);
								} else {

									localF.setAsynced(true);
									// Local wins here but adopts the server create time, e.g.
									// local modify 200 against server 150 keeps the local fields
									// with the server's create time.
									localF.setCreate_time(f.getCreate_time());
									DBFavoriteUtil.update(localF);
								}
								break;
							}
						}
						if (isNew) {
							f.setAsynced(true);
							DBFavoriteUtil.createOrUpdate(f);
						}
					}

					// The push runs only after a "0" pull, and it includes every row just written.
					requestPostAsync();
				}
			}
		}

		@Override
		public BaseResponseMessage onCreate() {
			// Supplies the response object that onResult later casts to FavoriteAsyncResult.
			return new FavoriteAsyncResult();
		}
	};

	private static CallBack mFavoriteUpdateCallBack = new CallBack() {

		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			// A null result means the request failed; the row stays unsynced for the next push.
			if (result != null && result.getRes_code().equals("0")) {
				FavoriteUpdateResult updateResult = (FavoriteUpdateResult) result;
				// Rows are rewritten only when the response carries a message id and a favorite
				// with a comic.
				if (updateResult.getMessageId() != null
						&& updateResult.getFavor() != null
						&& updateResult.getFavor().getComic() != null) {
					// The returned favorite is deleted, then stored again with the synced flag
					// set.
					DBFavoriteUtil.delete(updateResult.getFavor());
					updateResult.getFavor().setAsynced(true);
					DBFavoriteUtil.createOrUpdate(updateResult.getFavor());
				}
			}
		}

		@Override
		public BaseResponseMessage onCreate() {
			return new FavoriteUpdateResult();
		}
	};
	private static CallBack mFavoriteDeleteCallBack = new CallBack() {

		@Override
		public void onResult(BaseResponseMessage result, String messageId) {
			if (result != null && result.getRes_code().equals("0")) {
				FavoriteDeleteResult deleteResult = (FavoriteDeleteResult) result;
				if (deleteResult.getMessageId() != null
						&& deleteResult.getFavor() != null
						&& deleteResult.getFavor().getComic() != null) {
					// The local row is removed only after the server answers "0"; otherwise it
					// stays and is sent again on the next push.
					DBFavoriteUtil.delete(deleteResult.getFavor());
				}
			}
		}

		@Override
		public BaseResponseMessage onCreate() {
			return new FavoriteDeleteResult();
		}
	};

	/**
	 * Starts a full sync; resetting retries here gives each sync its own resend budget.
	 */
	public static void requestGetAsync() {
		retries = 0;
		FavoriteAsync message = new FavoriteAsync();
		BaseAsyncTask task = new BaseAsyncTask(mFavoriteAsyncCallBack);
		task.execute(message);
	}

	public static void requestPostAsync() {
		List<Favorite> favorites = DBFavoriteUtil.queryAllFavorites();
		for (Favorite f : favorites) {
			updateFavorite(f);
		}
	}

	public static void updateFavorite(Favorite favorite) {
		FavoriteUpdate message = new FavoriteUpdate();
		message.setFavorite(favorite);
		message.setMessageId(favorite.getId());
		// State -1 is sent with the delete callback, whose success removes the local row; every
		// other state is sent as an update.
		if (favorite.getState() == -1) {
			BaseAsyncTask task = new BaseAsyncTask(mFavoriteDeleteCallBack);

			task.execute(message);
		} else {
			BaseAsyncTask task = new BaseAsyncTask(mFavoriteUpdateCallBack);
			task.execute(message);
		}

	}
}
