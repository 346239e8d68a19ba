/*
 * Defines the string event identifiers the app reports, one public static final constant per event
 * and no behaviour or state. Every value in the class is distinct, and the values are what tell
 * one event from another, so renaming a constant is harmless but editing its string turns it into
 * a different event. Most values are lowercase with underscores; only the numbered recommendation
 * series starts with a capital letter.
 */
package com.qualatec.nciyuan;

/**
 * 
 * @ClassName: EventKey 
 * @Description: 友盟统计事件NAME,用于唯一标识一个事件，每个事件的NAME不能相同
 *
 */
public class EventKey {
	/**用户发现（点击动漫屋、同伴、榜单、分类时触发）*/
	public static final String EVENT_DISCOVER="discover";
	/**用户搜索*/
	public static final String EVENT_SEARCHES="searches";
	/**漫画点击*/
	public static final String EVENT_COMIC_CLICK="comic_click";
	/**下载*/
	public static final String EVENT_DOWNLOAD="download";
	/**同步*/
	public static final String EVENT_SYNC_CLICK="sync_click";
	/**收藏*/
	public static final String EVENT_FAVORITE="favorite";
	/**推荐模块点击*/
	public static final String EVENT_RECOMMENDATION_01="Recommendation_01";
	/**
	 * The recommendation series continues from Recommendation_01 with a two-digit, zero-padded
	 * suffix, so the 2nd slot is Recommendation_02 and not Recommendation_2; any new slot should
	 * keep that pattern and a value unused elsewhere in the class.
	 */
	public static final String EVENT_RECOMMENDATION_02="Recommendation_02";
	public static final String EVENT_RECOMMENDATION_03="Recommendation_03";
	public static final String EVENT_RECOMMENDATION_04="Recommendation_04";
	public static final String EVENT_RECOMMENDATION_05="Recommendation_05";
	public static final String EVENT_RECOMMENDATION_06="Recommendation_06";
	public static final String EVENT_RECOMMENDATION_07="Recommendation_07";
	public static final String EVENT_RECOMMENDATION_08="Recommendation_08";
	public static final String EVENT_RECOMMENDATION_09="Recommendation_09";
	public static final String EVENT_RECOMMENDATION_10="Recommendation_10";
	public static final String EVENT_RECOMMENDATION_11="Recommendation_11";
	public static final String EVENT_RECOMMENDATION_12="Recommendation_12";
	public static final String EVENT_RECOMMENDATION_13="Recommendation_13";
	public static final String EVENT_RECOMMENDATION_14="Recommendation_14";
	public static final String EVENT_RECOMMENDATION_15="Recommendation_15";
	public static final String EVENT_RECOMMENDATION_16="Recommendation_16";
	public static final String EVENT_RECOMMENDATION_17="Recommendation_17";
	public static final String EVENT_RECOMMENDATION_18="Recommendation_18";
	public static final String EVENT_RECOMMENDATION_19="Recommendation_19";
	public static final String EVENT_RECOMMENDATION_20="Recommendation_20";
	public static final String EVENT_RECOMMENDATION_21="Recommendation_21";
	/**
	 * Recommendation_22 is the highest slot defined, giving 22 recommendation keys in total.
	 */
	public static final String EVENT_RECOMMENDATION_22="Recommendation_22";
	/** 登陆界面登陆*/
	public static final String EVENT_LOGIN="login";
	/** 登陆界面注册*/
	public static final String EVENT_REGISTER="register";
	/** 动漫评论*/
	public static final String EVENT_TUCAO="tucao";
	/** 推荐界面点击的软件*/
	public static final String EVENT_RECOMMON_APP="recommendation_app";
	/** 推荐界面安装的软件（列表页点击安装）*/
	public static final String EVENT_RECOMMON_LIST_INSTALL="recommend_list_install";
	/** 推荐界面安装的软件（详情页点击安装）*/
	public static final String EVENT_RECOMMON_DETAIL_INSTALL="recommend_detail_install";
	
}
