/*
 * Reads and writes the shelf table named in BookTable through the SQLite database from
 * DB.userHelper. toValues turns a book into ContentValues and toBook turns a cursor row back into
 * a book. saveOrUpdate and updateSome filter the values through removeUnset, so fields a book
 * lacks leave stored columns unchanged. saveOrUpdateSome instead replaces whole rows. Apart from
 * saveOrUpdateSome and toBook, the public methods catch exceptions in their main work and print
 * them rather than passing them on, and exists returns false when its query fails.
 */
package com.midero.novel.db

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import com.midero.novel.bean.Books

/**
 * 书架书籍的读写
 */
object BookDao {
    /**
     * 批量保存或更新；state 记在 type 列，同 HistoryDao 的本地状态
     */
    fun saveOrUpdateSome(list: List<Books.Book>?, state: Int) {
        // A null list does nothing. Rows are written whole, without removeUnset, so readTime,
        // hasNew and lastIndex take the book's values even when these are 0.
        list?.let {
            val db = DB.userHelper.writableDatabase
            // One transaction for the whole list. If any insert throws, setTransactionSuccessful
            // is skipped, so endTransaction rolls back every row, and the exception reaches the
            // caller because nothing here catches it.
            db.beginTransaction()
            try {
                for (book in list) {
                    val values = toValues(book)
                    // toValues never sets type, so the state is the only value added here.
                    values.put(BookTable.type, state)
                    db.insertWithOnConflict(BookTable.tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * 加入一本书；已在书架时只更新书籍信息，保留阅读时间、更新标记与置顶
     */
    fun saveOrUpdate(book: Books.Book) {
        try {
            val db = DB.userHelper.writableDatabase
            val values = toValues(book)
            // Runs before either branch, so neither the update nor the insert writes a null, a
            // zero lastUptime or a zero lastIndex.
            removeUnset(values, book)
            if (exists(book.book_id)) {
                // Removing these keeps the stored reading time and new-chapter flag. isTop is
                // never in the values, so it is kept as well.
                values.remove(BookTable.readTime)
                values.remove(BookTable.hasNew)
                db.update(BookTable.tableName, values, "${BookTable.bookId} = ?", arrayOf(book.book_id.toString()))
            } else {
                // A new book counts as read now, so it comes first under "recently read".
                if (book.read_time == 0L) values.put(BookTable.readTime, System.currentTimeMillis() / 1000)
                // readTime here is in seconds (milliseconds divided by 1000); a nonzero read_time
                // from the book is kept as given.
                db.insertWithOnConflict(BookTable.tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 用服务端返回的信息更新已在书架的书；不在书架的不插入
     */
    fun updateSome(list: List<Books.Book>?) {
        // A null list returns before any transaction is opened.
        list ?: return
        val db = DB.userHelper.writableDatabase
        db.beginTransaction()
        try {
            for (book in list) {
                // A null book_id has no row to match, so the entry is skipped.
                if (book.book_id == null) continue
                val values = toValues(book)
                removeUnset(values, book)
                // The local read time is kept.
                values.remove(BookTable.readTime)
                // update changes only existing rows: a book missing from the shelf affects zero
                // rows and raises no error.
                db.update(BookTable.tableName, values, "${BookTable.bookId} = ?", arrayOf(book.book_id.toString()))
            }
            // If any update throws, the loop stops and this line is skipped, so earlier updates in
            // the list are rolled back too.
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * 记为刚读过，并清除更新标记
     */
    fun markRead(bookId: Int, readTime: Long) {
        try {
            val values = ContentValues()
            values.put(BookTable.readTime, readTime)
            values.put(BookTable.hasNew, 0)
            // If no row has this bookId, nothing changes; no row is inserted.
            DB.userHelper.writableDatabase.update(BookTable.tableName, values, "${BookTable.bookId} = ?", arrayOf(bookId.toString()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun exists(bookId: Int): Boolean {
        try {
            val db = DB.userHelper.readableDatabase
            // Counts matching rows instead of loading them.
            return DatabaseUtils.queryNumEntries(db, BookTable.tableName, "${BookTable.bookId} = ?", arrayOf(bookId.toString())) > 0
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun remove(bookId: Int) {
        removeSome(listOf(bookId))
    }

    /**
     * All deletes share one transaction. Ids that match no row are ignored.
     */
    fun removeSome(bookIds: List<Int>) {
        val db = DB.userHelper.writableDatabase
        db.beginTransaction()
        try {
            for (bookId in bookIds) {
                db.delete(BookTable.tableName, "${BookTable.bookId} = ?", arrayOf(bookId.toString()))
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * 书架上的全部书：置顶在前，其后按更新时间或最近阅读倒序
     */
    fun getAll(byUpdateTime: Boolean): List<Books.Book> {
        val list = mutableListOf<Books.Book>()
        try {
            val timeColumn = if (byUpdateTime) BookTable.lastUptime else BookTable.readTime
            val cursor = DB.userHelper.readableDatabase.query(BookTable.tableName, null, null, null, null, null,
                    "${BookTable.isTop} DESC, $timeColumn DESC")
            if (cursor.moveToFirst()) {
                do {
                    list.add(toBook(cursor))
                } while (cursor.moveToNext())
            }
            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * Drops values the book does not carry (null, or 0 for update time and chapter count), so
     * stored values or column defaults stay.
     */
    private fun removeUnset(values: ContentValues, book: Books.Book) {
        // Loops over a copy of the keys, because removing entries while walking the live key set
        // would break the iteration.
        for (key in values.keySet().toList()) {
            if (values.get(key) == null) values.remove(key)
        }
        // Zero counts as absent only for these two columns; other numbers such as status and
        // has_new are written even when 0.
        if (book.last_uptime == 0L) values.remove(BookTable.lastUptime)
        if (book.last_index == 0) values.remove(BookTable.lastIndex)
    }

    private fun toValues(book: Books.Book): ContentValues {
        val values = ContentValues()
        values.put(BookTable.bookId, book.book_id)
        values.put(BookTable.name, book.book_name)
        values.put(BookTable.author, book.author)
        values.put(BookTable.cover, book.cover)
        values.put(BookTable.intro, book.intro)
        values.put(BookTable.category, book.cate_name)
        values.put(BookTable.lastChapter, book.last_name)
        values.put(BookTable.status, book.status)
        // Every row written through toValues is marked as on the shelf.
        values.put(BookTable.isShelf, 1)
        // readTime, lastUptime and lastIndex are written as given; callers remove them where the
        // stored value must win.
        values.put(BookTable.readTime, book.read_time)
        values.put(BookTable.lastUptime, book.last_uptime)
        values.put(BookTable.hasNew, book.has_new)
        values.put(BookTable.lastIndex, book.last_index)
        return values
    }

    fun toBook(cursor: Cursor): Books.Book {
        val book = Books.Book()
        // Each column is looked up by name, so the cursor must contain all of them; getAll queries
        // every column.
        book.book_id = cursor.getInt(cursor.getColumnIndex(BookTable.bookId))
        book.book_name = cursor.getString(cursor.getColumnIndex(BookTable.name))
        book.author = cursor.getString(cursor.getColumnIndex(BookTable.author))
        book.cover = cursor.getString(cursor.getColumnIndex(BookTable.cover))
        book.intro = cursor.getString(cursor.getColumnIndex(BookTable.intro))
        book.cate_name = cursor.getString(cursor.getColumnIndex(BookTable.category))
        book.last_name = cursor.getString(cursor.getColumnIndex(BookTable.lastChapter))
        book.status = cursor.getInt(cursor.getColumnIndex(BookTable.status))
        book.read_time = cursor.getLong(cursor.getColumnIndex(BookTable.readTime))
        book.last_uptime = cursor.getLong(cursor.getColumnIndex(BookTable.lastUptime))
        book.has_new = cursor.getInt(cursor.getColumnIndex(BookTable.hasNew))
        book.last_index = cursor.getInt(cursor.getColumnIndex(BookTable.lastIndex))
        return book
    }
}
