package com.midero.novel.bean.support;

/**
 * 颜色发生变化使得activity创建
 */
public class RecreateReadActivity {
}
