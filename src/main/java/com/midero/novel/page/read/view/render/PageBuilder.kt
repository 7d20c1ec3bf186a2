package com.midero.novel.page.read.view.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import com.midero.novel.bean.BookCatalogs
import com.midero.novel.cache.AppPrefs
import com.midero.novel.cache.ReadSettings
import com.midero.novel.cache.ThemeUtils
import com.midero.novel.page.read.chain.IDataChain
import com.midero.novel.page.read.readx.data.Chapter
import com.midero.novel.page.read.readx.data.DataProcess
import com.midero.novel.page.read.readx.data.PreRenderingData
import com.midero.novel.page.read.view.PageListener
import com.midero.novel.page.read.view.pageloader.PageLoader
import com.midero.novel.utils.ScreenUtils
import com.midero.novel.utils.speech.SpeechManager
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Loads and paginates a book's chapters through the data chain and draws the current page (header,
 * title, text, battery, time and page number) into a screen-sized bitmap. Chapters are numbered
 * from 1, as in the catalog.
 */
class PageBuilder(private val bookId: Int, private val catalogs: List<BookCatalogs.BookCatalog>?,
                  private val listener: PageListener) {
    private val width = ScreenUtils.getScreenWidth()
    private val height = ScreenUtils.getScreenHeight()
    private val margin = ScreenUtils.dpToPx(16f)
    private val textTop = ScreenUtils.dpToPx(40f)
    private val textBottom = height - ScreenUtils.dpToPx(36f)

    private val chain = DataProcess().createChain(bookId, catalogs)
    private val data: IDataChain.AttachData = chain.attachData!!

    /** The page shown. */
    var currentBitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        private set

    /** With animation on, the page shown before the last turn, which the views animate away. */
    var nextBitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        private set

    /** Off, a turn draws over the shown page and nextBitmap is not kept. */
    var animationEnabled = true

    var backgroundBitmap: Bitmap? = ThemeUtils.createThemeBitmap(ReadSettings.getInstance().themeId, true)

    /** The battery's spent share, 0 to 100: the reader passes 100 minus the level. */
    var battery = 0

    private var textColor = ReadSettings.getInstance().textColor
    private var titleColor = textColor
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val infoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = ScreenUtils.dpToPx(12f).toFloat() }
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    // The buttons of a locked VIP chapter's page
    private val buyRect = RectF()
    private val batchBuyRect = RectF()
    private val autoBuyRect = RectF()

    // Read-aloud state: each page shown while speaking is handed to the speech engine
    private var speaking = false
    private var speakPaused = false
    private var onPageSpoken: (() -> Unit)? = null

    private var released = false

    // The page drawn, set on the main thread only; the chain fills data off it
    private var shown: PreRenderingData? = null
    private var turning = false

    init {
        data.pageLoader = newPageLoader()
    }

    private fun newPageLoader(): PageLoader {
        val fontSize = ReadSettings.getInstance().fontSize
        return PageLoader(width - 2 * margin, textBottom - textTop, fontSize * 2, fontSize, AppPrefs.getLineSpaceRatio())
    }

    /**
     * Opens chapter at offset pos of its text, or at its last page with fromEnd; with notify the
     * listener hears of the chapter change. A failed load is reported as error 1.
     */
    fun loadChapter(chapter: Int, pos: Int, callback: (Boolean) -> Unit, fromEnd: Boolean, notify: Boolean) {
        data.currentChapterId = chapter
        data.startPos = if (fromEnd) Int.MAX_VALUE else pos
        request(IDataChain.REQUEST_REFRESH_CACHE) { response ->
            if (response == IDataChain.RESPONSE_FAIL_WHEN_OPERATING) {
                return@request callback(false) // another request runs and draws its own page
            }
            val ok = response == IDataChain.RESPONSE_SUCC
            if (ok) {
                showPage(false)
                if (notify) {
                    listener.onChapterChange(chapter)
                }
            } else {
                listener.onPageTurnFailed(1)
            }
            callback(ok)
        }
    }

    /**
     * Turns to the next page or back, crossing into the next or previous chapter at its edges.
     * The callback gets 0 when turned, else the error code PageListener.onPageTurnFailed names.
     */
    fun turnPage(next: Boolean, callback: (Int) -> Unit) {
        if (turning) {
            return
        }
        val cur = shown ?: return callback(1)
        val index = cur.pageIndex + if (next) 1 else -1
        if (index in 0 until cur.chapter.getPageSize()) {
            data.curPage = PreRenderingData(cur.chapter, index)
            showPage(true)
            callback(0)
            return
        }
        turning = true
        request(if (next) IDataChain.REQUEST_FORWARD else IDataChain.REQUEST_BACKWARD) { response ->
            turning = false
            when (response) {
                IDataChain.RESPONSE_SUCC -> {
                    showPage(true)
                    listener.onChapterChange(cur.chapter.chapterId + if (next) 1 else -1)
                    callback(0)
                }
                IDataChain.RESPONSE_FAIL_WHEN_REACH_START -> callback(2)
                IDataChain.RESPONSE_FAIL_WHEN_REACH_END -> callback(3)
                IDataChain.RESPONSE_FAIL_WHEN_OPERATING -> {}
                else -> callback(1)
            }
        }
    }

    /**
     * Paginates the chapter again for the saved font size and line spacing, staying on the page
     * that holds the current page's first character.
     */
    fun repaginate(callback: (Boolean) -> Unit) {
        data.pageLoader = newPageLoader()
        data.startPos = shown?.page?.start ?: 0
        request(IDataChain.REQUEST_REFRESH_PAGINATION) { response ->
            if (response == IDataChain.RESPONSE_FAIL_WHEN_OPERATING) {
                return@request callback(false)
            }
            val ok = response == IDataChain.RESPONSE_SUCC
            if (ok) {
                showPage(false)
            }
            callback(ok)
        }
    }

    /** Draws the current page again, keeping the pagination. */
    fun rebuildPages(callback: () -> Unit) {
        drawPage(Canvas(currentBitmap))
        callback()
    }

    /** Runs a request through the chain off the main thread and answers on it. */
    private fun request(request: Int, done: (Int) -> Unit) {
        Observable.fromCallable { chain.proceed(request) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (!released) {
                        done(response)
                    }
                }, {
                    if (!released) {
                        done(IDataChain.RESPONSE_FAIL_WHEN_NO_DATA)
                    }
                })
    }

    /** Draws the current page, after a turn into the other bitmap, and saves the read position. */
    private fun showPage(turned: Boolean) {
        if (turned && animationEnabled) {
            val shown = currentBitmap
            currentBitmap = nextBitmap
            nextBitmap = shown
        }
        shown = data.curPage
        drawPage(Canvas(currentBitmap))
        val cur = shown ?: return
        val page = cur.page ?: return
        ReadSettings.getInstance().saveReadPosition(bookId, cur.chapter.chapterId, page.start, page.end)
        speakPage()
    }

    /**
     * Reads the page shown aloud; when it has been read, onPageSpoken turns the page, and each
     * page shown after it is read in turn until stop.
     */
    fun startSpeaking(onPageSpoken: () -> Unit) {
        this.onPageSpoken = onPageSpoken
        speaking = true
        speakPaused = false
        speakPage()
    }

    private fun speakPage() {
        val cur = shown ?: return
        val page = cur.page ?: return
        val text = cur.chapter.originStr ?: return
        if (speaking && !speakPaused) {
            SpeechManager.speak(text.substring(page.start, page.end)) {
                if (speaking && !speakPaused) onPageSpoken?.invoke()
            }
        }
    }

    private fun chapterName(chapterId: Int): String = catalogs?.getOrNull(chapterId - 1)?.name ?: ""

    private fun drawPage(canvas: Canvas) {
        val background = backgroundBitmap
        if (background != null) {
            canvas.drawBitmap(background, null, Rect(0, 0, width, height), null)
        } else {
            canvas.drawColor(Color.WHITE)
        }
        val cur = shown ?: return
        val page = cur.page ?: return
        val loader = data.pageLoader ?: return
        val name = chapterName(cur.chapter.chapterId)
        infoPaint.color = titleColor
        canvas.drawText(name, margin.toFloat(), textTop / 2f + infoPaint.textSize / 2, infoPaint)

        var y = textTop.toFloat()
        if (cur.pageIndex == 0) {
            textPaint.color = titleColor
            textPaint.textSize = loader.fontSize * 1.3f
            textPaint.isFakeBoldText = true
            canvas.drawText(name, margin.toFloat(), y + textPaint.textSize, textPaint)
            y += loader.titleHeight
        }
        textPaint.color = textColor
        textPaint.textSize = loader.fontSize.toFloat()
        textPaint.isFakeBoldText = false
        y += loader.fontSize
        for (line in page.lines) {
            canvas.drawText(line, margin.toFloat(), y, textPaint)
            y += loader.lineHeight
        }
        if (cur.chapter.originStr == null) {
            drawBuyPage(canvas, cur.chapter, y)
        }
        drawFooter(canvas, "${cur.pageIndex + 1}/${cur.chapter.getPageSize()}")
    }

    /** A locked VIP chapter: its price, the balance when known, and the three buy buttons. */
    private fun drawBuyPage(canvas: Canvas, chapter: Chapter, top: Float) {
        val price = catalogs?.getOrNull(chapter.chapterId - 1)?.paymoney ?: 0
        var y = top + textPaint.textSize
        canvas.drawText("本章为VIP章节，购买后即可阅读", margin.toFloat(), y, textPaint)
        y += textPaint.textSize * 1.6f
        canvas.drawText("价格：${price}书币", margin.toFloat(), y, textPaint)
        chapter.walletInfo?.let {
            y += textPaint.textSize * 1.6f
            canvas.drawText("余额：${it.bookcoins}书币", margin.toFloat(), y, textPaint)
        }
        val buttonHeight = textPaint.textSize * 2.4f
        y += textPaint.textSize
        buyRect.set(margin.toFloat(), y, (width - margin).toFloat(), y + buttonHeight)
        batchBuyRect.set(buyRect.left, buyRect.bottom + margin, buyRect.right, buyRect.bottom + margin + buttonHeight)
        autoBuyRect.set(buyRect.left, batchBuyRect.bottom + margin, buyRect.right, batchBuyRect.bottom + margin + buttonHeight)
        drawButton(canvas, buyRect, "购买本章")
        drawButton(canvas, batchBuyRect, "批量购买")
        drawButton(canvas, autoBuyRect, (if (AppPrefs.isAutoBuy()) "☑" else "☐") + " 自动购买下一章")
    }

    private fun drawButton(canvas: Canvas, rect: RectF, text: String) {
        textPaint.style = Paint.Style.STROKE
        canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, textPaint)
        textPaint.style = Paint.Style.FILL
        canvas.drawText(text, rect.centerX() - textPaint.measureText(text) / 2,
                rect.centerY() + textPaint.textSize / 3, textPaint)
    }

    /** Battery and time at the bottom left, the page number at the bottom right. */
    private fun drawFooter(canvas: Canvas, pageNumber: String) {
        infoPaint.color = titleColor
        val baseline = height - ScreenUtils.dpToPx(14f).toFloat()
        val unit = infoPaint.textSize
        val left = margin.toFloat()
        infoPaint.style = Paint.Style.STROKE
        canvas.drawRect(left, baseline - unit * 0.8f, left + unit * 1.8f, baseline, infoPaint)
        infoPaint.style = Paint.Style.FILL
        canvas.drawRect(left + unit * 1.8f, baseline - unit * 0.55f, left + unit * 1.95f, baseline - unit * 0.25f, infoPaint)
        canvas.drawRect(left, baseline - unit * 0.8f, left + unit * 1.8f * (100 - battery) / 100, baseline, infoPaint)
        canvas.drawText(timeFormat.format(Date()), left + unit * 2.5f, baseline, infoPaint)
        canvas.drawText(pageNumber, width - margin - infoPaint.measureText(pageNumber), baseline, infoPaint)
    }

    /**
     * A tap on a locked VIP chapter's page: true when it hit one of its buttons, which the
     * listener is told of.
     */
    fun onClick(x: Float, y: Float): Boolean {
        if (shown?.chapter?.originStr != null) {
            return false
        }
        when {
            buyRect.contains(x, y) -> listener.onBuyChapter()
            batchBuyRect.contains(x, y) -> listener.onBatchBuy()
            autoBuyRect.contains(x, y) -> listener.onToggleAutoBuy()
            else -> return false
        }
        return true
    }

    /** The body's colour and the title's (header, chapter title, footer). */
    fun setColors(textColor: Int, titleColor: Int) {
        this.textColor = textColor
        this.titleColor = titleColor
    }

    /** {chapter, start, end} of the current page's text. */
    fun getReadPos(): IntArray {
        val cur = shown
        return intArrayOf(cur?.chapter?.chapterId ?: data.currentChapterId, cur?.page?.start ?: 0, cur?.page?.end ?: 0)
    }

    /** The current page's first line. */
    fun getHeadLine(): String? = shown?.page?.lines?.firstOrNull { it.isNotBlank() }?.trim()

    // For read views that draw the page to come before turning (readx): the shown chapter's pages only
    private val nearBitmap: Bitmap by lazy { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) }

    fun hasNextPage(): Boolean = shown.let { it != null && it.pageIndex + 1 < it.chapter.getPageSize() }

    fun hasPrevPage(): Boolean = shown.let { it != null && it.pageIndex > 0 }

    fun getNextPageBitmap(): Bitmap = drawNear(1)

    fun getPrevPageBitmap(): Bitmap = drawNear(-1)

    /** The page step pages from the shown one, drawn into a bitmap of its own. */
    private fun drawNear(step: Int): Bitmap {
        val cur = shown ?: return currentBitmap
        shown = PreRenderingData(cur.chapter, cur.pageIndex + step)
        drawPage(Canvas(nearBitmap))
        shown = cur
        return nearBitmap
    }

    /**
     * At the shown chapter's last (next) or first page: 4 another chapter follows, 3 none; 5 one
     * comes before, 2 none; 1 no chapter shown.
     */
    fun getBoundaryInfo(next: Boolean): Int {
        val chapterId = shown?.chapter?.chapterId ?: return 1
        return if (next) {
            if (chapterId < (catalogs?.size ?: 0)) 4 else 3
        } else {
            if (chapterId > 1) 5 else 2
        }
    }

    fun pause() {
        speakPaused = true
        if (speaking) SpeechManager.stop()
    }

    fun resume() {
        speakPaused = false
        speakPage()
    }

    fun stop() {
        if (speaking) SpeechManager.stop()
        speaking = false
        speakPaused = false
    }

    fun isFinished(): Boolean = !speaking

    fun release() {
        released = true
        stop()
    }
}
