package com.midero.novel.bean.support

/**
 * A downloaded book as stored in the cache table.
 */
class BookCacheRecord(
        val bookId: Int,
        val lastIndex: Int,
        val book_name: String?,
        val author: String?,
        val face_url: String?,
        val intro: String?,
        val cate_name: String?,
        val status: Int,
        // Formatted size on disk, e.g. "0B"; not stored, refreshed by BookCacheRecordManager.
        var size: String? = null)
