/*
 * Shows the page reached when reading ends. It is opened through the companion's invoke, which
 * passes the book as a serializable extra. configViews reads the book back and wires the title bar
 * and the list adapter. initDatas then fetches the book's detail and fills the adapter. Both
 * methods share mbook and mReadMoreActivityAdapter, so initDatas depends on configViews having set
 * them first.
 */
package com.midero.novel.page.read.readmore

import android.app.Activity
import android.content.Intent
import com.midero.novel.Constant
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.BookDetailWrapper
import com.midero.novel.bean.Books
import com.midero.novel.bean.support.ChangeTabEvent
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.TitleView
import com.midero.novel.page.detail.BookDetailActivity
import com.midero.novel.page.main.MainActivity
import com.midero.novel.page.share.UmShareDialog
import kotlinx.android.synthetic.main.activity_read_more2.*
import org.greenrobot.eventbus.EventBus

class ReadMoreActivity : BaseActivity() {
    protected var mReadMoreActivityAdapter: ReadMoreActivityAdapter? = null

    var mbook: Books.Book? = null

    override fun getLayoutId(): Int = R.layout.activity_read_more2

    override fun getPageName(): String = "阅读结束页"

    override fun configViews() {
        // The extra must be present and must be a Books.Book, because the unchecked cast throws
        // for a missing or different value.
        this.mbook = this.intent.getSerializableExtra("bookid") as Books.Book
        mTitleView.setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }

        })
        mReadMoreActivityAdapter = ReadMoreActivityAdapter(this, rvReadMore, mbook)
        rvReadMore.adapter = mReadMoreActivityAdapter
        mReadMoreActivityAdapter?.setEventListener(object : ReadMoreActivityAdapter.EventListener {
            override fun onClickTop(type: Int) {
                // Type 1 and type 2 are matched exactly, and every other value falls into the else
                // branch.
                when (type) {
                    // open the book's detail page
                    1 -> {
                        mbook?.book_id?.let { BookDetailActivity.start(this@ReadMoreActivity, it, true) }
                    }
                    // share the book
                    2 -> {
                        val title=mbook?.book_name
                        val content=mbook?.intro
                        // The share dialog opens only when both name and intro are non-null, and
                        // its link is SHAREBOOKURL with the book id appended.
                        if(title!=null&&content!=null)UmShareDialog(this@ReadMoreActivity, Constant.SHAREBOOKURL + mbook?.book_id,title,content).show()
                    }
                    // back to the main page, switched to tab 1
                    else -> {
                        MainActivity(this@ReadMoreActivity, null)
                        // The event goes to the default bus, so any registered subscriber receives
                        // tab index 1 before this page closes.
                        EventBus.getDefault().post(ChangeTabEvent(1))
                        finish()
                    }
                }
            }

        })
    }

    override fun initDatas() {
        NovelApi.getInstance().getNovelDetail(mbook?.book_id)
                .subscribe(object : EmptyResultSubscriber<BookDetailWrapper>() {
                    override fun onSuccess(t: BookDetailWrapper?) {
                        // The safe-call chain passes null to the adapter when the wrapper or its
                        // rows are null.
                        mReadMoreActivityAdapter?.setAllRead(t?.rows?.allLike)
                        mReadMoreActivityAdapter?.setSimilarBook(t?.rows?.similar)
                    }

                    override fun onFinish(isOk: Boolean, t: BookDetailWrapper?, e: Throwable?) {
                        super.onFinish(isOk, t, e)
                    }

                })
    }

    /**
     * Every close path runs through here, so the exit animation mirrors the entry animation set in
     * invoke.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    companion object {
        fun invoke(context: Activity?,mBook: Books.Book){
            // If context is null, nothing is started.
            context?.let {
                val intent = Intent(it, ReadMoreActivity::class.java)
                intent.putExtra("bookid", mBook)
                it.startActivity(intent)
                it.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
            }
        }
    }
}
