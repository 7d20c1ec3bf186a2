package com.midero.novel.bean.support;

/**
 * 刷新收藏列表
 */
public class RefreshCollectionListEvent {
}
