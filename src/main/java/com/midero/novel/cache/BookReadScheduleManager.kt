/*
 * Passes calls through to ReadScheduleDao to save, look up and remove a book's reading progress,
 * keyed by book id.
 */
package com.midero.novel.cache

import com.midero.novel.bean.support.BookReadScheduleBean
import com.midero.novel.db.ReadScheduleDao
import java.io.IOException

object BookReadScheduleManager {
    fun saveReadProgress(bean: BookReadScheduleBean?) {
        ReadScheduleDao.saveReadProgress(bean)
    }

    fun getByBookId(bookId: Int?) : BookReadScheduleBean? = ReadScheduleDao.getByBookId(bookId)


    /**
     * Only the progress record is removed here. An IOException is printed and not rethrown.
     */
    fun deleteCachedBook(bookId: Int) {
        try {
            ReadScheduleDao.remove(bookId)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
