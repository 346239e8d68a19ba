/* Stand-in for the Umeng update SDK: the callback of an update check. */
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus);
}
