package com.qualatec.nciyuan.util;

import android.content.Context;

import com.qualatec.nciyuan.app.activity.IUpdateListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateStatus;

/**
 * 应用更新
 */
public class UpdateUtil {
	private Context mContext;

	public UpdateUtil(Context context) {
		mContext = context;
	}

	/** 检查一次更新，结果告知实现了IUpdateListener的界面 */
	public void doSingleUpdate() {
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus) {
				if (mContext instanceof IUpdateListener)
					((IUpdateListener) mContext).onUpdateType(updateStatus == UpdateStatus.Yes ? 1 : 0);
			}
		});
		UmengUpdateAgent.update(mContext);
	}
}
