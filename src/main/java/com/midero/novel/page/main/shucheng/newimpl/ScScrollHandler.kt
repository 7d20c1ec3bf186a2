package com.midero.novel.page.main.shucheng.newimpl

import android.support.v7.widget.RecyclerView

class ScScrollHandler {

    private val mOnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            checkScrollStatus(recyclerView)
        }
    }

    private var isScrollToTop = true

    var onScrollToTop: (() -> Unit)? = null
    var onLeaveTop: (() -> Unit)? = null

    private var mRecyclerView: RecyclerView? = null

    fun bindRecyclerView(recyclerView: RecyclerView?) {
        // Detach from the previous list first so one handler never listens to two lists at once.
        this.mRecyclerView?.removeOnScrollListener(mOnScrollListener)
        this.mRecyclerView = recyclerView
        this.mRecyclerView?.addOnScrollListener(mOnScrollListener)
        isScrollToTop = true
        checkScrollStatus(this.mRecyclerView)
    }

    private fun checkScrollStatus(recyclerView: RecyclerView?) {
        if (recyclerView == null) return
        // When the list cannot scroll further up, onScrollToTop fires on every scroll event and
        // the flag is re-armed. onLeaveTop fires only once, after scrolling away from the top.
        if (!recyclerView.canScrollVertically(-1)) {
            this.isScrollToTop = true
            onScrollToTop?.invoke()
        } else if (isScrollToTop) {
            this.isScrollToTop = false
            onLeaveTop?.invoke()
        }
    }
}
