/*
 * Event carrying only a book id, set at construction.
 */
package com.midero.novel.bean.support;

/**
 * 刷新评论
 */
public class RefreshCommentEvent {

    public int bookId;

    public RefreshCommentEvent(int bookId) {
        this.bookId = bookId;
    }
}
