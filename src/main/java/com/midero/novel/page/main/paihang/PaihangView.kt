/*
 * Shows a screen with a list of ranking categories and a two-page ViewPager of book lists. Both
 * pages share one book adapter. loadData fetches the category list from the local cache and from
 * the server, and each non-null result goes through initBangdan into loadBook. Picking a category,
 * clicking a tab, swiping a page, or pulling to refresh or load more calls loadBook, which uses
 * the selected type, mCurrentGender and a page number. mCurrentGender and mCurrentPage are shared
 * across both pages, and replies for a gender value that is no longer current are dropped.
 */
package com.midero.novel.page.main.paihang

import android.app.Activity
import android.content.Context
import android.support.annotation.NonNull
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.gyf.barlibrary.ImmersionBar
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.BangdanBooks
import com.midero.novel.bean.Bangdans
import com.midero.novel.bean.Books
import com.midero.novel.cache.AppPrefs
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.RefreshLoadLayout
import com.midero.novel.commonViews.TitleView
import com.midero.novel.page.main.view.ContentView
import com.midero.novel.utils.ToastUtils
import com.umeng.analytics.MobclickAgent
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The context is cast to Activity in init and initStatusBar, so this view has to be built with an
 * Activity context or those casts throw.
 */
class PaihangView(@NonNull context: Context) : ContentView(context) {
    private val mViewTitle: TitleView
    private val mNanTv: TextView
    private val mNanLeader: View
    private val mNvTv: TextView
    private val mNvLeader: View
    private val mBangdanRv: RecyclerView

    private val vp_book: ViewPager
    /**
     * The pager adapter owns both pages' list views (pageOneList, pageTwoList) and their refresh
     * layouts (pageOneRefresh, pageTwoRefresh), which this view wires up itself.
     */
    private val mPaihangBookPagerAdapter: RankPagerAdapter

    // Book list of the currently selected pager page
    private var mBookRv: RecyclerView

    private val mBangdanAdapter: BangdanAdapter
    /**
     * One adapter instance is attached to both pages' RecyclerViews, so both pages always hold the
     * same rows, and setData or addData changes what either page shows.
     */
    private val mBangdanBookAdapter: BangdanBookAdapter
    /**
     * This is the last page number that returned rows, and load-more asks for mCurrentPage + 1. If
     * page 3 comes back empty, it stays 2, so the next load-more asks for 3 again.
     */
    private var mCurrentPage = 1

    /**
     * This holds CATE_NAN or CATE_NV, as set by changeCate. It is sent as the gender argument and
     * checked again when a reply arrives.
     */
    private var mCurrentGender = 1

