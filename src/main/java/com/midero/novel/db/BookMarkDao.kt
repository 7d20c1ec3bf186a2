/*
 * Stores and reads reading bookmarks in the bookmark table of the shared database file reached
 * through DB.helper, never the per-user file. Writes turn a bean into ContentValues through
 * toValues, and reads map each cursor row back with toBookMarkBean. A bookmark is matched by its
 * book id together with its desc text.
 */
package com.midero.novel.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.midero.novel.bean.support.BookMarkBean

/**
 * 书签数据访问对象
 */
object BookMarkDao {
    /**
     * 保存书签
     */
    fun saveBookMark(bookMarkBean: BookMarkBean?, db: SQLiteDatabase = DB.helper.writableDatabase){
        // A null bean is ignored. The table has no primary key, so saving the same book and desc
        // twice leaves two rows.
        bookMarkBean?.let{
            db.insert(BookMarkTable.tableName,null,toValues(bookMarkBean))
        }
    }

    /**
     * Returns empty values for a null bean. Columns are filled by name, so their order here does
     * not matter.
     */
    private fun toValues(bean: BookMarkBean?): ContentValues {
        val values = ContentValues()
        bean?.apply {
            values.put(BookMarkTable.bookId,book_id)
            values.put(BookMarkTable.desc,desc)
            values.put(BookMarkTable.title,title)
            values.put(BookMarkTable.chapter,chapter)
            values.put(BookMarkTable.startPos,startPos)
            values.put(BookMarkTable.endPos,endPos)
        }
        return values
    }

    /**
     * 根据bookId和desc查找书签信息
     */
    fun getByBookId(bookId: Int?, desc: String?): BookMarkBean? {
        val db = DB.helper.readableDatabase
        var item: BookMarkBean? = null
        bookId?.let{
            // Both conditions must hold. When several rows match, only the first one the cursor
            // returns is used.
            val cursor = db.query(BookMarkTable.tableName,null,"${BookMarkTable.bookId}=? AND ${BookMarkTable.desc}=?", arrayOf(bookId.toString(),desc),null,null,null)
            if (cursor.moveToFirst())
                item = toBookMarkBean(cursor)
            cursor.close()
        }

        return item
    }

    /**
     * Each column is looked up by name, so the bean's argument order (id, chapter, title, start,
     * end, desc) need not match the table's column order.
     */
    fun toBookMarkBean(cursor: Cursor): BookMarkBean {
        return BookMarkBean(
            cursor.getInt(cursor.getColumnIndex(BookMarkTable.bookId)),
            cursor.getInt(cursor.getColumnIndex(BookMarkTable.chapter)),
            cursor.getString(cursor.getColumnIndex(BookMarkTable.title)),
            cursor.getInt(cursor.getColumnIndex(BookMarkTable.startPos)),
            cursor.getInt(cursor.getColumnIndex(BookMarkTable.endPos)),
            cursor.getString(cursor.getColumnIndex(BookMarkTable.desc))
        )
    }

    fun hasBookMark(bookId: Int?, desc: String?): Boolean {
        val db = DB.helper.readableDatabase
        val cursor = db.rawQuery("SELECT * FROM ${BookMarkTable.tableName} WHERE ${BookMarkTable.bookId}=? AND ${BookMarkTable.desc}=?", arrayOf(bookId.toString(),desc))
        // True as soon as one matching row exists.
        var hasMark = cursor.moveToFirst()
        cursor.close()
        return hasMark
    }

    fun getBookMarks(bookId: Int?): List<BookMarkBean>{
        val marks:MutableList<BookMarkBean> = mutableListOf()
        val db = DB.helper.readableDatabase
        val cursor = db.rawQuery("SELECT * FROM ${BookMarkTable.tableName} WHERE ${BookMarkTable.bookId}=?", arrayOf(bookId.toString()))
        // A fresh cursor sits before the first row, so this first moveToNext lands on row one;
        // with no rows the list stays empty.
        if (cursor.moveToNext())
            do {
                marks.add(toBookMarkBean(cursor))
            }while (cursor.moveToNext())

        cursor.close()
        return marks
    }

    fun remove(bookId: Int, db: SQLiteDatabase = DB.helper.writableDatabase) {
        // Deletes every bookmark of the book at once.
        db.execSQL("DELETE FROM ${BookMarkTable.tableName} WHERE ${BookMarkTable.bookId}=?", arrayOf(bookId))
    }
}
