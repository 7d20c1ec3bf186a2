/*
 * Opens one SQLite file per instance, named by the caller, and keeps its schema at version 12. A
 * new file gets all five tables in their current form through onCreate. An older file is brought
 * forward by onUpgrade, whose blocks run in order, so a file at any earlier version picks up every
 * later change. The shelf table created here already holds the columns the upgrades add, so the
 * upgrade steps matter only for files made before them.
 */
package com.midero.novel.db

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.midero.novel.XsApp

/**
 * 数据库操作辅助类
 */
class DatabaseHelper(fileName:String) : SQLiteOpenHelper(XsApp.getInstance(),fileName,null, DB_VERSION) {
    companion object{
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on the next open of any file stored
         * with a lower version. A schema change needs both a new block there and the matching
         * column in the create statement.
         */
        private const val DB_VERSION = 12
    }

    /**
     * Runs once, when SQLiteOpenHelper first opens a file with no version set. The five create
     * calls do not depend on each other, so their order carries no requirement.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        createShujiaTable(db)
        createBookCacheTable(db)
        createBookReadSchedule(db)
        createBookMark(db)
        this.createHistoryTable(db)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // For example, a file at version 10 passes both checks: it gains the history table and the
        // top flag here, then the four columns below. A file at 11 runs only the second block.
        if (oldVersion < 11){
            this.createHistoryTable(db)
            this.upgradeShujiaTableInVersion11(db)
        }
        // Files below 12 lack the shelf's read time, update time, has-new and chapter count.
        if (oldVersion < 12){
            this.upgradeShujiaTableInVersion12(db)
        }
    }

    private fun createHistoryTable(db: SQLiteDatabase?) {
        // IF NOT EXISTS lets onCreate and the version 11 upgrade share this statement without
        // failing on an existing table.
        db?.execSQL("""
            CREATE TABLE IF NOT EXISTS ${HistoryTable.tableName()} (
                 ${HistoryTable.bookIdColumn()} INTEGER NOT NULL DEFAULT 0,
                 ${HistoryTable.coverColumn()} VARCHAR,
                 ${HistoryTable.cateNameColumn()} VARCHAR,
                 ${HistoryTable.bookNameColumn()} VARCHAR,
                 ${HistoryTable.authorColumn()} VARCHAR,
                 ${HistoryTable.introColumn()} VARCHAR,
                 ${HistoryTable.statusColumn()} integer NOT NULL DEFAULT 0,
                 ${HistoryTable.readTimeColumn()} integer NOT NULL DEFAULT 0,
                 ${HistoryTable.stateLocalColumn()} integer NOT NULL DEFAULT 0,
                 PRIMARY KEY(${HistoryTable.bookIdColumn()})
            );
        """)
    }

    private fun upgradeShujiaTableInVersion11(db: SQLiteDatabase?) {
        // SQLite fills the new column with 0 in every existing row. A NOT NULL column added this
        // way needs that non-null default.
        db?.execSQL("""
            ALTER TABLE ${BookTable.tableName} ADD COLUMN ${BookTable.isTop} INTEGER NOT NULL DEFAULT 0;
        """)
    }

    private fun upgradeShujiaTableInVersion12(db: SQLiteDatabase?) {
        // SQLite adds one column per ALTER.
        for (column in arrayOf(BookTable.readTime, BookTable.lastUptime, BookTable.hasNew, BookTable.lastIndex)) {
            // Each column must not exist yet, since SQLite rejects adding a column twice. The
            // defaults give old rows 0.
            db?.execSQL("ALTER TABLE ${BookTable.tableName} ADD COLUMN $column INTEGER NOT NULL DEFAULT 0;")
        }
    }


    /**
     * 创建书架表
     */
    private fun createShujiaTable(db: SQLiteDatabase?) {
        // Status defaults to 1 here, unlike 0 in the cache and history tables. The book id is the
        // primary key, so each book has one shelf row.
        db?.execSQL("""
            CREATE TABLE IF NOT EXISTS ${BookTable.tableName} (
                 ${BookTable.bookId} INTEGER NOT NULL DEFAULT 0,
                 ${BookTable.name} VARCHAR,
                 ${BookTable.author} VARCHAR,
                 ${BookTable.cover} VARCHAR,
                 ${BookTable.intro} TEXT,
                 ${BookTable.category} VARCHAR,
                 ${BookTable.type} integer NOT NULL DEFAULT 0,
                 ${BookTable.lastChapter} VARCHAR,
                 ${BookTable.status} integer NOT NULL DEFAULT 1,
                 ${BookTable.isShelf} integer NOT NULL DEFAULT 0,
                 ${BookTable.isLocal} integer NOT NULL DEFAULT 0,
                 ${BookTable.isRead} integer NOT NULL DEFAULT 0,
                 ${BookTable.isTop} integer NOT NULL DEFAULT 0,
                 ${BookTable.readTime} integer NOT NULL DEFAULT 0,
                 ${BookTable.lastUptime} integer NOT NULL DEFAULT 0,
                 ${BookTable.hasNew} integer NOT NULL DEFAULT 0,
                 ${BookTable.lastIndex} integer NOT NULL DEFAULT 0,
                PRIMARY KEY(${BookTable.bookId})
            );
        """)
    }

