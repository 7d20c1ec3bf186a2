/*
 * Keeps a local table of reading-history rows in the user database, each tagged with a local
 * state: 0 marks a row not yet synced and 2 marks a soft-deleted one. Writers either upsert rows
 * by book id with a given state, mark rows as 2, or remove them outright. Readers return at most
 * 100 rows, newest first, filtered by state. Rows pass to and from History objects through
 * toContentValues and toHistory. Most errors are caught and printed or dropped, so callers get an
 * empty or partial result rather than an exception.
 */
package com.midero.novel.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.midero.novel.bean.History

import java.util.ArrayList

object HistoryDao {
    /**
     * 批量保存或更新，并设置本地状态
     */
    fun saveOrUpdateSome(list: List<History>?, state: Int) {
        // Every History in the list gets the given state before it is written, and all writes
        // share one transaction so they commit together. saveOrUpdate catches its own errors, so
        // one bad row does not stop the loop.
        list?.let {
            val db = DB.userHelper.writableDatabase
            db.beginTransaction()
            for (history in list) {
                history.state_local = state
                saveOrUpdate(history, db)
            }
            db.setTransactionSuccessful()
            db.endTransaction()
        }
    }

    /**
     * 查询所有未删除的书籍记录
     */
    //最多取100条
    val all: List<History>
        get() {
            val list: MutableList<History> = ArrayList()
            //从数据库中查询阅读过的书籍，根据时间排序
            try {
                val db = DB.userHelper.readableDatabase
                // Only soft-deleted rows are left out, so both synced and unsynced entries appear,
                // ordered newest read_time first.
                val cur = db.query(HistoryTable.tableName(), null, HistoryTable.stateLocalColumn() + " != 2",
                        null, null, null, HistoryTable.readTimeColumn() + " DESC", "100")
                if (cur.moveToFirst()) {
                    do {
                        //按照时间进行插入
                        list.add(toHistory(cur))
                    } while (cur.moveToNext())
                }
                cur.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return list
        }

    /**
     * 查询没同步的数据
     */
    val new: List<History>
        get() {
            val list: MutableList<History> = ArrayList()
            try {
                //从数据库中查询阅读过的书籍，根据时间排序
                val db = DB.userHelper.readableDatabase
                // Selects only state 0 rows, the ones still waiting to sync, with the same
                // ordering and 100-row cap as all.
                val cur = db.query(HistoryTable.tableName(), null, HistoryTable.stateLocalColumn() + " = 0",
                        null, null, null, HistoryTable.readTimeColumn() + " DESC", "100")
                if (cur.moveToFirst()) {
                    do {
                        //按照时间进行插入
                        list.add(toHistory(cur))
                    } while (cur.moveToNext())
                }
                cur.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return list
        }

    /**
     * 查询已删除的数据
     */
    val deleted: List<History>
        get() {
            val list: MutableList<History> = ArrayList()
            try {
                //从数据库中查询阅读过的书籍，根据时间排序
                val db = DB.userHelper.readableDatabase
                // Selects only state 2 rows, the complement of all, with the same ordering and
                // 100-row cap.
                val cur = db.query(HistoryTable.tableName(), null, HistoryTable.stateLocalColumn() + " = 2",
                        null, null, null, HistoryTable.readTimeColumn() + " DESC", "100")
                if (cur.moveToFirst()) {
                    do {
                        //按照时间进行插入
                        list.add(toHistory(cur))
                    } while (cur.moveToNext())
                }
                cur.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return list
        }

    /**
     * 软删除，设置为已删除
     */
    fun softDelete(bookId: Int?) {
        // A null id does nothing, and a failed update is swallowed silently, so the caller cannot
        // tell whether any row changed. The row stays in the table and only drops out of all.
        bookId?.let {
            val db = DB.userHelper.writableDatabase
            try {
                val contentValues = ContentValues()
                contentValues.put(HistoryTable.stateLocalColumn(), 2)
                db?.update(HistoryTable.tableName(), contentValues, HistoryTable.bookIdColumn() + " = ?", arrayOf(bookId.toString()))
            } catch (e: Exception) {
            }
        }
    }

    /**
     * 软删除所有，设置为已删除
     */
    fun softDeleteAll() {
        try {
            val db = DB.userHelper.writableDatabase
            // Every row is marked 2, including rows already deleted. Afterwards all returns
            // nothing, while the rows remain visible through deleted.
            db.execSQL("UPDATE ${HistoryTable.tableName()} SET ${HistoryTable.stateLocalColumn()} = 2")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 硬删除所有
     */
    fun hardDeleteAll() {
        try {
            val db = DB.userHelper.writableDatabase
            // Removes rows in every state, unlike softDeleteAll.
            db.execSQL("DELETE FROM ${HistoryTable.tableName()}")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 批量删除
     */
    fun deleteSome(idList: List<Int>?) {
        // Removes rows for good rather than changing their state. All ids share one transaction,
        // and delete swallows per-row errors, so the commit still runs.
        idList?.let {
            val db = DB.userHelper.writableDatabase
            db.beginTransaction()
            for (item in idList) {
                delete(item, db)
            }
            db.setTransactionSuccessful()
            db.endTransaction()
        }
    }

    private fun saveOrUpdate(history: History?, db: SQLiteDatabase?) {
        if (null == history) {
            return
        }
        try {
            //存在则进行更新
            val has = has(history.book_id)
            if (has) {
                // The state != 2 condition leaves a soft-deleted row untouched: has is true, so no
                // insert runs, and the update matches no rows. For example, if book 7 is
                // soft-deleted, saveOrUpdateSome with book 7 and state 0 leaves it at state 2.
                db?.update(HistoryTable.tableName(), toContentValues(history),
                        HistoryTable.bookIdColumn() + " = ? AND " + HistoryTable.stateLocalColumn() + " != 2", arrayOf(history.book_id?.toString()))
            } else {
                //不存在则进行插入
                db?.insert(HistoryTable.tableName(), HistoryTable.bookIdColumn(),
                        toContentValues(history))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 判断书籍浏览记录数据库中是否存在此书
     */
    private fun has(bookId: Int?): Boolean {
        var has = false
        // A null id counts as absent.
        bookId?.let {
            val db = DB.userHelper.readableDatabase
            val cur = db.query(HistoryTable.tableName(), null, HistoryTable.bookIdColumn() + " = ?",
                    arrayOf(bookId.toString()), null, null, null, null)
            has = cur.moveToFirst()
            cur.close()
        }
        return has
    }

    /**
     * 硬删除
     */
    private fun delete(bookId: Int?, db: SQLiteDatabase) {
        bookId?.let {
            try {
                db.delete(HistoryTable.tableName(), HistoryTable.bookIdColumn() + " = ?",
                        arrayOf(bookId.toString()))
            } catch (e: Exception) {
            }
        }
    }

    /**
     * 创建存取值
     */
    private fun toContentValues(history: History, updateLocal: Boolean = false, value: ContentValues = ContentValues()): ContentValues {
        //将History内容放入到ContentValues中
        value.put(HistoryTable.bookIdColumn(), history.book_id)
        // Optional text fields and status are put only when non-null, so an update keeps the
        // stored value instead of clearing it. book_id and read_time are always written.
        history.book_name?.let {
            value.put(HistoryTable.bookNameColumn(), it)
        }
        history.author?.let {
            value.put(HistoryTable.authorColumn(), it)
        }
        history.cover?.let {
            value.put(HistoryTable.coverColumn(), it)
        }
        history.cate_name?.let {
            value.put(HistoryTable.cateNameColumn(), it)
        }
        history.intro?.let {
            value.put(HistoryTable.introColumn(), it)
        }
        history.status?.let {
            value.put(HistoryTable.statusColumn(), history.status)
        }
        value.put(HistoryTable.readTimeColumn(), history.read_time)
        // With the default of false, the state comes from history.state_local, which
        // saveOrUpdateSome has just set.
        when (updateLocal) {
            //标记为未同步
            true -> value.put(HistoryTable.stateLocalColumn(), 0)
            //使用记录当前的本地状态
            else -> value.put(HistoryTable.stateLocalColumn(), history.state_local)
        }
        return value
    }

    /**
     * 创建对象
     */
    fun toHistory(cur: Cursor): History {
        val history = History()
        // Columns are looked up by name, so their order in the table does not matter. Every column
        // that toContentValues writes is read back here.
        history.book_id = cur.getInt(cur.getColumnIndex(HistoryTable.bookIdColumn()))
        history.book_name = cur.getString(cur.getColumnIndex(HistoryTable.bookNameColumn()))
        history.read_time = cur.getLong(cur.getColumnIndex(HistoryTable.readTimeColumn()))
        history.author = cur.getString(cur.getColumnIndex(HistoryTable.authorColumn()))
        history.cate_name = cur.getString(cur.getColumnIndex(HistoryTable.cateNameColumn()))
        history.cover = cur.getString(cur.getColumnIndex(HistoryTable.coverColumn()))
        history.intro = cur.getString(cur.getColumnIndex(HistoryTable.introColumn()))
        history.status = cur.getInt(cur.getColumnIndex(HistoryTable.statusColumn()))
        history.state_local = cur.getInt(cur.getColumnIndex(HistoryTable.stateLocalColumn()))
        return history
    }
}
