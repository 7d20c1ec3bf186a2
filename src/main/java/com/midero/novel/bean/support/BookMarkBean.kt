package com.midero.novel.bean.support

/**
 * A bookmark as stored in the bookmark table; startPos and endPos are offsets within the chapter.
 */
class BookMarkBean(
        val book_id: Int,
        val chapter: Int,
        val title: String?,
        val startPos: Int,
        val endPos: Int,
        val desc: String?)
