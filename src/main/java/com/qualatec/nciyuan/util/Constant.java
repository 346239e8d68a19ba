package com.qualatec.nciyuan.util;

/**
 * 全局常量
 */
public interface Constant {
}
