package com.midero.novel.bean.support;

/**
 * 切换页面
 */
public class ChangeTagEvent {
}
