/*
 * Shows the circle page: inflates its layout and attaches a QuanziAdapter to the list. On onCreate
 * it first reads a cached GetCircleResp from AppPrefs on the IO thread and shows it on the main
 * thread. Then, when the network is available, it requests fresh data from NovelApi. On code 200
 * it replaces the adapter data, hides the loading view and stores the response as the next cache.
 * The two loads run independently, so whichever callback runs last decides what the list shows.
 */
package com.midero.novel.page.main.quanzi

import android.app.Activity
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import com.gyf.barlibrary.ImmersionBar
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.GetCircleResp
import com.midero.novel.cache.AppPrefs
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.page.main.view.ContentView
import com.midero.novel.utils.NetworkUtils
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class QuanziView(context: Context) : ContentView(context) {

    private var adapter: QuanziAdapter? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_qz, this, true)

        adapter = QuanziAdapter(context, findViewById(R.id.rv_quanzi))
        findViewById<RecyclerView>(R.id.rv_quanzi).adapter = adapter
    }

    /**
     * The Activity cast throws if this view was built with a non-Activity context; the else branch
     * differs only by the extra 0.2f argument to statusBarDarkFont.
     */
    override fun initStatusBar() {
        if (ImmersionBar.isSupportStatusBarDarkFont()) {
            ImmersionBar.with(context as Activity)
                    .transparentStatusBar()
                    .fitsSystemWindows(false)
                    .statusBarColor(R.color.colorStatusBar1)
                    .statusBarDarkFont(true)
                    .init()
        } else {
            ImmersionBar.with(context as Activity)
                    .transparentStatusBar()
                    .fitsSystemWindows(false)
                    .statusBarColor(R.color.colorStatusBar1)
                    .statusBarDarkFont(true, 0.2f)
                    .init()
        }
    }

    override fun onCreate() {
        // 先加载缓存
        loadLocalData()
        // 再看看网络
        if (NetworkUtils.isNetworkAvailable(context)) {
            // If the request fails, any cached rows stay on screen; with no cache, the loading
            // view stays visible.
            fetchCircleResp()
        }
    }

    private fun fetchCircleResp() {
        NovelApi.getInstance().circle
                .subscribe(object : EmptyResultSubscriber<GetCircleResp>() {
                    override fun onSuccess(resp: GetCircleResp?) {
                        super.onSuccess(resp)

                        // A null resp fails this check, so the resp!! below runs only on a
                        // non-null response.
                        if (resp?.code == 200) {
                            adapter?.setData(resp!!.rows)
                            findViewById<ConstraintLayout>(R.id.tvLoading)!!.visibility = View.GONE
                            // 保存到本地
                            AppPrefs.saveQuanzi(resp)
                        }
                    }

                    override fun onFailure(s: String?) {
                        super.onFailure(s)
                    }
                })
    }

    private fun loadLocalData() {
        // just(null) only starts the chain: map reads the prefs on the IO thread, and the result
        // is delivered on the main thread, where the views are touched.
        Observable.just(null as Void?)
                .observeOn(Schedulers.io())
                .map { AppPrefs.getQuanzi() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : EmptyResultSubscriber<GetCircleResp>() {
                    override fun onSuccess(resp: GetCircleResp?) {
                        // With no cached response, the list and the loading view are left as they
                        // are.
                        if (resp != null) {
                            adapter?.setData(resp.rows)

                            findViewById<ConstraintLayout>(R.id.tvLoading)!!.visibility = View.GONE
                        }

                    }
                })
    }

    override fun onShow() {}

    override fun onDismiss() {}

    override fun onDestory() {}

    /**
     * Returns this page's fixed display name.
     */
    override fun getPageName(): String {
        return "圈子"
    }
}
