package com.midero.novel.page.read.view.pageloader

import android.graphics.Paint

/**
 * Splits a chapter's text into pages of lines for a text area of width by height pixels; the
 * first page gives titleHeight of its height to the chapter title.
 */
class PageLoader(val width: Int, val height: Int, val titleHeight: Int, val fontSize: Int, lineSpace: Float) {

    /** One page: its lines and the offsets start until end of its text in the chapter. */
    class Page(val lines: List<String>, val start: Int, val end: Int)

    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = fontSize.toFloat() }

    /** From one baseline to the next: the font size and lineSpace times it between lines. */
    val lineHeight = fontSize * (1 + lineSpace)

    private fun maxLines(area: Int): Int = Math.max(1, ((area - fontSize) / lineHeight).toInt() + 1)

    fun paginate(text: String): List<Page> {
        val pages = ArrayList<Page>()
        var lines = ArrayList<String>()
        var start = 0
        var pos = 0
        while (pos < text.length) {
            val lineEnd = text.indexOf('\n', pos).let { if (it < 0) text.length else it }
            var count = paint.breakText(text, pos, lineEnd, true, width.toFloat(), null)
            if (count == 0 && lineEnd > pos) {
                count = 1
            }
            lines.add(text.substring(pos, pos + count))
            pos += count
            if (pos == lineEnd && lineEnd < text.length) {
                pos++ // the newline ends the paragraph
            }
            if (lines.size == maxLines(if (pages.isEmpty()) height - titleHeight else height)) {
                pages.add(Page(lines, start, pos))
                lines = ArrayList()
                start = pos
            }
        }
        if (lines.isNotEmpty() || pages.isEmpty()) {
            pages.add(Page(lines, start, pos))
        }
        return pages
    }
}
