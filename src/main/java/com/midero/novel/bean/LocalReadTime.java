/*
 * Reading time kept on the device for one date string.
 */
package com.midero.novel.bean;

/**
 * 本地当日阅读时长
 */
public class LocalReadTime {
    public String date;
    //毫秒
    public long readtime;
}
