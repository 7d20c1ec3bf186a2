package com.midero.novel.page.booklistdetail

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.BookListDetailResp
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.TitleView
import kotlinx.android.synthetic.main.activity_book_list_detail.*

class BookListDetailActivity : BaseActivity() {

    var adapter: BookListDetailAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_book_list_detail
    }

    override fun configViews() {
        titleView.setOnClickLeftListener(object: TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })
        // A missing ID extra falls back to 1, so the page then shows list 1 instead of failing;
        // loadBookListDetail reads the extra again with the same default.
        val id = intent.getIntExtra(ID, 1)
        bookListDetailRv.layoutManager = LinearLayoutManager(this)
        // The adapter is created before data arrives and gets its rows later through setData.
        adapter = BookListDetailAdapter(this, id)
        bookListDetailRv.adapter = adapter
    }

    override fun initDatas() {
        loadBookListDetail()
    }

    private fun loadBookListDetail() {
        NovelApi.getInstance().getBookListDetail(intent.getIntExtra(ID, 1))
                .subscribe(object : EmptyResultSubscriber<BookListDetailResp>() {
                    override fun onSuccess(resp: BookListDetailResp?) {
                        // Null resp or null rows are passed through to setData as is; a result
                        // after the adapter is cleared is ignored by the safe call.
                        adapter?.setData(resp?.getRows())
                    }
                })
    }

    override fun getPageName(): String {
        return "书单详情页"
    }

    override fun finish() {
        // The exit animation must be set right after super.finish() so it replaces the default
        // close transition, mirroring the enter pair in invoke.
        super.finish()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    companion object {
        const val ID = "ID"

        /**
         * Lets callers write BookListDetailActivity(activity, id) to open the page with a slide-in
         * from the right.
         */
        operator fun invoke(context: Activity, id: Int) {
            context.startActivity(Intent(context, BookListDetailActivity::class.java).putExtra(ID, id))
            context.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
        }
    }
}
