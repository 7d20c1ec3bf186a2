package com.midero.novel.bean.support

/**
 * isVip carries the chapter's isvip code (0, 1 or 2), not a boolean.
 */
class ChangeCatalogStatusEvent(val bookId: Int, val chapterId: Int, val isVip: Int)
