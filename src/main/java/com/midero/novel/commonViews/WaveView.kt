/*
 * Draws three filled sine-wave shapes in one colour, each fainter than the last, and animates them
 * with a runnable that reposts itself every 70 ms. On each tick the runnable advances the phase
 * offsets, rebuilds the three paths and invalidates; onDraw only paints those ready paths.
 * onLayout derives the wave height and angular frequency from the view size, so paths built before
 * layout are flat or empty. The loop starts or stops in onWindowVisibilityChanged and
 * updateVisibility, which remove the current runnable before posting a new one.
 */
package com.midero.novel.commonViews

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.midero.novel.R
import kotlin.math.sin

class WaveView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val DEFAULT_WAVE_COLOR = Color.WHITE

    private val DEFAULT_WAVE_HEIGHT = 80
    private val DEFAULT_WAVE_LENGTH_MULTIPLE = 0.7f
    private var waveHeight = DEFAULT_WAVE_HEIGHT //波浪高度
    /**
     * onLayout divides this by the width, so with the default multiple 0.7 the view spans 2.8π ×
     * 0.7 ≈ 6.16 rad, just under one full period.
     */
    private val PI_TIMES_2_8 = 2.8 * Math.PI //2.8倍π
    private var waveLengthMultiple = DEFAULT_WAVE_LENGTH_MULTIPLE
    private val firstWavePath: Path = Path() //第一条波浪的轨迹

    private val twoWavePath: Path = Path() //第二条波浪的轨迹

    private val threeWavePath: Path = Path() //第三条波浪的轨迹
    /**
     * This phase step is added to each offset once per 70 ms tick.
     */
    private val WaveHz = 0.05f //波浪周期

    private var firstOffset = 0f //第一条波浪的偏移量

    /**
     * The three offsets start at different phases (0, 1, 3 rad) and all grow by the same step, so
     * the waves stay apart.
     */
    private var twoOffset = 1f //第二条波浪的偏移量

    private var threeOffset = 3f //第三条波浪的偏移量


    private var omega = 0.0 //控制波浪周期

    private var waveColor = DEFAULT_WAVE_COLOR

    /**
     * 波形线可以移动的最大距离
     */
    private var maxRight = 0

    /**
     * 第一根波形的画笔
     */
    private val firstWavePaint: Paint = Paint()
    /**
     * 第二根波形的画笔
     */
    private val twoWavePaint: Paint = Paint()

    /**
     * 第三根波形的画笔
     */
    private val threeWavePaint: Paint = Paint()

    /**
     * 波浪移动
     */
    private var mRefreshProgressRunnable: RefreshProgressRunnable? = null

    init {
        val attributes: TypedArray =
            context.obtainStyledAttributes(attrs, R.styleable.WaveView)
        waveColor = attributes.getColor(R.styleable.WaveView_waveColor, DEFAULT_WAVE_COLOR)
        waveLengthMultiple = attributes.getFloat(
            R.styleable.WaveView_waveLengthMultiple,
            DEFAULT_WAVE_LENGTH_MULTIPLE
        )
        attributes.recycle()
        initPaints()
    }

    /**
     * 初始化画笔
     */
    private fun initPaints() {
        //第一根波浪的填充色
        firstWavePaint.color = waveColor
        firstWavePaint.style = Paint.Style.FILL
        firstWavePaint.isAntiAlias = true

        //第二根波浪的填充色
        twoWavePaint.color = waveColor
        // Alpha is set after color because setting the colour also replaces the alpha.
        twoWavePaint.alpha = 140
        twoWavePaint.style = Paint.Style.FILL
        twoWavePaint.isAntiAlias = true

        //第三根波浪的填充色
        threeWavePaint.color = waveColor
        threeWavePaint.alpha = 40
        threeWavePaint.style = Paint.Style.FILL
        threeWavePaint.isAntiAlias = true
    }

    /**
     * 波浪轨迹
     */
    private fun calculatePath() {
        firstWavePath.reset()
        twoWavePath.reset()
        threeWavePath.reset()
        // The offsets are advanced before the paths are rebuilt, so each tick draws a shifted
        // frame.
        getWaveOffset()
        var y: Float
        var x = 0f
        //第一条波浪轨迹y-轴起点
        firstWavePath.moveTo(left.toFloat(), (height + 1).toFloat())
        // x steps by X_SPACE, so a maxRight of 400 gives 21 sampled points (0, 20, …, 400).
        while (x <= maxRight) {
            // y runs from 0 to 2 × waveHeight. For a height of 280, waveHeight is 100 and y spans
            // 0 to 200.
            y = (waveHeight * sin(omega * x + firstOffset) + waveHeight).toFloat()
            firstWavePath.lineTo(x, y)
            x += X_SPACE
        }
        firstWavePath.lineTo(right.toFloat(), (height + 1).toFloat())

        x = 0f
        //第二条波浪轨迹y-轴起点
        twoWavePath.moveTo(left.toFloat(), height.toFloat())
        while (x <= maxRight) {
            // With amplitude 0.8 and waveHeight 100, y stays between 20 and 180.
            y = (waveHeight * 0.8 * sin(omega * x + twoOffset) + waveHeight).toFloat()
            twoWavePath.lineTo(x, y)
            x += X_SPACE
        }
        twoWavePath.lineTo(right.toFloat(), height.toFloat())

        x = 0f
        //第三条波浪轨迹y-轴起点
        threeWavePath.moveTo(left.toFloat(), (waveHeight * 2.8).toInt().toFloat())
        while (x <= maxRight) {
            y = (waveHeight * 0.6 * sin(omega * x + threeOffset) + waveHeight).toFloat()
            threeWavePath.lineTo(x, y)
            x += X_SPACE
        }
        threeWavePath.lineTo(right.toFloat(), (waveHeight * 2.8).toInt().toFloat())
    }

    /**
     * 计算并设置每条波浪的偏移量
     */
    private fun getWaveOffset() {
        if (firstOffset > Float.MAX_VALUE) {
            firstOffset = 0f
        } else {
            firstOffset += WaveHz
        }

        if (twoOffset > Float.MAX_VALUE) {
            twoOffset = 0f
        } else {
            twoOffset += WaveHz
        }
        if (threeOffset > Float.MAX_VALUE) {
            threeOffset = 0f
        } else {
            threeOffset += WaveHz
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // right is in parent coordinates, so the loops sample x up to this value.
        maxRight = getRight()
        // The 2.8 divisor leaves room below the wave. A height of 280 gives waveHeight 100.
        waveHeight = (height / 2.8).toInt()
        //波浪长度
        omega = PI_TIMES_2_8 / width * waveLengthMultiple
    }

    /**
     * The paths are drawn in order, so the fainter second and third waves are layered over the
     * first.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(firstWavePath, firstWavePaint)
        canvas.drawPath(twoWavePath, twoWavePaint)
        canvas.drawPath(threeWavePath, threeWavePaint)
    }

    private inner class RefreshProgressRunnable : Runnable {
        override fun run() {
            synchronized(this@WaveView) {
                calculatePath()
                // 刷新界面
                invalidate()
                // The runnable reschedules itself, so the animation only stops when
                // removeCallbacks removes it.
                postDelayed(this, 70)
            }
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Only GONE stops the loop. Any other visibility, INVISIBLE included, restarts it.
        if (View.GONE == visibility) { // 停止波浪
            removeCallbacks(mRefreshProgressRunnable)
        } else { // 开始波浪
            removeCallbacks(mRefreshProgressRunnable)
            mRefreshProgressRunnable = RefreshProgressRunnable()
            post(mRefreshProgressRunnable)
        }
    }

    fun updateVisibility(visibility: Int) {
        // Only an argument of 1 stops the loop. Any other value removes the old runnable and
        // starts a new one.
        if (visibility == 1) { // 停止波浪
            removeCallbacks(mRefreshProgressRunnable)
        } else { // 开始波浪
            removeCallbacks(mRefreshProgressRunnable)
            mRefreshProgressRunnable = RefreshProgressRunnable()
            post(mRefreshProgressRunnable)
        }
    }

    companion object {
        /**
         * 三条正弦线往左右循环移动的间隙。
         */
        private const val X_SPACE = 20f // 移动间隙，值越小移动越流畅，占用系统资源越高。
    }

    private var viewCache:HashMap<Int,View?> ?=null

    fun clearViewCache(){
        viewCache?.clear()
    }

    fun findCachedView(viewId:Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int,View?>()
        }
        // A null lookup is not kept by getOrPut, so missing ids are searched again on each call.
        return viewCache?.getOrPut(viewId) { findViewById<View?>(viewId) }
    }
}
