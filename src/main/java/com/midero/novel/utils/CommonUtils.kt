/*
 * Holds two stateless UI helpers. One smoothly scrolls a RecyclerView so that a chosen item stops
 * at the top, shifted by a pixel offset. The other checks whether a named activity is at the top
 * of the running task.
 */
package com.midero.novel.utils

import android.app.ActivityManager
import android.content.Context
import android.graphics.PointF
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View

object CommonUtils {

    /**
     * Does nothing when rv is null or its layout manager is not a LinearLayoutManager.
     */
    fun smoothScrollToPositionWithOffset(rv: RecyclerView?, adapterPosition: Int, offset: Int) {
        val layoutManager = rv?.layoutManager
        when (layoutManager) {
            is LinearLayoutManager -> {
                val scroller = object : LinearSmoothScroller(rv?.context) {
                    override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                        return layoutManager.computeScrollVectorForPosition(targetPosition)
                    }

                    // The incoming snapPreference is ignored, so the item always aligns to the
                    // start; a positive offset leaves it that many pixels below the top, e.g.
                    // offset 20 stops it 20 px down.
                    override fun calculateDyToMakeVisible(view: View?, snapPreference: Int): Int {
                        //这里的-1 让目标item对齐到顶部，再加上offset偏移
                        return super.calculateDyToMakeVisible(view, SNAP_TO_START) + offset
                    }
                }
                scroller.targetPosition = adapterPosition
                rv?.layoutManager?.startSmoothScroll(scroller)
            }
        }
    }

    fun isForeground(context:Context?,className:String):Boolean{
        if(context == null || TextUtils.isEmpty(className)){
            return false;
        }
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val list = am.getRunningTasks(1);
        if(list != null && list.size>0){
            val topActivity = list.get(0).topActivity
            if(className.equals(topActivity.className)){
                return true;
            }
        }
        return false;
    }
}
