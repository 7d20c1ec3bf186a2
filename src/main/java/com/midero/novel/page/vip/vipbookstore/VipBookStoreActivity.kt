/*
 * Shows a paged book list in one of two modes picked by the "type" extra, where 1 gives the member
 * library and any other value gives the completed-books list; the mode sets the title, the
 * analytics event and the mType sent with both requests. initDatas loads the category list into
 * the adapter and the first page of books, and the adapter's selected gender, category and status
 * go into every book request. Refresh, load-more and a ChangeTypeEvent all go through
 * getBookCateResp, which replaces the list for page 1 and appends for later pages. Tapping the
 * seletedType bar moves the adapter's headerView into the fl overlay, and the next scroll takes it
 * out again.
 */
package com.midero.novel.page.vip.vipbookstore

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.BookCateResp
import com.midero.novel.bean.BookSTypeResp
import com.midero.novel.bean.support.ChangeTypeEvent
import com.midero.novel.cache.EventPoster
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.RefreshLoadLayout
import com.midero.novel.commonViews.TitleView
import com.midero.novel.utils.ToastUtils
import com.umeng.analytics.MobclickAgent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VipBookStoreActivity : BaseActivity() {
    var mVipBookStoreAdapter: VipBookStoreAdapter? = null
    var linearLayoutManager: LinearLayoutManager? = null
    /**
     * Holds the last page that loaded and had rows. Load-more asks for mCurrentPage + 1, so after
     * pages 1 and 2 the next request is page 3; an empty page leaves it at 2, so the next
     * load-more asks for page 3 again.
     */
    private var mCurrentPage = 1
    var mType = 1
    /**
     * This is false only while the removal block in onScrolled runs, so an onScrolled call made
     * during that block skips the removal.
     */
    var canremove = true

    override fun getPageName(): String {
        if (mType == 1) {
            return "会员书库"
        }
        return "全部完本"
    }

    override fun configViews() {
        // A missing extra falls back to 1, which is member-library mode.
        mType = intent.getIntExtra("type", 1)
        mVipBookStoreAdapter = VipBookStoreAdapter(this, findViewById(R.id.seletedType), mType)
        linearLayoutManager = WrapContentLinearLayoutManager(this@VipBookStoreActivity, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rvBook).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.rvBook).adapter = mVipBookStoreAdapter
        if (mType == 1) {
            MobclickAgent.onEvent(this, "13", "会员书库")
            findViewById<TitleView>(R.id.viewTitleTop).setTitle("会员书库")
        } else {
            MobclickAgent.onEvent(this, "35", "全部完本")
            findViewById<TitleView>(R.id.viewTitleTop).setTitle("全部完本")
        }
        findViewById<TitleView>(R.id.viewTitleTop).setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })
        // Shows the fl overlay and adds the adapter's headerView to it, after posting view-add
        // event 0; the scroll listener undoes each of these steps.
        findViewById<TextView>(R.id.seletedType).setOnClickListener {
            EventPoster.postViewAdd(0)
            findViewById<FrameLayout>(R.id.fl).visibility=View.VISIBLE
            findViewById<FrameLayout>(R.id.fl).addView(mVipBookStoreAdapter?.headerView)
        }
        findViewById<RecyclerView>(R.id.rvBook).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Any scroll while the overlay is shown detaches the header, posts event 1 and
                // hides fl again.
                if (findViewById<FrameLayout>(R.id.fl).isShown() && canremove) {
                    canremove = false
                    findViewById<FrameLayout>(R.id.fl).removeView(mVipBookStoreAdapter?.headerView)
                    EventPoster.postViewAdd(1)
                    findViewById<FrameLayout>(R.id.fl).visibility=View.GONE
                    canremove = true
                }
                // The bar appears only when row 0 has scrolled out of view and the overlay is
                // hidden; at first visible position 0 it stays hidden.
                if (linearLayoutManager!!.findFirstVisibleItemPosition() > 0 && !findViewById<FrameLayout>(R.id.fl).isShown()) {
                    findViewById<TextView>(R.id.seletedType).visibility=View.VISIBLE
                } else
                    findViewById<TextView>(R.id.seletedType).visibility=View.GONE
            }
        })
        findViewById<RefreshLoadLayout>(R.id.rll_book).setRefreshLoadListener(object : RefreshLoadLayout.SimpleRefreshLoadListener() {
            override fun onLoadMore() {
                // The load-more ends when its request does (getBookCateResp's onFinish), so a
                // slow page is not asked for again while it is on its way.
                getBookCateResp(mCurrentPage + 1)
            }

            override fun onRefresh() {
                getBookCateResp()
                // A refresh is ended by this 600 ms timer whether or not its request has returned,
                // which is why onFinish ends only load-more.
                window.decorView.postDelayed({ findViewById<RefreshLoadLayout>(R.id.rll_book).finishRefreshLoad() }, 600)
            }
        })
    }

    override fun initDatas() {
        getBookSTypeResp()
        getBookCateResp()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_vip_book_store
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    override fun onDestroy() {
        mVipBookStoreAdapter?.release()
        super.onDestroy()
    }

    /**
     * This needs the adapter from configViews, and its selectedGender, selectedCategory and
     * statusFilter must be non-null, or the !! throws before any request is sent.
     */
    private fun getBookCateResp(page: Int = 1) {
        NovelApi.getInstance().getBookCate(
                mVipBookStoreAdapter?.selectedGender!!,
                mVipBookStoreAdapter?.selectedCategory!!,
                mVipBookStoreAdapter?.statusFilter!!,
                page,
                mType
        ).subscribe(object : EmptyResultSubscriber<BookCateResp?>() {
            override fun onSuccess(bookCateResp: BookCateResp?) {
                super.onSuccess(bookCateResp)
                if (null != bookCateResp && bookCateResp.code == 200) {
                    // A first page replaces the list and mCurrentPage even when it has no rows, so
                    // a filter with no books shows the no-data row, not the last filter's books.
                    if (page == 1) {
                        mVipBookStoreAdapter?.setBooks(bookCateResp.rows)
                        mCurrentPage = 1
                    } else {
                        mVipBookStoreAdapter?.appendBooks(bookCateResp.rows)
                        // For example, if page 3 comes back with no rows, mCurrentPage stays at 2
                        // and the end-of-list toast shows.
                        if (null != bookCateResp.rows && bookCateResp.rows!!.size > 0) {
                            mCurrentPage = page
                        } else {
                            ToastUtils.show("已经到底啦!")
                        }
                    }
                }
            }

            override fun onFailure(errorMsg: String?) {
                super.onFailure(errorMsg)
            }

            override fun onFinish(isSuccess: Boolean, bookCateResp: BookCateResp?, error: Throwable?) {
                // Page 1 requests come from a refresh, initDatas or a type change, so only
                // load-more pages are finished here.
                if (page > 1) findViewById<RefreshLoadLayout>(R.id.rll_book).finishRefreshLoad()
            }
        })
    }

    /**
     * 加载分类列表
     */
    private fun getBookSTypeResp() {
        // The category list loads once, from initDatas; a failed request or a code other than 200
        // leaves the adapter's types as they were.
        NovelApi.getInstance().getBookSType(mType).subscribe(object: EmptyResultSubscriber<BookSTypeResp?>() {
            override fun onSuccess(bookSTypeResp: BookSTypeResp?) {
                super.onSuccess(bookSTypeResp)
                if (bookSTypeResp != null && bookSTypeResp.code == 200) {
                    mVipBookStoreAdapter?.loadTypes(bookSTypeResp.rows)
                }
            }

            override fun onFailure(errorMsg: String?) {
                super.onFailure(errorMsg)
            }
        })
    }

    companion object {
        fun invoke(context: Activity?, type: Int) {
            // A null context starts nothing. The slide-in animation pairs with the slide-out set
            // in finish.
            context?.apply { startActivity(Intent(context, VipBookStoreActivity::class.java).apply { putExtra("type", type) }); overridePendingTransition(R.anim.in_from_right, R.anim.stay_300) }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTypeChange(event: ChangeTypeEvent) {
        // Jumps to the top first, because the page 1 response will replace the whole list with
        // books for the new selection.
        findViewById<RecyclerView>(R.id.rvBook).scrollToPosition(0)
        getBookCateResp()
    }
}
