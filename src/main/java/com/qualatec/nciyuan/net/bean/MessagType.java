/*
 * Each constant carries the wire name the server expects in the request "type" field. toString
 * returns that name instead of the constant's identifier, and BaseRequestMessage uses this when it
 * builds the envelope. For example, Req_favorite_update is sent as "req_favorite_update".
 */
package com.qualatec.nciyuan.net.bean;

/**
 * 请求消息类型枚举类， 固定更新涉及的分支代码
 * 
 */
public enum MessagType {
	/** 登陆请求消息 */
	Req_Login("req_login"),
	/** 欢迎信息同步 */
	Req_Sync_Wlc("req_sync_wlc"),
	/** 搜索 */
	Req_discover_search("req_discover_search"),
	/** 按标签发现 */
	Req_discover_tag("req_discover_tag"),
	/** 获取漫画详情 */
	Req_getcomic_comic("req_getcomic_comic"),
	/** 获取章节 */
	Req_getchapter_comic("req_getchapter_comic"),
	/** 猜你喜欢 */
	Req_guess_ulike("req_guess_ulike"),
	/** 短信接口 */
	Req_sms("req_sms"),
	/** 注册接口 */
	Req_register("req_register"),
	/** 按章节获取吐槽信息 */
	Req_tucao_by_image("req_tucao_by_image"),
	/** 添加吐槽信息 */
	Req_tucao_add("req_tucao_add"),
	/** 信息推荐 对应请求数据 */
	Req_comics_recommend("req_comics_recommend"),
	/** 阅读进度更新 */
	Req_favorite_update("req_favorite_update"),
	/** 根据token登录 */
	Req_loginbytoken("req_loginbytoken"),
	/** 同步收藏 */
	Req_favorite_sync("req_favorite_sync"),
	/** 根据作者uid，获取作者对应的出版此案 */
	Req_comics_for_author("req_comics_for_author"),
	/** 根据comicid 批量获取其最后更新章节 */
	Req_lastupdate_for_comics("req_lastupdate_for_comics"),
	/** 获取应用列表 */
	Req_apk_list("req_apk_list"),
	/** 获取应用详情 */
	Req_apk_detail("req_apk_detail"),
	/** 安装后向服务器访问 */
	Req_apk_install("req_apk_install"),
	/** 点击漫画动作上报 */
	req_comic_click_add("req_comic_click_add"),
	/** 系统消息请求 */
	Req_get_notices("req_get_notices"),
	/** 系统活动请求 */
	Req_get_activity("req_get_activity"),
	/** 打开登录界面 */	
	Req_open_longin("req_open_longin");

	MessagType(String typeName) {
		mTypeName = typeName;
	}

	/**
	 * getType().toString() and string concatenation yield the wire name; name() still gives the
	 * Java identifier, which differs in case for most constants.
	 */
	@Override
	public String toString() {
		return mTypeName;
	}

	private String mTypeName;
}
