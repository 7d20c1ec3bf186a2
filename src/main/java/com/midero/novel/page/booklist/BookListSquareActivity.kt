/*
 * Shows a paged list of book lists fetched from NovelApi under one of three tabs, with
 * pull-to-refresh and load-more. configViews wires the title bar, RecyclerView, refresh layout and
 * tab clicks, then selects the first tab, which fires the first request. Every fetch goes through
 * getBookListSquareResp, which shares mSelectType and mCurrentPage with the tab and paging
 * handlers. Answers for a tab no longer selected are ignored. Page 1 replaces the rows, and later
 * pages append and advance mCurrentPage only when rows came back.
 */
package com.midero.novel.page.booklist

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.BookListSquareResp
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.RefreshLoadLayout
import com.midero.novel.commonViews.TitleView
import com.midero.novel.utils.NetworkUtils
import com.midero.novel.utils.ToastUtils

class BookListSquareActivity : BaseActivity(), View.OnClickListener {

    companion object {
        /**
         * Lets callers write BookListSquareActivity(activity) to open the screen with a slide-in
         * animation; a null activity opens nothing.
         */
        operator fun invoke(context: Activity?) {
            context?.let {
                it.startActivity(Intent(it, BookListSquareActivity::class.java))
                it.overridePendingTransition(com.midero.novel.R.anim.in_from_right, com.midero.novel.R.anim.stay_300)
            }
        }
    }

    var mBookListSquareAdapter: BookListSquareAdapter? = null

    /**
     * Tab codes sent as the type argument of getBookListSquare and kept in mSelectType; in
     * initSelectItem any value other than HOTRECOMMEND or NEWCRETE gets the third tab's styling.
     */
    val HOTRECOMMEND = 1            // 热门推荐
    val NEWCRETE = 2            // 新创建
    val MOREADD = 3            // 最多添加

    /**
     * -1 matches no tab, so the first initSelectItem call from configViews gets past its early
     * return and loads data.
     */
    var mSelectType = -1
    /**
     * Last page loaded for the current tab; load-more asks for mCurrentPage + 1, so after pages 1
     * and 2 it is 2 and the next request is page 3.
     */
    private var mCurrentPage = 1

    override fun getLayoutId(): Int {
        return R.layout.activity_book_list_square
    }

    override fun getPageName(): String {
        return "书单广场"
    }

