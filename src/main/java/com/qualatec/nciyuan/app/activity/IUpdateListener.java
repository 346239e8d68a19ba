package com.qualatec.nciyuan.app.activity;

/**
 * 接收应用更新检查的结果：0 无更新，1 有可选更新
 */
public interface IUpdateListener {
	void onUpdateType(int updateType);
}
