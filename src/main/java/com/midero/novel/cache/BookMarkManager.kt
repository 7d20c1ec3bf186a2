package com.midero.novel.cache

import com.midero.novel.bean.support.BookMarkBean
import com.midero.novel.db.BookMarkDao

object BookMarkManager {

    fun saveBookMark(bean: BookMarkBean?) {
        BookMarkDao.saveBookMark(bean)
    }

    fun hasBookMark(bookId: Int?, desc: String?): Boolean = BookMarkDao.hasBookMark(bookId, desc)

    /**
     * The DAO result is copied with toList before returning, so callers get a read-only List.
     */
    fun getBookMarks(bookId: Int?): List<BookMarkBean> = BookMarkDao.getBookMarks(bookId).toList()

    fun remove(bookId: Int) {
        BookMarkDao.remove(bookId)
    }
}
