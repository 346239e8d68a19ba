package com.qualatec.nciyuan.net.bean;

/**
 * 注册应答，与登录应答相同
 */
public class RegisterResult extends LoginResult {
}
