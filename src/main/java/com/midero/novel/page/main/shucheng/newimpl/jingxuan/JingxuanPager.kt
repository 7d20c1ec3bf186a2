/*
 * Fills the featured page from the copy saved in AppPrefs first, so the list has content before
 * any network reply, then asks the server on creation and on every pull-to-refresh, and on a good
 * reply shows the new rows and saves them for the next start.
 */
package com.midero.novel.page.main.shucheng.newimpl.jingxuan

import android.content.Context
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.GetJingxuanResp
import com.midero.novel.cache.AppPrefs
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.page.main.shucheng.newimpl.ScBasePager
import com.midero.novel.utils.NetworkUtils
import com.midero.novel.utils.ToastUtils

/**
 * 书城 精选: shows the saved page at once, then the server's.
 */
class JingxuanPager(context: Context) : ScBasePager(context) {

    private val adapter = JingxuanAdapter(context, recyclerView)

    init {
        recyclerView.adapter = adapter
        // A null saved copy leaves the list empty until the server answers.
        AppPrefs.getJingxuan()?.let { adapter.setData(it) }
        loadData()
    }

    override fun loadData() {
        // Without network the refresh state is still ended here, so the spinner does not stay on.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.show("网络不给力")
            refreshLayout.finishRefreshLoad()
            return
        }
        NovelApi.getInstance().jingxuan.subscribe(object : EmptyResultSubscriber<GetJingxuanResp>() {
            override fun onSuccess(resp: GetJingxuanResp?) {
                // Only code 200 with rows replaces both the list and the saved copy; any other
                // reply keeps what is shown.
                if (resp?.code == 200 && resp.rows != null) {
                    adapter.setData(resp.rows)
                    AppPrefs.saveJingxuan(resp.rows)
                }
            }

            // Runs after success and failure alike, so every request ends the refresh or load
            // state.
            override fun onFinish(result: Boolean, resp: GetJingxuanResp?, throwable: Throwable?) {
                refreshLayout.finishRefreshLoad()
            }
        })
    }
}
