/*
 * Response whose one extra field is a download address string.
 */
package com.midero.novel.bean;

/**
 * 下载地址
 */
public class BookDownloadUrl extends Base {

    public String download;

}
