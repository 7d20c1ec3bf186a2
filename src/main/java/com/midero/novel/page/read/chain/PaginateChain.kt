/*
 * Splits the current chapter's text into pages with the page loader, then makes current the first
 * page whose end is past startPos. If no page qualifies, the last page is used.
 */
package com.midero.novel.page.read.chain

import com.midero.novel.page.read.readx.data.PreRenderingData

/**
 * 分页链：把当前章节分页，当前页取含有开始阅读位置的那一页。
 */
class PaginateChain : IDataChain() {

    override fun proceed(request: Int): Int {
        val data = attachData ?: return RESPONSE_FAIL_WHEN_NO_DATA
        val chapter = data.curChapter ?: return RESPONSE_FAIL_WHEN_NO_DATA
        val loader = data.pageLoader ?: return RESPONSE_FAIL_WHEN_NO_DATA
        // Null text, as for an unbought chapter, is paged as "".
        chapter.pages = loader.paginate(chapter.originStr ?: "")
        // Example: ends 300, 600 and 900 with startPos 450 give index 1; startPos Int.MAX_VALUE
        // matches none, so the last page is used.
        val index = chapter.pages.indexOfFirst { data.startPos < it.end }
        data.curPage = PreRenderingData(chapter, if (index < 0) chapter.pages.size - 1 else index)
        return proceedNext(request)
    }
}
