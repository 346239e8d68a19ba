package com.qualatec.nciyuan.net.bean;

/**
 * 删除收藏应答，与更新收藏应答相同
 */
public class FavoriteDeleteResult extends FavoriteUpdateResult {
}
