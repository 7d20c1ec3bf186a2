/*
 * The two reading modes, native and web; no other values are defined.
 */
package com.midero.novel.bean;

/**
 * 阅读模式
 */
public enum ReadMode {
    NATIVE_MODE,
    WEB_MODE
}
