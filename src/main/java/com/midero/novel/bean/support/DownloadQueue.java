/*
 * Serializable download entry: a book id and url, plus start, cancel and finish flags that start
 * false under both constructors.
 */
package com.midero.novel.bean.support;

import java.io.Serializable;

/**
 * 下载队列
 */
public class DownloadQueue implements Serializable {

    public int bookId;

    public String url;

    //是否开始
    public boolean isStartDownload = false;

    //是否取消
    public boolean isCancel = false;

    //是否已经完成
    public boolean isFinish = false;

    /**
     * The no-argument form leaves bookId at 0 and url null until they are assigned.
     */
    public DownloadQueue() {
    }

    public DownloadQueue(int bookId, String url) {
        this.bookId = bookId;
        this.url = url;
    }

}
