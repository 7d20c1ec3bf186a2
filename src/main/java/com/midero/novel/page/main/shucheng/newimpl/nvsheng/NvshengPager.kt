/*
 * Loads the girls' store page on creation and on pull-to-refresh, and at the end of the list
 * appends further pages of "大家都在看". A fresh store page resets lookPage to 1, and each non-empty
 * extra page raises it by one. Every load-more request therefore asks for the page after the last
 * one shown.
 */
package com.midero.novel.page.main.shucheng.newimpl.nvsheng

import android.content.Context
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.BookListResp
import com.midero.novel.bean.GetNvshengResp
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.page.main.shucheng.newimpl.ScBasePager
import com.midero.novel.utils.NetworkUtils
import com.midero.novel.utils.ToastUtils

/**
 * 书城 女生: the girls' page; at the end of the list "大家都在看" loads page after page.
 */
class NvshengPager(context: Context) : ScBasePager(context) {

    private val adapter = NvshengAdapter(context, recyclerView)

    /** The last page of "大家都在看" loaded; the store page itself holds the first. */
    private var lookPage = 1

    init {
        recyclerView.adapter = adapter
        loadData()
    }

    override fun loadData() {
        // Without network the refresh state still ends here, so the spinner does not stay on.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.show("网络不给力")
            refreshLayout.finishRefreshLoad()
            return
        }
        NovelApi.getInstance().nvsheng.subscribe(object : EmptyResultSubscriber<GetNvshengResp>() {
            override fun onSuccess(resp: GetNvshengResp?) {
                if (resp?.code == 200 && resp.rows != null) {
                    // The store reply replaces the list, so look-list paging starts over from page
                    // 1.
                    lookPage = 1
                    adapter.setData(resp.rows)
                }
            }

            override fun onFinish(result: Boolean, resp: GetNvshengResp?, throwable: Throwable?) {
                refreshLayout.finishRefreshLoad()
            }
        })
    }

    override fun loadMore() {
        // Example: lookPage 1 right after a refresh, so the first load-more asks for page 2.
        NovelApi.getInstance().getNvshengBooks(lookPage + 1).subscribe(object : EmptyResultSubscriber<BookListResp>() {
            override fun onSuccess(resp: BookListResp?) {
                // Only a non-empty page counts; an error or empty page keeps lookPage, so the same
                // page is retried next time.
                if (resp?.code == 200 && resp.rows?.isNotEmpty() == true) {
                    lookPage++
                    adapter.addMoreLookData(resp.rows)
                }
            }

            // Ends the load-more state after success or failure.
            override fun onFinish(result: Boolean, resp: BookListResp?, throwable: Throwable?) {
                refreshLayout.finishRefreshLoad()
            }
        })
    }
}
