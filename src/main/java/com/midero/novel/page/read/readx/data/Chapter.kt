/*
 * Holds one chapter's ids, raw text, split pages, load status and wallet info.
 */
package com.midero.novel.page.read.readx.data

import com.midero.novel.bean.ChapterWrapper
import com.midero.novel.page.read.view.pageloader.PageLoader

class Chapter {

    companion object {
        /**
         * status holds one of these values and starts at STATUS_NONE.
         */
        val STATUS_NONE = 0
        val STATUS_NEED_LOAD = 1
        val STATUS_LOADING = 2
        val STATUS_SUCCESS = 3
        val STATUS_FAIL = 4
    }

    var bookId = -1
    var chapterId = -1
    var len = 0L
    var pages: List<PageLoader.Page> = ArrayList()
    var originStr: String? = null
    var status = STATUS_NONE
    var walletInfo: ChapterWrapper.WalletInfo? = null

    /**
     * Returns null for a null, negative or past-the-end index; with 3 pages, index 3 gives null
     * and index 2 gives the last page.
     */
    fun getPage(index: Int?): PageLoader.Page? {
        return if (index == null || index < 0 || pages.size - 1 < index) {
            null
        } else {
            pages[index]
        }
    }

    fun getPageSize(): Int {
        return pages.size
    }
}
