package com.midero.novel.bean.support;

/**
 * 阅读进度
 */
public class BookReadScheduleBean {

    public int bookId;

    public int currentChapter;

    /**
     * Buffer offsets within the chapter; -1 means no position inside it.
     */
    public int m_mbBufBeginPos;
    public int m_mbBufEndPos;

    /**
     * Stores the values unchecked; pass -1 for both when no position is known.
     */
    public BookReadScheduleBean(int bookId, int currentChapter, int m_mbBufBeginPos, int m_mbBufEndPos) {
        this.bookId = bookId;
        this.currentChapter = currentChapter;
        this.m_mbBufBeginPos = m_mbBufBeginPos;
        this.m_mbBufEndPos = m_mbBufEndPos;
    }
}
