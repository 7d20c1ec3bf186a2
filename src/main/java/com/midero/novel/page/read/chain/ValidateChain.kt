/*
 * Checks the request against the chapter range before passing it on. Going forward stops at
 * maxChapter and going back stops at minChapter. A cache refresh needs the current chapter inside
 * the range, and any other request needs a chapter already loaded.
 */
package com.midero.novel.page.read.chain

/**
 * 校验链：请求的章节须在目录之内。
 */
class ValidateChain : IDataChain() {

    override fun proceed(request: Int): Int {
        val data = attachData ?: return RESPONSE_FAIL_WHEN_NO_DATA
        when (request) {
            // Example: with maxChapter 120 and currentChapterId 120, forward returns the reach-end
            // code.
            REQUEST_FORWARD -> if (data.currentChapterId >= data.maxChapter) return RESPONSE_FAIL_WHEN_REACH_END
            REQUEST_BACKWARD -> if (data.currentChapterId <= data.minChapter) return RESPONSE_FAIL_WHEN_REACH_START
            // Both bounds are inclusive.
            REQUEST_REFRESH_CACHE -> if (data.currentChapterId !in data.minChapter..data.maxChapter) return RESPONSE_FAIL_WHEN_NO_DATA
            // 其余请求用已加载的章节
            else -> if (data.curChapter == null) return RESPONSE_FAIL_WHEN_NO_DATA
        }
        return proceedNext(request)
    }
}
