package com.midero.novel.page.read.readx.data

import com.midero.novel.page.read.view.pageloader.PageLoader

/**
 * A page ready to draw: its chapter and its index among the chapter's pages.
 */
class PreRenderingData(val chapter: Chapter, val pageIndex: Int) {
    val page: PageLoader.Page?
        get() = chapter.getPage(pageIndex)
}
