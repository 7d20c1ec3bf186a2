package com.midero.novel.bean;

/**
 * 用户书架信息发送
 */
public class UserShelfInfo {
}
