package com.midero.novel.page.main.shucheng.newimpl

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.midero.novel.R
import com.midero.novel.commonViews.RefreshLoadLayout

/**
 * One page of the store (featured, girls, boys): a pull-to-refresh list that loads its content
 * when the page is created.
 */
abstract class ScBasePager(context: Context) : FrameLayout(context) {

    val refreshLayout: RefreshLoadLayout
    val recyclerView: RecyclerView

    /**
     * This runs before any subclass property initializer, so refreshLayout and recyclerView are
     * set when a page builds its adapter from them.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_sc_pager, this, true)
        refreshLayout = findViewById(R.id.mScRefreshLayout)
        recyclerView = findViewById(R.id.mScRv)
        // Pull-to-refresh and end-of-list both go to the page, and each path ends the load state
        // with finishRefreshLoad().
        refreshLayout.setRefreshLoadListener(object : RefreshLoadLayout.RefreshLoadListener {
            override fun onRefresh() {
                loadData()
            }

            override fun onLoadMore() {
                loadMore()
            }
        })
    }

    /** Loads (or reloads) the page's content; ends with refreshLayout.finishRefreshLoad(). */
    abstract fun loadData()

    /** The list reached its end. Pages without more content just end the load state. */
    open fun loadMore() {
        refreshLayout.finishRefreshLoad()
    }
}
