/*
 * Loads the text of the next, previous or current chapter, from its cache file when one exists and
 * otherwise from the server, asking it to buy the chapter when auto-buy is on. On success it
 * stores the chapter and its id in the shared data, sets where reading starts in it, and passes
 * the request on. Requests it does not handle pass straight on.
 */
package com.midero.novel.page.read.chain

import com.midero.novel.api.NovelApi
import com.midero.novel.cache.AppPrefs
import com.midero.novel.cache.CacheManager
import com.midero.novel.page.read.readx.data.Chapter
import com.midero.novel.utils.FileUtils

/**
 * 加载链：向后、向前或更新缓存时取章节文本，先取缓存文件，再向服务器取（开了自动购买就购买）。
 */
class LoadChain : IDataChain() {

    override fun proceed(request: Int): Int {
        // With no data attached the chain stops here.
        val data = attachData ?: return RESPONSE_FAIL_WHEN_NO_DATA
        val chapterId = when (request) {
            REQUEST_FORWARD -> data.currentChapterId + 1
            REQUEST_BACKWARD -> data.currentChapterId - 1
            REQUEST_REFRESH_CACHE -> data.currentChapterId
            else -> return proceedNext(request)
        }
        val chapter = load(data.bookId, chapterId)
        // A failed load returns before the shared data changes, so the current chapter stays as it
        // was.
        if (chapter.status != Chapter.STATUS_SUCCESS) {
            return RESPONSE_FAIL_WHEN_NO_DATA
        }
        data.curChapter = chapter
        data.currentChapterId = chapterId
        // 向后从第一页开始，向前从最后一页开始
        if (request == REQUEST_FORWARD) {
            data.startPos = 0
        } else if (request == REQUEST_BACKWARD) {
            // Int.MAX_VALUE is past every page end, so the paging step picks the last page.
            data.startPos = Int.MAX_VALUE
        }
        return proceedNext(request)
    }

    /**
     * An unbought VIP chapter loads with a null originStr.
     */
    private fun load(bookId: Int, chapterId: Int): Chapter {
        val chapter = Chapter()
        chapter.bookId = bookId
        chapter.chapterId = chapterId
        chapter.status = Chapter.STATUS_LOADING
        val file = CacheManager.getInstance().getChapterFile(bookId, chapterId)
        if (file != null) {
            chapter.originStr = FileUtils.readFile(file.absolutePath)
            // The cached text is used as it is. A file that cannot be read makes the load fail
            // rather than fall through to the server.
            chapter.status = if (chapter.originStr == null) Chapter.STATUS_FAIL else Chapter.STATUS_SUCCESS
        } else {
            // A synchronous call: it blocks the calling thread until the server answers.
            val rows = NovelApi.getInstance().getChapterSync(bookId, chapterId, if (AppPrefs.isAutoBuy()) 1 else 0)?.rows
            if (rows == null) {
                chapter.status = Chapter.STATUS_FAIL
            } else {
                // Only isvip 0 or 2 gives text; a missing content gives "". Any other isvip gives
                // null text but still succeeds, carrying walletInfo instead.
                chapter.originStr = if (rows.isvip == 0 || rows.isvip == 2) rows.content ?: "" else null
                chapter.walletInfo = rows.info
                chapter.status = Chapter.STATUS_SUCCESS
            }
        }
        // Null text gives a length of 0.
        chapter.len = (chapter.originStr?.length ?: 0).toLong()
        return chapter
    }
}
