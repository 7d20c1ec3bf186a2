/*
 * Plays a book-opening animation over a container. openBook copies a target view into a cover
 * bitmap, adds this view at full size, and runs currentValue from 0 to 1. closeBook runs
 * currentValue from 1 back to 0 toward another view's position. onDraw reads currentValue with the
 * stored target size and offsets: it grows a theme-coloured rectangle from the target's bounds to
 * the whole view and turns the cover around the Y axis. Only openBook sets the cover and callback,
 * so it must come first.
 */
package com.midero.novel.page.main.shujia.anim

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.midero.novel.cache.ThemeUtils

/**
 * 翻书动画视图
 */
class BookAnimView : View {

    private var currentValue: Float = 0f
    private var bookCover: Bitmap? = null
    private var openCallback: (() -> Unit)? = null

    //目标位置的宽高参数
    private var targetWidth = 0
    private var targetHeight = 0
    private var canvasX = 0
    private var canvasY = 0

    //背景主题色
    private var pageThemeColor: Int

    //相机，用于设置翻转动画效果
    private val camera = Camera().apply {
        setLocation(0f, 0f, -20f)
    }

    //绘制页面内容的矩形
    private val pageSize = Rect()
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }


    /**
     * The listener tells which run finished from the value at fraction 1. A value of 1 means
     * opening ended, so the callback fires. A value of 0 means closing ended, so the view leaves
     * its parent and the cover is recycled.
     */
    private val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1000
        addUpdateListener {
            currentValue = it.animatedValue as Float
            if (it.animatedFraction == 1f) {
                if (currentValue == 1f) {
                    openCallback?.invoke()
                } else if (currentValue == 0f) {
                    (parent as? ViewGroup)?.removeView(this@BookAnimView)
                    bookCover?.recycle()
                    bookCover = null
                }
            }
            invalidate()
        }
    }

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        pageThemeColor = ThemeUtils.getCurrentThemeColor()
    }

    /**
     * Returns true for every event, so the overlay takes touches that would otherwise reach views
     * beneath it.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        super.onTouchEvent(event)
        return true
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // The size is interpolated from the target's size to this view's size. For example, with
        // targetWidth 200, width 1000 and currentValue 0.5, the width is 200 + 800 * 0.5 = 600.
        pageSize.set(0, 0, (targetWidth + (width - targetWidth) * currentValue).toInt()
                , (targetHeight + (height - targetHeight) * currentValue).toInt())

        val checkPoint = canvas?.save()
        // The offset shrinks to zero as currentValue reaches 1, so the page starts over the target
        // and ends at this view's origin.
        canvas?.translate((canvasX * (1 - currentValue)), (canvasY * (1 - currentValue)))
        canvas?.drawRect(pageSize, mPaint)

        camera.save()
        // Capping at 0.67 stops the turn at about -181 degrees, while the rectangle keeps growing.
        val changeValue = if (currentValue >= 0.67f) 0.67f else currentValue
        camera.rotateY(-270 * changeValue)
        camera.applyToCanvas(canvas)

        //绘制封面
        canvas?.drawBitmap(bookCover, null, pageSize, mPaint)

        camera.restore()
        checkPoint?.let {
            canvas?.restoreToCount(it)
        }
    }

    fun closeBook(targetView: View?) {
        if (targetView == null) {
            return
        }
        val targetLocation = IntArray(2)
        val currentLocation = IntArray(2)
        targetView.getLocationOnScreen(targetLocation)
        this.getLocationOnScreen(currentLocation)
        // These are screen-coordinate offsets from this view to the target.
        canvasX = targetLocation[0] - currentLocation[0]
        canvasY = targetLocation[1] - currentLocation[1]
        targetWidth = targetView.width
        targetHeight = targetView.height

        // end() jumps to the final value, which reaches the listener at fraction 1. An unfinished
        // opening therefore fires its callback before closing starts.
        if (anim.isStarted) {
            anim.end()
        }
        anim.setFloatValues(1f, 0f)
        anim.start()
    }

    fun openBook(container: ViewGroup?, targetView: View?, cb: (() -> Unit)?) {
        if (container == null || targetView == null) {
            return
        }

        (parent as? ViewGroup)?.removeView(this)

        val targetLocation = IntArray(2)
        val currentLocation = IntArray(2)
        targetView.getLocationOnScreen(targetLocation)
        container.getLocationOnScreen(currentLocation)
        canvasX = targetLocation[0] - currentLocation[0]
        canvasY = targetLocation[1] - currentLocation[1]
        targetWidth = targetView.width
        targetHeight = targetView.height

        container.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // The drawing cache is switched on only long enough to copy it into an independent bitmap.
        targetView.isDrawingCacheEnabled = true
        val coverBitmap = Bitmap.createBitmap(targetView.drawingCache)
        targetView.isDrawingCacheEnabled = false
        bookCover = coverBitmap
        pageThemeColor = ThemeUtils.getCurrentThemeColor()
        mPaint.color = pageThemeColor

        // cancel() leaves the value where it is without an end-value update, so a running close
        // does not remove or recycle.
        if (anim.isStarted) {
            anim.cancel()
        }
        openCallback = cb
        anim.setFloatValues(0f, 1f)
        anim.start()
    }
}
