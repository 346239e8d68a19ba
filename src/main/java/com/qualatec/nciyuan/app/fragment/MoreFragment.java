/*
 * Shows the account area of the More tab, plus buttons that open the settings, recommend and about
 * screens. onCreateView wires the click handlers once. onResume calls showUser each time the tab
 * comes back, so a sign-in made in LoginActivity shows on return. logout resets the shared
 * NciyuanUserInfo user and the stored WorkInfo keys, then calls showUser so the view switches back
 * to the login button at once.
 */
package com.qualatec.nciyuan.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualatec.nciyuan.NciyuanUserInfo;
import com.qualatec.nciyuan.QQLogin.TencentQQHelper;
import com.qualatec.nciyuan.WorkInfo;
import com.qualatec.nciyuan.app.activity.AboutActivity;
import com.qualatec.nciyuan.app.activity.AppRecommendActivity;
import com.qualatec.nciyuan.app.activity.LoginActivity;
import com.qualatec.nciyuan.app.activity.SysSettingActivity;
import com.qualatec.nciyuan.hd.R;
import com.qualatec.nciyuan.util.Tools;

/**
 * 更多：登录入口或当前用户(可退出登录)，设置、应用推荐、关于
 */
public class MoreFragment extends Fragment {
	public static final String TAG = MoreFragment.class.getSimpleName();

	private View iv_login;
	private TextView tv_user_name;
	private View logout_info;

	public MoreFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ncy_activity_more, container, false);
		iv_login = view.findViewById(R.id.iv_login);
		tv_user_name = (TextView) view.findViewById(R.id.tv_user_name);
		logout_info = view.findViewById(R.id.logout_info);

		iv_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
		});
		logout_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});
		start(view, R.id.iv_setting, SysSettingActivity.class);
		start(view, R.id.iv_recommend, AppRecommendActivity.class);
		start(view, R.id.iv_about, AboutActivity.class);
		return view;
	}

	/**
	 * Makes the view with the given id start the given activity class when clicked. The class
	 * parameter is final so the anonymous listener can hold it.
	 */
	private void start(View view, int id, final Class<?> activity) {
		view.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), activity));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		showUser();
	}

	/** 未登录(用户id为"nciyuan")显示登录入口，否则显示用户名和退出登录 */
	private void showUser() {
		NciyuanUserInfo user = NciyuanUserInfo.getUser();
		boolean guest = user.getUserID().equals("nciyuan");
		// The three visibilities are set from the same flag, so either the login button shows or
		// the name and logout pair shows, never both.
		iv_login.setVisibility(guest ? View.VISIBLE : View.GONE);
		tv_user_name.setVisibility(guest ? View.GONE : View.VISIBLE);
		logout_info.setVisibility(guest ? View.GONE : View.VISIBLE);
		tv_user_name.setText(user.getUserName());
	}

	/** 退出登录，QQ登录的同时结束QQ会话 */
	private void logout() {
		NciyuanUserInfo user = NciyuanUserInfo.getUser();
		// Type 1 is the QQ sign-in, the only type whose session is ended through Tools before the
		// local data is reset.
		if (user.getLoginType() == 1) {
			Tools.tencentLogout(TencentQQHelper.getmTencent(getActivity()), getActivity());
		}
		user.setLoginType(0);
		user.setUserName("nciyuan");
		user.setAccessToken("nciyuan");
		user.setAuth_time(-1);
		user.setUser_id("nciyuan");
		// Clears the persisted copy as well as the in-memory user. author_time is stored as a long
		// -1 to match the auth time reset above.
		WorkInfo.put("user_id", "");
		WorkInfo.put("user_name", "");
		WorkInfo.put("access_token", "");
		WorkInfo.put("author_time", -1L);
		showUser();
	}
}
