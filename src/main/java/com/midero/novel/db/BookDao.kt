package com.midero.novel.db

import android.content.ContentValues
import android.database.Cursor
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
        list?.let {
            val db = DB.userHelper.writableDatabase
            db.beginTransaction()
            try {
                for (book in list) {
                    val values = toValues(book)
                    values.put(BookTable.type, state)
                    db.insertWithOnConflict(BookTable.tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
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
        values.put(BookTable.isShelf, 1)
        return values
    }

    fun toBook(cursor: Cursor): Books.Book {
        val book = Books.Book()
        book.book_id = cursor.getInt(cursor.getColumnIndex(BookTable.bookId))
        book.book_name = cursor.getString(cursor.getColumnIndex(BookTable.name))
        book.author = cursor.getString(cursor.getColumnIndex(BookTable.author))
        book.cover = cursor.getString(cursor.getColumnIndex(BookTable.cover))
        book.intro = cursor.getString(cursor.getColumnIndex(BookTable.intro))
        book.cate_name = cursor.getString(cursor.getColumnIndex(BookTable.category))
        book.last_name = cursor.getString(cursor.getColumnIndex(BookTable.lastChapter))
        book.status = cursor.getInt(cursor.getColumnIndex(BookTable.status))
        return book
    }
}