    override fun configViews() {
        findViewById<TitleView>(R.id.viewTitleTop).setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })
        mBookListSquareAdapter = BookListSquareAdapter(this)
        findViewById<RecyclerView>(R.id.rvBook).apply {
            layoutManager = LinearLayoutManager(this@BookListSquareActivity, LinearLayoutManager.VERTICAL, false)
            adapter = mBookListSquareAdapter
        }
        findViewById<RefreshLoadLayout>(R.id.rll_book).setRefreshLoadListener(object : RefreshLoadLayout.SimpleRefreshLoadListener() {
            override fun onLoadMore() {
                // The refresh indicator is closed after a fixed 600 ms, whether or not the request
                // has answered yet.
                getBookListSquareResp(mSelectType, mCurrentPage + 1)
                window.decorView.postDelayed({
                    findViewById<RefreshLoadLayout>(R.id.rll_book).finishRefreshLoad()
                }, 600)
            }

            override fun onRefresh() {
                getBookListSquareResp(mSelectType)
                window.decorView.postDelayed({
                    findViewById<RefreshLoadLayout>(R.id.rll_book).finishRefreshLoad()
                }, 600)
            }
        })
        findViewById<TextView>(R.id.mTvhotRecomendTv).setOnClickListener(this)
        findViewById<TextView>(R.id.mTvnewCreatTv).setOnClickListener(this)
        findViewById<TextView>(R.id.mTvmoreAddTv).setOnClickListener(this)

        initSelectItem(HOTRECOMMEND)
    }

    override fun initDatas() {
        showLoading()
        // Offline, no request is sent: after 400 ms the list is cleared with null and the loading
        // state hidden.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            findViewById<RecyclerView>(R.id.rvBook).postDelayed({
                mBookListSquareAdapter?.setData(null)
                hideLoading()
            }, 400)
            return
        }
        getBookListSquareResp(mSelectType)
    }

    /**
     * page defaults to 1, which means the list is replaced and paging restarts; any larger page
     * appends.
     */
    fun getBookListSquareResp(type: Int, page: Int = 1) {
        NovelApi.getInstance().getBookListSquare(page, type).subscribe(object : EmptyResultSubscriber<BookListSquareResp>() {
            override fun onSuccess(resp: BookListSquareResp?) {
                super.onSuccess(resp)
                // A late answer for a tab no longer selected is dropped.
                if (type != mSelectType) return
                resp?.let {
                    // Responses with any other code change neither the rows nor mCurrentPage.
                    if (it.code == 200) {
                        if (page == 1) {
                            mBookListSquareAdapter?.setData(it.rows)
                            mCurrentPage = 1
                        } else {
                            mBookListSquareAdapter?.appendData(it.rows)
                            // Null or empty rows on a later page leave mCurrentPage unchanged, so
                            // the next load-more asks for the same page again, and the end-of-list
                            // toast is shown.
                            if (it.rows?.size ?: 0 > 0) mCurrentPage = page
                            else ToastUtils.show("已经到底啦!")
                        }
                    }
                }
            }

            override fun onFailure(message: String?) {
                super.onFailure(message)
                // A failed first page of the selected tab clears the list; a failed later page
                // keeps the rows shown.
                if (page == 1 && type == mSelectType) mBookListSquareAdapter?.setData(null)
            }

            override fun onFinish(success: Boolean, resp: BookListSquareResp?, error: Throwable?) {
                super.onFinish(success, resp, error)
                // Runs for every finished request, including stale ones for another tab, so the
                // loading state is hidden even when the result was dropped.
                hideLoading()
            }
        })
    }

    /**
     * Plays the exit animation that pairs with the enter animation started by invoke.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    override fun onClick(view: View?) {
        // Matches the clicked view by identity against each tab TextView; clicking the tab already
        // selected does nothing because initSelectItem returns early.
        when (view) {
            findViewById<TextView>(R.id.mTvhotRecomendTv) -> initSelectItem(HOTRECOMMEND)
            findViewById<TextView>(R.id.mTvnewCreatTv) -> initSelectItem(NEWCRETE)
            findViewById<TextView>(R.id.mTvmoreAddTv) -> initSelectItem(MOREADD)
        }
    }

    /**
     * Stores the new tab and resets the page before requesting, so onSuccess compares against the
     * new mSelectType and discards any answers still pending for the old tab. It then gives the
     * selected tab the highlight color and a visible underline and greys out the other two.
     */
    private fun initSelectItem(selected: Int) {
        if (mSelectType == selected) return
        mSelectType = selected
        mCurrentPage = 1
        getBookListSquareResp(mSelectType, mCurrentPage)
        when (mSelectType) {
            HOTRECOMMEND -> {
                findViewById<TextView>(R.id.mTvhotRecomendTv).setTextColor(Color.parseColor("#5297f7"))
                findViewById<View>(R.id.hotRecomendBotLine).visibility = View.VISIBLE
                findViewById<TextView>(R.id.mTvnewCreatTv).setTextColor(Color.parseColor("#969696"))
                findViewById<View>(R.id.newCreatBotLine).visibility = View.GONE
                findViewById<TextView>(R.id.mTvmoreAddTv).setTextColor(Color.parseColor("#969696"))
                findViewById<View>(R.id.moreAddBotLine).visibility = View.GONE
            }
            NEWCRETE -> {
                findViewById<TextView>(R.id.mTvhotRecomendTv).setTextColor(Color.parseColor("#969696"))
                findViewById<View>(R.id.hotRecomendBotLine).visibility = View.GONE
                findViewById<TextView>(R.id.mTvnewCreatTv).setTextColor(Color.parseColor("#5297f7"))
                findViewById<View>(R.id.newCreatBotLine).visibility = View.VISIBLE
                findViewById<TextView>(R.id.mTvmoreAddTv).setTextColor(Color.parseColor("#969696"))
                findViewById<View>(R.id.moreAddBotLine).visibility = View.GONE
            }
            else -> {
                findViewById<TextView>(R.id.mTvhotRecomendTv).setTextColor(Color.parseColor("#969696"))
                findViewById<View>(R.id.hotRecomendBotLine).visibility = View.GONE
                findViewById<TextView>(R.id.mTvnewCreatTv).setTextColor(Color.parseColor("#969696"))
                findViewById<View>(R.id.newCreatBotLine).visibility = View.GONE
                findViewById<TextView>(R.id.mTvmoreAddTv).setTextColor(Color.parseColor("#5297f7"))
                findViewById<View>(R.id.moreAddBotLine).visibility = View.VISIBLE
            }
        }
    }
}
