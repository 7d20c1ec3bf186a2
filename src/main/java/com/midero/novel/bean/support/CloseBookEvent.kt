package com.midero.novel.bean.support

/**
 * Posted when the reader closes, so the shelf can refresh that book's progress.
 */
class CloseBookEvent(val bookId: Int)
