package com.midero.novel.page.vip.vipbookstore

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log

/**
 * The book store's list changes its rows while the filter header moves in and out of it; a
 * layout pass that meets a stale row count ("Inconsistency detected") is logged and skipped
 * instead of crashing the screen. The next change lays the list out again.
 */
class WrapContentLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
        LinearLayoutManager(context, orientation, reverseLayout) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.w("WrapContentLLM", "layout skipped", e)
        }
    }
}
