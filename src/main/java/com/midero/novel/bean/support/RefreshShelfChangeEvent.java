package com.midero.novel.bean.support;

/**
 * 数据库变化
 */
public class RefreshShelfChangeEvent {
}