    init {
        LayoutInflater.from(context).inflate(R.layout.view_paihang, this, true)
        mViewTitle = findViewById(R.id.view_title)
        mNanTv = findViewById(R.id.tv_nansheng)
        mNanLeader = findViewById(R.id.view_leader_nan)
        mNvTv = findViewById(R.id.tv_nvsheng)
        mNvLeader = findViewById(R.id.view_leader_nv)
        mBangdanRv = findViewById(R.id.rv_bangdan)

        vp_book = findViewById(R.id.vp_book)

        mPaihangBookPagerAdapter = RankPagerAdapter(context as Activity)
        vp_book.adapter = mPaihangBookPagerAdapter
        vp_book.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Swiping to a page switches the category and reloads page 1 with the loading
            // indicator.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    mBookRv = mPaihangBookPagerAdapter.pageOneList
                    changeCate(CATE_NAN)
                } else {
                    mBookRv = mPaihangBookPagerAdapter.pageTwoList
                    changeCate(CATE_NV)
                }
            }
        })
        mBookRv = mPaihangBookPagerAdapter.pageOneList
        mBangdanAdapter = BangdanAdapter(context)
        mBangdanRv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        mBangdanRv.adapter = mBangdanAdapter
        // Selecting a category reloads page 1 of its books with the loading indicator.
        mBangdanAdapter.setOnSelectListener { loadBook() }

        mBangdanBookAdapter = BangdanBookAdapter(context)
        // At this point mBookRv is still pageOneList, so these two lines set up page one, and the
        // next two give page two the same adapter.
        mBookRv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        mBookRv.adapter = mBangdanBookAdapter

        mPaihangBookPagerAdapter.pageTwoList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        mPaihangBookPagerAdapter.pageTwoList.adapter = mBangdanBookAdapter

        // Passing refresh false skips loading here. Books load later through initBangdan once a
        // category list arrives from loadData.
        if (AppPrefs.getCateSex() <= 1) {
            changeCate(CATE_NAN, false)
        } else {
            changeCate(CATE_NV, false)
        }

        mNanTv.setOnClickListener {
            vp_book.setCurrentItem(0)
            changeCate(CATE_NAN)
        }
        mNvTv.setOnClickListener {
            vp_book.setCurrentItem(1)
            changeCate(CATE_NV)
        }

        // Refresh reloads page 1, and load-more asks for the next page, neither with the loading
        // dialog. The indicator is closed after a fixed 600 ms whether or not the request has
        // finished.
        mPaihangBookPagerAdapter.pageOneRefresh.setRefreshLoadListener(object : RefreshLoadLayout.SimpleRefreshLoadListener() {
            override fun onRefresh() {
                loadBook(1, false)
                mPaihangBookPagerAdapter.pageOneRefresh.postDelayed({ mPaihangBookPagerAdapter.pageOneRefresh.finishRefreshLoad() }, 600)
            }

            override fun onLoadMore() {
                loadBook(mCurrentPage + 1, false)
                mPaihangBookPagerAdapter.pageOneRefresh.postDelayed({ mPaihangBookPagerAdapter.pageOneRefresh.finishRefreshLoad() }, 600)
            }
        })

        // Same wiring for page two. Both pages advance the one shared mCurrentPage.
        mPaihangBookPagerAdapter.pageTwoRefresh.setRefreshLoadListener(object : RefreshLoadLayout.SimpleRefreshLoadListener() {
            override fun onRefresh() {
                loadBook(1, false)
                mPaihangBookPagerAdapter.pageTwoRefresh.postDelayed({ mPaihangBookPagerAdapter.pageTwoRefresh.finishRefreshLoad() }, 600)
            }

            override fun onLoadMore() {
                loadBook(mCurrentPage + 1, false)
                mPaihangBookPagerAdapter.pageTwoRefresh.postDelayed({ mPaihangBookPagerAdapter.pageTwoRefresh.finishRefreshLoad() }, 600)
            }
        })

        // Called last so every field and listener is set before any callback can reach initBangdan
        // or loadBook.
        loadData()
    }

    override fun initStatusBar() {
        if (ImmersionBar.isSupportStatusBarDarkFont()) {
            ImmersionBar.with((context as Activity)).transparentStatusBar().fitsSystemWindows(false).statusBarColor(R.color.colorStatusBar1).statusBarDarkFont(true).init()
        } else {
            // The only difference from the branch above is the extra 0.2f argument to
            // statusBarDarkFont, used when dark status bar font is not supported.
            ImmersionBar.with((context as Activity)).transparentStatusBar().fitsSystemWindows(false).statusBarColor(R.color.colorStatusBar1).statusBarDarkFont(true, 0.2f).init()
        }
    }

    /**
     * Updates the tab selection, the underline colours and mBookRv, then stores cate in
     * mCurrentGender. A value other than the two constants changes no views but is still stored.
     * With refresh true (the default), it reloads page 1.
     */
    fun changeCate(cate: Int, refresh: Boolean = true) {
        if (cate == CATE_NAN) {
            mNanTv.isSelected = true
            mNvTv.isSelected = false
            mNanLeader.setBackgroundResource(R.color.linkBlue)
            mBookRv = mPaihangBookPagerAdapter.pageOneList
            mNvLeader.setBackgroundResource(android.R.color.transparent)
            MobclickAgent.onEvent(context, "2", "男")
        } else if (cate == CATE_NV) {
            mNanTv.isSelected = false
            mNvTv.isSelected = true
            mBookRv = mPaihangBookPagerAdapter.pageTwoList
            mNanLeader.setBackgroundResource(android.R.color.transparent)
            mNvLeader.setBackgroundResource(R.color.linkBlue)
            MobclickAgent.onEvent(context, "2", "女")
        }
        mCurrentGender = cate
        if (refresh) {
            loadBook()
        }
    }

    fun loadData() {
        // Show the cached list first, then refresh it from the server
        Observable
                .just(null)
                .observeOn(Schedulers.io())
                .map {
                    // The result may be null when nothing is cached, and onSuccess skips it in
                    // that case.
                    AppPrefs.getBangDan()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : EmptyResultSubscriber<Bangdans?>() {
                    override fun onSuccess(bangdan: Bangdans?) {
                        if (bangdan != null) {
                            initBangdan(bangdan.rows)
                        }
                    }
                })
        // This request runs independently of the cache read, so initBangdan and loadBook can run
        // once for each source that returns data.
        NovelApi
                .getInstance()
                .bangdans
                .subscribe(object : EmptyResultSubscriber<Bangdans?>() {
                    override fun onSuccess(bangdan: Bangdans?) {
                        if (bangdan != null) {
                            // Saved before display so the next cache read returns this list.
                            AppPrefs.saveBangDan(bangdan)
                            initBangdan(bangdan.rows)
                        }
                    }
                })
    }

    /**
     * Setting the bangdan list decides which type getSelectedType returns, so the books are reloaded
     * right after it.
     */
    fun initBangdan(list: List<Bangdans.Bangdan>?) {
        mBangdanAdapter.setData(list)
        loadBook()
    }

    /**
     * The type comes from whichever category the adapter has selected at call time. The loading
     * dialog appears only when the host is a BaseActivity and showLoading is true.
     */
    fun loadBook(page: Int = 1, showLoading: Boolean = true) {
        if (context is BaseActivity && showLoading) {
            (context as BaseActivity).showLoading()
        }
        // Captured at call time for the stale-reply check. If a request is sent with 1 and the
        // user switches to 2 before it returns, 1 != 2 and the rows are dropped.
        val gender = mCurrentGender
        NovelApi
                .getInstance()
                .getBangdanBooks(mBangdanAdapter.getSelectedType(), gender, page)
                .subscribe(object : EmptyResultSubscriber<BangdanBooks?>() {

                    // An answer for the gender no longer selected is dropped.
                    override fun onSuccess(books: BangdanBooks?) {
                        if (books != null && gender == mCurrentGender) {
                            val list: List<Books.Book>? = books.rows
                            if (list != null) {
                                // Page 1 replaces the rows and resets mCurrentPage, and later
                                // pages are appended. mCurrentPage moves forward only when the
                                // page has rows.
                                if (page == 1) {
                                    mCurrentPage = 1
                                    mBangdanBookAdapter.setData(list)
                                } else {
                                    if (list.size > 0) {
                                        mCurrentPage = page
                                    }
                                    mBangdanBookAdapter.addData(list)
                                }
                                // An empty page after the first means there is nothing more to
                                // load, so the user is told.
                                if (list.isEmpty() && page != 1) {
                                    ToastUtils.show("已经到底啦!")
                                }
                            }
                        }
                    }

                    override fun onFailure(message: String?) {
                        // Null is passed to the adapter only when it holds no rows, so a failed
                        // load-more leaves the rows already shown in place.
                        if (mBangdanBookAdapter.getItemCount() == 0) {
                            mBangdanBookAdapter.setData(null)
                        }
                    }

                    override fun onFinish(success: Boolean, books: BangdanBooks?, e: Throwable?) {
                        // Uses the same condition as the show call, so every dialog this method
                        // opens gets closed, whether the request succeeded or failed.
                        if (context is BaseActivity && showLoading) {
                            (context as BaseActivity).hideLoading()
                        }
                    }
                })
    }

    /**
     * These lifecycle hooks do nothing for this view.
     */
    override fun onCreate() {}
    override fun onShow() {}
    override fun onDismiss() {}
    override fun onDestory() {}

    override fun getPageName(): String {
        return "分类"
    }

    /**
     * These values match what mCurrentGender holds and the getCateSex() <= 1 check in init.
     */
    companion object {
        private val CATE_NAN = 1
        private val CATE_NV = 2
    }
}
