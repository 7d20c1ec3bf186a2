/*
 * Keeps the SQLite table and column names in one place, so queries such as those in BookDao use
 * these constants rather than literal strings. BookTable and BookMarkTable give them as const
 * vals, while HistoryTable, BookCacheTable and BookReadScheduleTable return them from functions.
 */
package com.midero.novel.db

/**
 * 书架表
 */
object BookTable {
    const val tableName = "shujia"
    const val bookId = "book_id"
    const val name = "book_name"
    const val author = "author"
    const val cover = "cover"
    const val intro = "intro"
    const val category = "cate_name"
    /**
     * Holds the state passed to BookDao.saveOrUpdateSome; toValues never sets it.
     */
    const val type = "type"
    const val lastChapter = "last_name"
    const val status = "status"
    const val isShelf = "is_shelf"
    const val isLocal = "is_local"
    const val isRead = "is_read"
    /**
     * BookDao.getAll sorts by this column first, and none of BookDao's writes set it.
     */
    const val isTop = "isTop"
    /**
     * BookDao stores seconds here when it adds a book whose read_time is 0.
     */
    const val readTime = "read_time"
    const val lastUptime = "last_uptime"
    const val hasNew = "has_new"
    const val lastIndex = "last_index"
}

/**
 * 书签表
 */
object BookMarkTable {
    const val tableName = "book_mark"
    const val bookId = "book_id"
    const val chapter = "chapter"
    const val desc = "desc"
    const val startPos = "start_pos"
    const val endPos = "end_pos"
    const val title = "title"
}

/**
 * 阅读记录表
 */
object HistoryTable {
    fun tableName() = "history"
    fun bookIdColumn() = "book_id"
    fun bookNameColumn() = "book_name"
    fun authorColumn() = "author"
    fun coverColumn() = "cover"
    fun cateNameColumn() = "cate_name"
    fun introColumn() = "intro"
    fun statusColumn() = "status"
    fun readTimeColumn() = "read_time"
    fun stateLocalColumn() = "state_local"
}

/**
 * 书籍缓存表
 */
object BookCacheTable {
    fun tableName() = "book_cache"
    fun bookIdColumn() = "book_id"
    fun lastIndexColumn() = "last_index"
    fun bookNameColumn() = "book_name"
    fun authorColumn() = "author"
    fun faceUrlColumn() = "face_url"
    fun introColumn() = "intro"
    fun cateNameColumn() = "cate_name"
    fun statusColumn() = "status"
}

/**
 * 阅读进度表
 */
object BookReadScheduleTable {
    /**
     * Both HistoryTable and this table name their book id column book_id, like BookTable.
     */
    fun tableName() = "book_read_schedule"
    fun bookIdColumn() = "book_id"
    fun currentChapterColumn() = "current_chapter"
    fun mbBufBeginPosColumn() = "mb_buf_begin_pos"
    fun mbBufEndPosColumn() = "mb_buf_end_pos"
}
