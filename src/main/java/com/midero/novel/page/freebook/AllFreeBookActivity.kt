/*
 * Shows a paged list of free books fetched from NovelApi, with pull-to-refresh and load-more.
 * Refresh requests page 1 and load-more requests mCurrentPage + 1. getFreeBookResp replaces the
 * list for page 1, appends for later pages, and updates mCurrentPage only when rows arrive.
 * Responses count only with code 200, and a failed first page clears the list. The refresh
 * indicator is closed on a fixed 600 ms timer rather than when the request ends.
 */
package com.midero.novel.page.freebook

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.BookListResp
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.RefreshLoadLayout
import com.midero.novel.commonViews.TitleView
import com.midero.novel.utils.NetworkUtils
import com.midero.novel.utils.ToastUtils

class AllFreeBookActivity : BaseActivity() {

    companion object {
        fun invoke(context: Activity?) {
            if (context != null) {
                context.startActivity(Intent(context, AllFreeBookActivity::class.java))
                context.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300);
            }
        }
    }

    var mAllFreeBookAdapter: AllFreeBookAdapter? = null

    // 当前页码
    private var mCurrentPage = 1

    override fun configViews() {
        findViewById<TitleView>(R.id.viewTitleTop).setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                this@AllFreeBookActivity.finish()
            }

        })

        mAllFreeBookAdapter = AllFreeBookAdapter(this)

        findViewById<RecyclerView>(R.id.rvBook).run {
            layoutManager = LinearLayoutManager(this@AllFreeBookActivity, LinearLayoutManager.VERTICAL, false)
            adapter = this@AllFreeBookActivity.mAllFreeBookAdapter
        }

        findViewById<RefreshLoadLayout>(R.id.rll_book).setRefreshLoadListener(object : RefreshLoadLayout.SimpleRefreshLoadListener() {
            override fun onRefresh() {
                // 刷新第一页
                getFreeBookResp()

                // Runs 600 ms after the pull, whether or not the request has answered yet.
                window.decorView.postDelayed({
                    findViewById<RefreshLoadLayout>(R.id.rll_book).finishRefreshLoad()
                }, 600)
            }

            override fun onLoadMore() {
                // 加载下一页数据
                getFreeBookResp(mCurrentPage + 1)

                window.decorView.postDelayed({
                    findViewById<RefreshLoadLayout>(R.id.rll_book).finishRefreshLoad()
                }, 600)
            }

        })
    }

    override fun initDatas() {
        showLoading()
        // Without a network, no request is made; after 400 ms the loading view is hidden and the
        // adapter is given null.
        if (!NetworkUtils.isNetworkAvailable(this)) { // 没网
            findViewById<RecyclerView>(R.id.rvBook).postDelayed({
                hideLoading()
                mAllFreeBookAdapter?.setData(null)
            }, 400)
            return
        }

        getFreeBookResp()
    }

    /**
     * Defaults to page 1, so the initial load and refresh share the replace path below.
     */
    fun getFreeBookResp(page: Int = 1) {
        NovelApi.getInstance().getFreeBookAll(page).subscribe(object : EmptyResultSubscriber<BookListResp>() {
            override fun onSuccess(t: BookListResp?) {
                super.onSuccess(t)
                if (t != null && t.code == 200) {
                    if (page == 1) { // 第一页
                        // An empty first page, or one without rows, leaves the existing list and
                        // mCurrentPage unchanged.
                        if (t.rows?.size ?: 0 > 0) { // 获取数据成功
                            mAllFreeBookAdapter?.setData(t.rows)
                            mCurrentPage = 1
                        }
                    } else { //从第二页开始加载
                        mAllFreeBookAdapter?.addData(t.rows) // 添加数据
                        // Only a later page with rows advances mCurrentPage. Null or empty rows
                        // mean the end was reached, so the page number stays put and the user is
                        // told.
                        if (t.rows != null && t.rows?.size ?: 0 > 0) { // 数据有更新
                            mCurrentPage = page
                        } else {
                            ToastUtils.show("已经到底啦!")
                        }
                    }
                }
            }

            override fun onFailure(msg: String?) {
                super.onFailure(msg)

                // A failed first page clears the list; a failed later page keeps the rows shown.
                if (page == 1) mAllFreeBookAdapter?.setData(null)
            }

            // Hides the loading view on success and failure alike, including for refresh and
            // load-more requests that never called showLoading.
            override fun onFinish(success: Boolean, t: BookListResp?, error: Throwable?) {
                super.onFinish(success, t, error)
                hideLoading()
            }
        })
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    override fun getLayoutId() = R.layout.activity_all_free_book

    override fun getPageName() = "免费书籍"


}
