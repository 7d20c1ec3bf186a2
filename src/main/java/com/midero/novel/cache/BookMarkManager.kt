package com.midero.novel.cache

import com.midero.novel.bean.support.BookMarkBean
import com.midero.novel.db.BookMarkDao
import kotlin.collections.u

object BookMarkManager {

    fun saveBookMark(bean: BookMarkBean?) {
        BookMarkDao.saveBookMark(bean)
    }

    fun hasBookMark(bookId: Int?, desc: String?): Boolean = BookMarkDao.hasBookMark(bookId, desc)

    /**
     * The DAO result is passed through u.d before returning, so callers get a non-null List.
     */
    fun getBookMarks(bookId: Int?): List<BookMarkBean> = u.d(BookMarkDao.getBookMarks(bookId))

    fun remove(bookId: Int) {
        BookMarkDao.remove(bookId)
    }
}