    /**
     * 书籍缓存表
     */
    private fun createBookCacheTable(db: SQLiteDatabase?) {
        db?.execSQL("""
            CREATE TABLE IF NOT EXISTS ${BookCacheTable.tableName()}(
                ${BookCacheTable.bookIdColumn()} INTEGER NOT NULL DEFAULT 0,
                ${BookCacheTable.bookNameColumn()} VARCHAR,
                ${BookCacheTable.authorColumn()} VARCHAR,
                ${BookCacheTable.introColumn()} VARCHAR,
                ${BookCacheTable.cateNameColumn()} TEXT,
                ${BookCacheTable.faceUrlColumn()} VARCHAR,
                ${BookCacheTable.lastIndexColumn()} integer NOT NULL DEFAULT 0,
                ${BookCacheTable.statusColumn()} INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY(${BookCacheTable.bookIdColumn()})
            );
        """)
    }

    /**
     * 阅读进度表
     */
    private fun createBookReadSchedule(db: SQLiteDatabase?) {
        // Keyed by book id, so each book keeps one progress row.
        db?.execSQL("""
            CREATE TABLE IF NOT EXISTS ${BookReadScheduleTable.tableName()}(
            ${BookReadScheduleTable.bookIdColumn()} INTEGER NOT NULL DEFAULT 0,
            ${BookReadScheduleTable.currentChapterColumn()}  INTEGER NOT NULL DEFAULT 0,
            ${BookReadScheduleTable.mbBufBeginPosColumn()} INTEGER NOT NULL DEFAULT 0,
            ${BookReadScheduleTable.mbBufEndPosColumn()} INTEGER NOT NULL DEFAULT 0,
            PRIMARY KEY(${BookReadScheduleTable.bookIdColumn()})
            );
        """)
    }

    /**
     * 书签表
     */
    private fun createBookMark(db: SQLiteDatabase?) {
        // There is no primary key, so a book can hold any number of bookmarks and duplicates are
        // not rejected.
        db?.execSQL("""
            CREATE TABLE IF NOT EXISTS ${BookMarkTable.tableName}(
            ${BookMarkTable.bookId} INTEGER NOT NULL DEFAULT 0,
            ${BookMarkTable.chapter} INTEGER NOT NULL DEFAULT 0,
            ${BookMarkTable.desc} VARCHAR,
            ${BookMarkTable.startPos} INTEGER NOT NULL DEFAULT 0,
            ${BookMarkTable.endPos} INTEGER NOT NULL DEFAULT 0,
            ${BookMarkTable.title} VARCHAR
            );
        """)
    }
}
