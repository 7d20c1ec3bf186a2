/*
 * Links handlers into a chain of responsibility that shares one AttachData holding a book's
 * catalog, reading position, chapters, pages and paginator. Each subclass implements proceed and
 * may call proceedNext, which hands the request code to the next link; the last link answers
 * RESPONSE_SUCC. AttachData is created only through its Builder, which takes the start chapter and
 * position either from the caller or from saved read settings.
 */
package com.midero.novel.page.read.chain

import com.midero.novel.bean.BookCatalogs
import com.midero.novel.cache.ReadSettings
import com.midero.novel.page.read.readx.data.Chapter
import com.midero.novel.page.read.readx.data.PreRenderingData
import com.midero.novel.page.read.view.pageloader.PageLoader

abstract class IDataChain {
    private var next: IDataChain? = null
    private var isRecycled: Boolean = false
    /**
     * 此次请求的数据。
     */
    var attachData: AttachData? = null

    /**
     * 设置下一条链
     */
    fun setNext(chain: IDataChain) {
        // The next link gets this link's attachData as it is now, and a later reassignment here is
        // not copied, so set attachData before calling setNext.
        next = chain
        next?.let { chain ->
            chain.attachData = attachData
        }
    }

    /**
     * 核心方法，开始自己的处理
     */
    abstract fun proceed(request: Int): Int

    /**
     * 交给下一条链处理，没有下一条链就是成功
     */
    protected fun proceedNext(request: Int): Int = next?.proceed(request) ?: RESPONSE_SUCC

    /**
     * maxChapter is fixed when the object is made, from the catalog size, so a null catalog gives
     * 0.
     */
    class AttachData private constructor(val bookId: Int, val catalogs: List<BookCatalogs.BookCatalog>?) {
        // 按前后逻辑排列
        private var prePage: PreRenderingData? = null
        var curPage: PreRenderingData? = null
        private var nextPage: PreRenderingData? = null

        var curChapter: Chapter? = null
        private var nextChapter: Chapter? = null
        private var preChapter: Chapter? = null

        val minChapter: Int = 1
        /**
         * 目录的章节数
         */
        val maxChapter: Int = catalogs?.size ?: 0

        /**
         * 开始的阅读位置
         */
        var startPos: Int = -1
        var currentChapterId: Int = -1

        /**
         * 分页器
         */
        var pageLoader: PageLoader? = null

        class Builder {
            val bookId: Int
            val catalogs: List<BookCatalogs.BookCatalog>?
            var chapterId: Int = -1
            var startPos: Int = 0

            constructor(bookId: Int, catalogs: List<BookCatalogs.BookCatalog>?) {
                this.bookId = bookId
                this.catalogs = catalogs
            }

            fun setChapterId(chapterId: Int): Builder {
                this.chapterId = chapterId
                return this
            }

            fun setReadProgress(startPos: Int): Builder {
                this.startPos = startPos
                return this
            }

            fun build(): AttachData {
                val attachData: AttachData = AttachData(bookId, catalogs)

                // A chapterId above 0 uses the builder's chapter and startPos; 0 or the default -1
                // falls back to the position saved for bookId, with index 0 as the chapter and
                // index 1 as the position.
                if (chapterId > 0) {
                    attachData.currentChapterId = chapterId
                    attachData.startPos = startPos
                } else {
                    // 最后一次的阅读参数
                    val lastRead: IntArray = ReadSettings.getInstance().getReadPosition(bookId)
                    attachData.currentChapterId = lastRead[0]
                    attachData.startPos = lastRead[1]
                }
                return attachData
            }
        }
    }

    /**
     * Request and response codes share the values 1 to 5, so compare a result only with the
     * RESPONSE_ constants.
     */
    companion object {
        @JvmField val REQUEST_BACKWARD: Int = 1 // 向前
        @JvmField val REQUEST_FORWARD: Int = 2 // 向后
        @JvmField val REQUEST_RECYCLE: Int = 3 // 回收
        @JvmField val REQUEST_REFRESH_CACHE: Int = 4 // 更新缓存
        @JvmField val REQUEST_REFRESH_PAGINATION: Int = 5 // 更新分页
        @JvmField val REQUEST_REFRESH_RENDERING: Int = 6 // 更新渲染

        @JvmField val RESPONSE_FAIL_WHEN_NO_DATA: Int = 1 // 没数据
        @JvmField val RESPONSE_FAIL_WHEN_OPERATING: Int = 2 // 还在操作中
        @JvmField val RESPONSE_FAIL_WHEN_REACH_END: Int = 3 // 到末尾了
        @JvmField val RESPONSE_FAIL_WHEN_REACH_START: Int = 4 // 到初始了
        @JvmField val RESPONSE_SUCC: Int = 5 // 操作成功
    }
}
