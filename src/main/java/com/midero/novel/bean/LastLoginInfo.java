package com.midero.novel.bean;

/**
 * 上次登录信息
 */
public class LastLoginInfo {
}
