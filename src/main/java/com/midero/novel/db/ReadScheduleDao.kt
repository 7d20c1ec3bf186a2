/*
 * Stores one reading-position row per book in the database reached through DB.helper, holding the
 * current chapter and the begin and end buffer positions. saveReadProgress checks for an existing
 * row with getByBookId, then inserts or updates. toValues and toBookReadShedule convert between
 * the bean and the table columns. Each public method takes an optional database, which defaults to
 * a writable or readable handle from the helper.
 */
package com.midero.novel.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.midero.novel.bean.support.BookReadScheduleBean

object ReadScheduleDao {
    //保存阅读进度
    fun saveReadProgress(bean: BookReadScheduleBean?, db: SQLiteDatabase = DB.helper.writableDatabase) {
        bean?.let {
            // The lookup runs on the same db as the write, so a transaction the caller opened on
            // that db covers both the check and the write.
            if (null == getByBookId(bean.bookId,db)) {
                //没有的时候进行插入
                db.insert(BookReadScheduleTable.tableName(), BookReadScheduleTable.bookIdColumn(), toValues(bean));
            } else {
                //存在的时候进行更新
                db.update(BookReadScheduleTable.tableName(), toValues(bean), BookReadScheduleTable.bookIdColumn() + "=?", arrayOf(bean.bookId.toString()))
            }
        }
    }

    //根据Id获取阅读记录
    fun getByBookId(bookId: Int?, db: SQLiteDatabase = DB.helper.readableDatabase): BookReadScheduleBean? {
        var readScheduleInfo: BookReadScheduleBean? = null
        // A null id skips the query and returns null, and only the first matching row is read.
        bookId?.let {
            //查询对应Id的阅读记录
            val cursor = db.query(BookReadScheduleTable.tableName(), null, BookReadScheduleTable.bookIdColumn() + "=?", arrayOf(bookId.toString()), null, null, null)
            if (cursor.moveToFirst()) {
                //创建对象
                readScheduleInfo = toBookReadShedule(cursor)
            }
            //关闭游标
            cursor.close()
        }
        return readScheduleInfo
    }

    //创建对象
    fun toBookReadShedule(cursor: Cursor): BookReadScheduleBean {
        // The arguments are positional, so they must follow the BookReadScheduleBean constructor's
        // order: book id, chapter, begin position, end position.
        return BookReadScheduleBean(
                cursor.getInt(cursor.getColumnIndex(BookReadScheduleTable.bookIdColumn())),//相应阅读数据库中对应字段
                cursor.getInt(cursor.getColumnIndex(BookReadScheduleTable.currentChapterColumn())),
                cursor.getInt(cursor.getColumnIndex(BookReadScheduleTable.mbBufBeginPosColumn())),
                cursor.getInt(cursor.getColumnIndex(BookReadScheduleTable.mbBufEndPosColumn())))
    }

    fun remove(bookId: Int, db: SQLiteDatabase = DB.helper.writableDatabase) {
        // The id is passed as a bind argument rather than concatenated into the SQL.
        db.execSQL("DELETE FROM " + BookReadScheduleTable.tableName() + " WHERE " + BookReadScheduleTable.bookIdColumn() + "=?", arrayOf(bookId));
    }

    private fun toValues(bean: BookReadScheduleBean?): ContentValues {
        val values = ContentValues();
        // A null bean yields empty ContentValues.
        bean?.let {
            values.put(BookReadScheduleTable.bookIdColumn(), bean.bookId);
            values.put(BookReadScheduleTable.currentChapterColumn(), bean.currentChapter);
            values.put(BookReadScheduleTable.mbBufBeginPosColumn(), bean.m_mbBufBeginPos);
            values.put(BookReadScheduleTable.mbBufEndPosColumn(), bean.m_mbBufEndPos);
        }
        return values
    }
}
