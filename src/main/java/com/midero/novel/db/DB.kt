/*
 * Holds the shared database file and, for a logged-in user, a separate per-user file named after
 * the uid, and copies shared history and shelf rows into that user file. When nobody is logged in,
 * userHelper points at the shared helper itself, so loadUserDB must run again after login state
 * changes. mergeUserDB reads the shared rows first and writes them only when the two helpers
 * differ.
 */
package com.midero.novel.db

import com.midero.novel.bean.Books
import com.midero.novel.bean.History
import com.midero.novel.manager.UserManager

/**
 * 数据库操作类
 */
object DB{
    private const val COMMON_DB_FILENAME = "new_xiaoshuo.db"
    private const val USER_DB_FILENAME_PREFIX = "new_xiaoshuo_"
    val helper = DatabaseHelper(COMMON_DB_FILENAME)
    /**
     * Set before init runs, since Kotlin runs property initialisers and init blocks in declaration
     * order.
     */
    var userHelper = helper
    init{
        loadUserDB()
    }

    fun loadUserDB(){
        userHelper = if(UserManager.isLogin()){
            DatabaseHelper(USER_DB_FILENAME_PREFIX+UserManager.getUid()+".db")
        }else{
            helper
        }
    }

   fun mergeUserDB(){
        //转存公共库数据到userDB
        val commHistories = getCommonHistoryData()
        val commShelves = getCommonShujiaData()

        if(userHelper!=helper) {
           HistoryDao.saveOrUpdateSome(commHistories,0)
           BookDao.saveOrUpdateSome(commShelves,0)
       }
    }

    fun getCommonHistoryData() :List<History>{
        val list = mutableListOf<History>()
        try {
            // Rows whose local state is 2 are left out, and the rest are copied with that state
            // reset to 0.
            var cursor = helper.readableDatabase.rawQuery("SELECT * FROM "+ HistoryTable.tableName()+" WHERE "+ HistoryTable.stateLocalColumn()+"!=2",null)
            if (cursor.moveToFirst()){
                do {
                    var item = HistoryDao.toHistory(cursor)
                    item.state_local = 0
                    list.add(item)
                }while (cursor.moveToNext())
            }
            cursor.close()
        }catch (e:Exception){
            e.printStackTrace()
        }
        return list
    }

    fun getCommonShujiaData():List<Books.Book>{
        val list = mutableListOf<Books.Book>()
        try {
            var cursor = helper.readableDatabase.rawQuery("SELECT * FROM "+ BookTable.tableName,null)
            if (cursor.moveToFirst()){
                do {
                    list.add(BookDao.toBook(cursor))
                }while (cursor.moveToNext())
            }
            cursor.close()
        }catch (e:Exception){
            e.printStackTrace()
        }
        return list
    }
}
