/*
 * Shows a book's detail screen: it reads a book id from the launching intent, requests the book's
 * details and then its catalog, and fills a header view and a chapter list held by DetailAdapter.
 * mBook and mCatalogs are set only inside those network callbacks, so button taps before loading
 * ends see null values. The collect button adds the loaded book to BookDownloadStore, and
 * updateShelfLabels relabels both buttons from the store on setup and on every resume. Scrolling
 * the list switches the title bar between transparent at the top and white elsewhere. The
 * companion invoke puts the id into the intent and starts the screen.
 */
package com.midero.novel.page.detailsweb

import android.app.Activity
import android.content.Intent
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import com.gyf.barlibrary.ImmersionBar
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.BookCatalogs
import com.midero.novel.bean.BookDetailWrapper
import com.midero.novel.bean.Books
import com.midero.novel.commonViews.TitleView
import com.midero.novel.cache.BookDownloadStore
import com.midero.novel.page.readx.ReadXActivity
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.utils.CountdownUtil
import com.midero.novel.utils.ImageLoaderHelper
import com.midero.novel.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_bookdetail.*
import kotlinx.android.synthetic.main.header_detail2.*

//书籍详情页面
class BookDetailActivity2 : BaseActivity() {

    // Read from the BOOK_ID extra in configViews, defaulting to 0 when the extra is absent; used
    // for both requests and the shelf label check.
    private var mBookId = 0

    private var mBook: Books.Book? = null
    private var mCatalogs: List<BookCatalogs.BookCatalog>? = null
    private var mBookSource : String ?= ""

    protected var isIntroSpread: Boolean = false//是否是展开简介
    protected var isReversed = false//是否是反序

    protected var mDetailAdapter: DetailAdapter? = null
    override fun getPageName(): String {
        return "阅读页面2"
    }

