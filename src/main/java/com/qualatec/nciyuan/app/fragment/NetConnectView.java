/*
 * Shows the no-network screen. Its retry button runs NetState.checkNetStateForHardWarn with the
 * current activity and the callback given at construction.
 */
package com.qualatec.nciyuan.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.net.util.NetState;

/**
 * 无网络时显示，重试时重新检查网络并回调
 */
public class NetConnectView extends Fragment {
	/**
	 * Null when the no-argument constructor was used; it is passed to the check unchanged.
	 */
	private NetState.INetCallBack mCallBack;

	public NetConnectView() {
	}

	public NetConnectView(NetState.INetCallBack callBack) {
		mCallBack = callBack;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ncy_fragment_net_disconnect, container, false);
		view.findViewById(R.id.ib_net).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NetState.checkNetStateForHardWarn(getActivity(), mCallBack);
			}
		});
		return view;
	}
}
