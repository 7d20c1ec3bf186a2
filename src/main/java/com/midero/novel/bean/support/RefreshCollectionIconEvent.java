package com.midero.novel.bean.support;

/**
 * 更新收藏图标
 */
public class RefreshCollectionIconEvent {
}
