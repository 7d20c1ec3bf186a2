package com.midero.novel.page.task

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * A thin grey line under every task row but the last, inset from the left like the row text.
 */
class TaskItemDecoration : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { color = 0xFFEEEEEE.toInt() }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val last = parent.getChildAdapterPosition(view) == (parent.adapter?.itemCount ?: 0) - 1
        outRect.set(0, 0, 0, if (last) 0 else lineHeight(parent))
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft + 16 * parent.resources.displayMetrics.density
        val right = (parent.width - parent.paddingRight).toFloat()
        for (i in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(i)
            val top = child.bottom.toFloat()
            c.drawRect(left, top, right, top + lineHeight(parent), paint)
        }
    }

    private fun lineHeight(parent: RecyclerView) = Math.max(1, parent.resources.displayMetrics.density.toInt() / 2)
}
