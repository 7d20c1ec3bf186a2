/*
 * Message tied to a book id, with text and a finished flag, all set by its single constructor.
 */
package com.midero.novel.bean.support;

/**
 * 下载消息
 */
public class DownloadMessage {

    public int bookId;

    //消息
    public String message;

    //是否完成
    public boolean isFinished = false;

    public DownloadMessage(int id, String message, boolean isFinished) {
        this.bookId = id;
        this.message = message;
        this.isFinished = isFinished;
    }
}
