package com.midero.novel.page.main.shucheng.newimpl

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * A horizontal book row inside the store's vertical list, itself inside the store's ViewPager:
 * while the row can still scroll sideways it keeps the drag, so the ViewPager does not change
 * page under the finger.
 */
class BookListRv @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        RecyclerView(context, attrs, defStyle) {

    /**
     * Where the current gesture started; the drag direction is measured from here, not from the
     * last move.
     */
    private var downX = 0f

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                // Claims the gesture at once, so the parents cannot intercept before the row has
                // seen any movement.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Dragging right scrolls towards the start (direction -1), left towards the end.
                val direction = if (ev.x > downX) -1 else 1
                // Once the row cannot scroll further that way, the parents may intercept, so the
                // ViewPager changes page.
                parent?.requestDisallowInterceptTouchEvent(canScrollHorizontally(direction))
            }
            // Gives interception back so the next gesture starts unclaimed.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
        }
        return super.dispatchTouchEvent(ev)
    }
}
