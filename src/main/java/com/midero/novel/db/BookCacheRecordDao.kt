/*
 * Stores one cache record per book id in the BookCacheTable SQLite table, built from
 * BookCacheRecord values. Writes go through toValues and reads through toBookCacheRecord, so both
 * must agree on the column set. Each method opens its own database from DB.helper unless a
 * SQLiteDatabase is passed in, so a caller can run several calls on one handle.
 */
package com.midero.novel.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.midero.novel.bean.support.BookCacheRecord

object BookCacheRecordDao {
    fun getCacheCount(db: SQLiteDatabase = DB.helper.readableDatabase): Int {
        // COUNT(1) yields a single row; 0 is returned only if no row comes back.
        val cursor = db.query(BookCacheTable.tableName(), arrayOf("COUNT(1)"), null, null, null, null, null)
        var res = 0
        if (cursor.moveToFirst()) {
            res = cursor.getInt(0)
        }
        cursor.close()
        return res
    }

    /**
     * Upsert keyed by bookId: a lookup decides between insert and update, and a null record does
     * nothing. The lookup and the write are two separate statements.
     */
    fun saveOrInsert(record: BookCacheRecord?, db: SQLiteDatabase = DB.helper.writableDatabase) {
        if (record != null) {
            val book = getByBookId(record.bookId, db)
            if (book == null) {
                // The bookId column is the nullColumnHack, though toValues always puts bookId, so
                // values are never empty.
                db.insert(BookCacheTable.tableName(), BookCacheTable.bookIdColumn(), toValues(record))
            } else {
                // Null string fields are left out of the values, so an update keeps the stored
                // text for them instead of clearing it.
                db.update(BookCacheTable.tableName(), toValues(record),
                        "${BookCacheTable.bookIdColumn()}=?", arrayOf(record.bookId.toString()))
            }
        }
    }

    fun remove(bookId: Int, db: SQLiteDatabase = DB.helper.writableDatabase) {
        val sql = "DELETE FROM ${BookCacheTable.tableName()} WHERE ${BookCacheTable.bookIdColumn()}=?"
        db.execSQL(sql, arrayOf(bookId))
    }

    /**
     * A null bookId returns null without querying; if several rows match, only the first is used.
     */
    fun getByBookId(bookId: Int?, db: SQLiteDatabase = DB.helper.readableDatabase): BookCacheRecord? {
        var book: BookCacheRecord? = null
        if (bookId != null) {
            val cursor = db.query(BookCacheTable.tableName(), null, "${BookCacheTable.bookIdColumn()}=?", arrayOf(bookId.toString()), null, null, null)
            if (cursor.moveToFirst()) {
                book = toBookCacheRecord(cursor)
            }
            cursor.close()
        }
        return book
    }

    /**
     * An exception while reading returns the rows collected up to that point, possibly an empty
     * list.
     */
    fun getAll(db: SQLiteDatabase = DB.helper.readableDatabase): List<BookCacheRecord> {
        var list = mutableListOf<BookCacheRecord>()
        try {
            val cursor = db.query(BookCacheTable.tableName(), null, null, null, null, null, null)
            if (cursor.moveToFirst()) {
                do {
                    list.add(toBookCacheRecord(cursor))
                } while (cursor.moveToNext())
            }
            cursor.close()
        } catch (e: Exception) {

        }

        return list
    }

    /**
     * Reads by column name, so the cursor must sit on a row of this table with all eight columns
     * selected.
     */
    fun toBookCacheRecord(cursor: Cursor): BookCacheRecord {
        return BookCacheRecord(
                cursor.getInt(cursor.getColumnIndex(BookCacheTable.bookIdColumn())),
                cursor.getInt(cursor.getColumnIndex(BookCacheTable.lastIndexColumn())),
                cursor.getString(cursor.getColumnIndex(BookCacheTable.bookNameColumn())),
                cursor.getString(cursor.getColumnIndex(BookCacheTable.authorColumn())),
                cursor.getString(cursor.getColumnIndex(BookCacheTable.faceUrlColumn())),
                cursor.getString(cursor.getColumnIndex(BookCacheTable.introColumn())),
                cursor.getString(cursor.getColumnIndex(BookCacheTable.cateNameColumn())),
                cursor.getInt(cursor.getColumnIndex(BookCacheTable.statusColumn()))
        )
    }

    /**
     * A null record gives empty values. bookId, lastIndex and status are always written, while the
     * five string fields are written only when non-null.
     */
    private fun toValues(record: BookCacheRecord?): ContentValues {
        var values = ContentValues()
        if (record != null) {
            values.put(BookCacheTable.bookIdColumn(), record.bookId)
            values.put(BookCacheTable.lastIndexColumn(), record.lastIndex)
            if (record.book_name != null) {
                values.put(BookCacheTable.bookNameColumn(), record.book_name)
            }
            if (record.author != null) {
                values.put(BookCacheTable.authorColumn(), record.author)
            }
            if (record.face_url != null) {
                values.put(BookCacheTable.faceUrlColumn(), record.face_url)
            }
            if (record.intro != null) {
                values.put(BookCacheTable.introColumn(), record.intro)
            }
            if (record.cate_name != null) {
                values.put(BookCacheTable.cateNameColumn(), record.cate_name)
            }
            values.put(BookCacheTable.statusColumn(), record.status)
        }
        return values
    }
}
