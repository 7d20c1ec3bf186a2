/*
 * Shows the user's consumption records as a paged vertical list fetched through
 * NovelApi.getTradeRecord, with pull-to-refresh and load-more. initDatas checks the network first
 * and either shows the overlay with a retry button or starts loading currentPage.
 * getPurchaseRecord handles every fetch: page 1 replaces the list and resets paging, and later
 * pages append and move currentPage only when rows come back. The overlay mNoNetContainer serves
 * the no-network, failure and empty states. In the empty state its button leads to the main screen
 * instead of retrying, and finish adds a slide-out transition.
 */
package com.midero.novel.page.myaccount.purchaserecord

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.PurchaseBookRecardResp
import com.midero.novel.bean.support.ChangeTabEvent
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.RefreshLoadLayout
import com.midero.novel.commonViews.TitleView
import com.midero.novel.page.main.MainActivity
import com.midero.novel.utils.NetworkUtils
import com.midero.novel.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_purchase_histroy.*
import org.greenrobot.eventbus.EventBus

class PurchaseHistroyActivity : BaseActivity() {

    override fun getPageName(): String {
        return "消费记录页面"
    }

    private var adapter: PurchaseHistoryAdapter? = null
    /**
     * Last page that returned rows, and load-more asks for currentPage + 1. For example, it is 3
     * after pages 1 and 2 have loaded, and an empty page 3 leaves it at 2.
     */
    private var currentPage = 1

    override fun configViews() {
        mHistoryRl.setRefreshLoadListener(object : RefreshLoadLayout.SimpleRefreshLoadListener() {

            override fun onRefresh() {
                getPurchaseRecord(1)
                // The indicator is closed by a fixed 600 ms delay, independent of when the request
                // finishes.
                window.decorView.postDelayed({ mHistoryRl.finishRefreshLoad() }, 600)
            }

            override fun onLoadMore() {
                getPurchaseRecord(currentPage + 1)
                window.decorView.postDelayed({ mHistoryRl.finishRefreshLoad() }, 600)
            }
        })
        adapter = PurchaseHistoryAdapter(this)
        mHistoryRv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mHistoryRv.adapter = adapter
        mTitleView.setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })
    }

    override fun initDatas() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            mNoNetContainer.visibility = View.VISIBLE
            // The retry re-enters initDatas, which repeats the network check before any request is
            // made.
            tvbutton.setOnClickListener {
                mNoNetContainer.visibility = View.GONE
                initDatas()
            }
            return
        }
        // This is matched by hideLoading in onFinish, which ignores whether the request succeeded.
        showLoading()
        getPurchaseRecord(currentPage)
    }

    private fun getPurchaseRecord(page: Int) {
        NovelApi.getInstance().getTradeRecord(page).subscribe(object : EmptyResultSubscriber<PurchaseBookRecardResp>() {
            override fun onSuccess(resp: PurchaseBookRecardResp?) {
                // Responses that are null or carry a code other than 200 leave the list and
                // overlay untouched.
                if (resp != null && resp.code == 200) {
                    if (page == 1) {
                        // A non-empty first page replaces the list and restarts paging at 1.
                        // Otherwise the overlay becomes an empty-state prompt whose relabelled
                        // button leaves this screen rather than reloading.
                        if (resp.rows?.size!! > 0) {
                            adapter?.setData(resp.rows)
                            currentPage = 1
                        } else {
                            mNoNetContainer.visibility = View.VISIBLE
                            tvTips.text = "您尚未购买书籍"
                            tvbutton.text = "去看书"
                            tvbutton.setOnClickListener {
                                // ask the main screen to switch tabs, then go back to it
                                EventBus.getDefault().post(ChangeTabEvent(2))
                                MainActivity(this@PurchaseHistroyActivity, null)
                            }
                        }
                    } else {
                        // The page is appended first, and currentPage advances only if it held
                        // rows, so an empty page is requested again on the next load-more.
                        adapter?.addData(resp.rows)
                        if (resp.rows == null || resp.rows?.size ?: 0 <= 0) {
                            ToastUtils.show("已经到底啦!")
                        } else {
                            currentPage = page
                        }
                    }
                }
            }

            override fun onFailure(message: String?) {
                // Without a network the failure only shows a toast; with one, the overlay is shown
                // with its button wired back to initDatas.
                if (!NetworkUtils.isNetworkAvailable(this@PurchaseHistroyActivity)) {
                    ToastUtils.show("网络不给力")
                } else {
                    mNoNetContainer.visibility = View.VISIBLE
                    tvbutton.setOnClickListener {
                        mNoNetContainer.visibility = View.GONE
                        initDatas()
                    }
                }
            }

            override fun onFinish(isSuccess: Boolean, resp: PurchaseBookRecardResp?, error: Throwable?) {
                hideLoading()
            }

        })
    }

    companion object {
        fun invoke(context: Activity?) {
            // Starts this screen from the given activity with a slide-in-from-right transition;
            // nothing happens for a null activity.
            context?.let {
                val intent = Intent(it, PurchaseHistroyActivity::class.java)
                it.startActivity(intent)
                it.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_purchase_histroy
    }

    /**
     * Every finish, including the title bar's back arrow, plays a slide-out-to-right exit that
     * pairs with the entry animation in invoke.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }
}