    override fun configViews() {
        mBookId = intent.getIntExtra(BOOK_ID, 0)

        //沉浸式状态栏
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .fitsSystemWindows(true)
            .statusBarView(R.id.top_view)
            .init()
        mViewTitleweb.setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })

        updateShelfLabels()
        mTvCollect.setTextColor(
            ResourcesCompat.getColor(
                resources,
                R.color.colorPrimary,
                theme
            )
        )
        mTvCollect.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A book is added only once it has loaded and its own book_id is not already in
                // the store.
                if (mBook != null && mBook?.book_id != null && !BookDownloadStore.contains(mBook?.book_id!!)) {
                    BookDownloadStore.add(mBook)
                    updateShelfLabels()
                }
            }
        })
        mTvRead.setBackgroundColor(
            ResourcesCompat.getColor(
                resources,
                R.color.colorPrimary,
                theme
            )
        )

        mTvRead.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ReadXActivity.start(this@BookDetailActivity2, mBook)
            }
        })


        mDetailAdapter = DetailAdapter(this, mRvDetail, mBookId)
        mRvDetail.setAdapter(mDetailAdapter)

        // attachToRoot is false, so the view gets the list's layout params but is placed by
        // addHeaderView rather than by the inflater.
        val headView = LayoutInflater.from(this).inflate(R.layout.header_detail2, mRvDetail, false)

        mDetailAdapter?.addHeaderView(headView)


        mRvDetail.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Remembers the last state, so the bar is made opaque once on leaving the top instead
            // of on every scroll event.
            private var isAtTop = true

            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                // canScrollVertically(-1) is false only when the list is at its very top; while
                // there, each scroll event sets alpha 0 again.
                val canScrollUp = recyclerView!!.canScrollVertically(-1)
                if (!canScrollUp) {
                    setBarAlpha(0f)
                    isAtTop = true
                } else if (isAtTop) {
                    setBarAlpha(1f)
                    isAtTop = false
                }
            }
        })

        loadBookDetail()
    }

    override fun onResume() {
        super.onResume()
        // Relabels after returning to this screen, so the labels follow any change made to
        // BookDownloadStore meanwhile.
        updateShelfLabels()
    }

    // Labels change only when the id is stored; otherwise the layout's own texts stay in place.
    private fun updateShelfLabels() {
        if (BookDownloadStore.contains(mBookId)) {
            mTvCollect.setText("已加入")
            mTvRead.setText("继续阅读")
        }
    }

    // Alpha 0 gives a transparent bar with no title; any other value gives a white bar titled with
    // the book name, or empty while mBook is null.
    private fun setBarAlpha(alpha: Float) {
        ImmersionBar.with(this).statusBarDarkFont(false)
            .addViewSupportTransformColor(mViewTitleweb, R.color.white)
            .statusBarColor(R.color.white)
            .statusBarAlpha(alpha)
            .init()
        if (alpha == 0f) {
            mViewTitleweb.setBackgroundResource(android.R.color.transparent)
            mViewTitleweb.setLeftSrc(R.drawable.ic_back_black)
            mViewTitleweb.setTitle("")
        } else {
            mViewTitleweb.setBackgroundResource(R.color.white)
            mViewTitleweb.setLeftSrc(R.drawable.ic_back_black)
            mViewTitleweb.setTitle(mBook?.book_name ?: "")
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_bookdetail
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the exit animation pairs with the in_from_right entry set
        // in invoke.
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }


    override fun initDatas() {

    }


    // Only the success callback fills in data; a failed detail request leaves mBook null and the
    // header empty.
    private fun loadBookDetail() {
        showLoading()
        val bookInfoObservable = NovelApi.getInstance().getNovelDetail(mBookId)
        bookInfoObservable.subscribe(object : EmptyResultSubscriber<BookDetailWrapper>() {
            override fun onSuccess(resp: BookDetailWrapper?) {
                // Catalogs are fetched only after details succeed, and both results are stored
                // together; if the catalog fails, the book is shown without its chapter list.
                NovelApi.getInstance().getCatalog(mBookId)
                    .subscribe(object : EmptyResultSubscriber<BookCatalogs>() {
                        override fun onSuccess(bookCatalogs: BookCatalogs) {
                            // Assigned here rather than in the outer callback, so the read button
                            // passes null until the catalog request ends.
                            mBook = resp?.rows?.bookInfo
                            mCatalogs = bookCatalogs?.rows

                            // Passed in forward order; the order toggle is only wired by
                            // initBookData just below, so isReversed is still false here.
                            mDetailAdapter?.updateData(mCatalogs, mBook)
                            initBookData(resp?.rows?.bookInfo)

                        }

                        override fun onFailure(err: String?) {
                            ToastUtils.show("网络不给力")
                            // The catalog stays null here, so the order toggle hands null to the
                            // adapter and the last-chapter row does nothing.
                            mBook = resp?.rows?.bookInfo
                            initBookData(mBook)
                        }
                    })


            }

            // The detail request hides the loading view when it ends, either way; a catalog failure is
            // handled above.
            override fun onFinish(success: Boolean, resp: BookDetailWrapper?, e: Throwable?) {
                hideLoading()
            }
        })
    }

    private fun initBookData(book: Books.Book?) {
        // A null book leaves the header untouched.
        if (book == null) return
        mViewTitleweb.setTitle(book.book_name ?: "")
        ImageLoaderHelper.loadBlurImage(mTopIv3, book.cover)
        ImageLoaderHelper.load(mBookCoverIv2, book.cover)
        mBookNameTv?.text = book.book_name
        mBookAuthorTv?.text = book.author
        // Status 0 with cate_name "X" gives "连载 | X"; any other status gives "完结 | X".
        mBookDescTv?.text =
            String.format("%s | %s", if (book.status == 0) "连载" else "完结", book.cate_name)
        mBookIntroTv?.text = book.intro
        mBookIntroTv?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                isIntroSpread = !isIntroSpread
                if (isIntroSpread) {
                    mSpreadIv?.setImageResource(R.drawable.top_arrow)
                    // 1000 lines acts as no practical limit, showing the whole intro; collapsing
                    // returns to 3 lines.
                    mBookIntroTv?.maxLines = 1000
                } else {
                    mSpreadIv?.setImageResource(R.drawable.bottom_arrow)
                    mBookIntroTv?.maxLines = 3
                }

            }
        })
        mTvFromSite?.text = "来源：${book.domain}"
        mStatusTv?.text = if (book.status == 0) "连载" else "完结"
        // Joins the formatted last update time and the last chapter name, as in "<time>
        // 更至<chapter>".
        mUpdateTv?.text = String.format(
            "%s 更至%s",
            CountdownUtil.formatTime(book.last_uptime),
            book.last_name
        )

        mLlBookcataDown?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // reversed() returns a new list, so mCatalogs itself stays in forward order and
                // toggling back passes it unchanged.
                isReversed = !isReversed
                if (isReversed) {
                    mIvCataUp.setImageResource(R.drawable.catalog_up)
                    mTvBookCataLog.setText("倒序")
                    mDetailAdapter?.updateData(mCatalogs?.reversed(), mBook)
                } else {
                    mIvCataUp.setImageResource(R.drawable.catalog_down)
                    mTvBookCataLog.setText("正序")
                    mDetailAdapter?.updateData(mCatalogs, mBook)
                }

            }
        })
        mLlLastChpter?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mCatalogs != null) {
                    // Passes the catalog size along with the book; until the catalog has loaded,
                    // tapping does nothing.
                    ReadXActivity.start(this@BookDetailActivity2, mBook, mCatalogs!!.size)
                }
            }
        })
    }

    companion object {
        /**
         * Intent extra key written by invoke and read in configViews.
         */
        val BOOK_ID = "BOOK_ID"

        /**
         * Lets callers write BookDetailActivity2(activity, id); a null id starts nothing.
         */
        operator fun invoke(context: Activity, bookId: Int?) {
            if (bookId != null) {
                val intent = Intent(context, BookDetailActivity2::class.java)
                intent.putExtra(BOOK_ID, bookId)
                context.startActivity(intent)
                context.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
            }
        }
    }
}
