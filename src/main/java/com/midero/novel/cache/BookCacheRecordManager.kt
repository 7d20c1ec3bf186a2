/*
 * Wraps BookCacheRecordDao and ties each record to the book's directory from FileUtils.getBookDir.
 * Listing fills in each record's size from the files on disk, and deletion clears both the record
 * and the directory.
 */
package com.midero.novel.cache

import com.midero.novel.bean.support.BookCacheRecord
import com.midero.novel.db.BookCacheRecordDao
import com.midero.novel.utils.FileUtils
import java.io.File
import java.io.IOException

object BookCacheRecordManager {

    fun saveOrInsert(record: BookCacheRecord?) {
        BookCacheRecordDao.saveOrInsert(record)
    }

    fun getByBookId(bookId: Int?): BookCacheRecord? = BookCacheRecordDao.getByBookId(bookId)


    /**
     * The size is measured from disk on every call and written onto each record that is returned.
     */
    fun getBookCacheInfos(): List<BookCacheRecord> {
        val bookCacheRecords = BookCacheRecordDao.getAll()
        for (bookCacheRecord in bookCacheRecords) {
            val bookDir: File = FileUtils.getBookDir(bookCacheRecord.bookId)
            val fileByPath = FileUtils.getFileByPath(bookDir.absolutePath)
            bookCacheRecord.size = FileUtils.getSize(fileByPath)
        }
        return bookCacheRecords
    }

    /**
     * The record is removed before the directory is deleted. An IOException from either step is
     * printed and swallowed, and one thrown by the removal skips the file deletion.
     */
    fun deleteCachedBook(bookId: Int) {
        try {
            BookCacheRecordDao.remove(bookId)
            FileUtils.deleteFile(FileUtils.getBookDir(bookId))
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
