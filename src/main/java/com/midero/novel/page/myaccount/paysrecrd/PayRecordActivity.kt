/*
 * Shows the user's pay records as a paged vertical list fetched through NovelApi.getTradeRecord2,
 * with pull-to-refresh and load-more. getPayRecord handles every fetch: page 1 replaces the list
 * and resets paging, and later pages append and move currentPage forward only when they return
 * rows. The single overlay mNoNetContainer serves the no-network, failed-request and no-records
 * states, with its button rewired for each.
 */
package com.midero.novel.page.myaccount.paysrecrd

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.PurchaseRecardResp
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.RefreshLoadLayout
import com.midero.novel.commonViews.TitleView
import com.midero.novel.utils.NetworkUtils
import com.midero.novel.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_pay_record.*

class PayRecordActivity : BaseActivity() {

    override fun getPageName(): String {
        return "购买记录页面"
    }

    private var adapter: PayRecordAdapter? = null
    // Last page that returned rows, and load-more asks for the next one. For example, after pages
    // 1 and 2 it is 2, so load-more requests 3; if page 3 comes back empty it stays 2, and the
    // next load-more asks for 3 again.
    private var currentPage = 1

    override fun configViews() {
        mPayRecordRl.setRefreshLoadListener(object : RefreshLoadLayout.SimpleRefreshLoadListener() {

            override fun onRefresh() {
                getPayRecord(1)
                // The refresh indicator closes after a fixed 600 ms rather than when the response
                // arrives, so a slow request can still be running after it stops.
                window.decorView.postDelayed({ mPayRecordRl.finishRefreshLoad() }, 600)
            }

            override fun onLoadMore() {
                getPayRecord(currentPage + 1)
                window.decorView.postDelayed({ mPayRecordRl.finishRefreshLoad() }, 600)
            }
        })
        adapter = PayRecordAdapter(this)
        mPayRecordRv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mPayRecordRv.adapter = adapter
        mTitleView.setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })
    }

    override fun initDatas() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            mNoNetContainer.visibility = View.VISIBLE
            // Retrying goes back through initDatas, so the network check runs again and the
            // overlay reappears if the device is still offline.
            tvbutton.setOnClickListener {
                mNoNetContainer.visibility = View.GONE
                initDatas()
            }
            return
        }
        // The matching hideLoading call is in onFinish, so the indicator clears whatever the
        // outcome.
        showLoading()
        getPayRecord(currentPage)
    }

    private fun getPayRecord(page: Int) {
        NovelApi.getInstance().getTradeRecord2(page).subscribe(object : EmptyResultSubscriber<PurchaseRecardResp>() {
            override fun onSuccess(resp: PurchaseRecardResp?) {
                // A null response or any code other than 200 changes nothing on screen.
                if (resp != null && resp.code == 200) {
                    if (page == 1) {
                        // Page 1 with a null or empty rows list turns the overlay into a "nothing
                        // bought" notice with its button hidden.
                        if (resp.rows?.size ?: 0 > 0) {
                            adapter?.setData(resp.rows)
                            currentPage = 1
                        } else {
                            mNoNetContainer.visibility = View.VISIBLE
                            tvTips.text = "您尚未购买书籍"
                            tvbutton.visibility = View.GONE
                        }
                    } else {
                        // Rows are appended before the empty check, and currentPage moves forward
                        // only when the page had rows.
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
                // Offline failures only show a toast; otherwise the overlay offers a retry through
                // initDatas.
                if (!NetworkUtils.isNetworkAvailable(this@PayRecordActivity)) {
                    ToastUtils.show("网络不给力")
                } else {
                    mNoNetContainer.visibility = View.VISIBLE
                    tvbutton.setOnClickListener {
                        mNoNetContainer.visibility = View.GONE
                        initDatas()

                    }
                }
            }

            override fun onFinish(isSuccess: Boolean, resp: PurchaseRecardResp?, error: Throwable?) {
                hideLoading()
            }

        })
    }

    companion object {
        /**
         * Opens this screen from a caller activity with a slide-in-from-right transition; a null
         * caller does nothing.
         */
        fun invoke(context: Activity?) {
            context?.let {
                val intent = Intent(it, PayRecordActivity::class.java)
                it.startActivity(intent)
                it.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_pay_record
    }
}
