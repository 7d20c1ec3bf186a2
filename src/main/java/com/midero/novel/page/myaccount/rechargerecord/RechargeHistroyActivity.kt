/*
 * Shows the user's recharge records as a paged list, with pull-to-refresh and load-more.
 * configViews creates the adapter and the refresh listener, and initDatas then checks the network
 * and loads mCurrentPage. getRechargeRecord fetches one page through NovelApi. Page 1 replaces the
 * list, later pages are appended, and the shared mNoNetContainer is reused as both the empty view
 * and the error view. configViews must run before any load, because data that arrives while the
 * adapter is still null is dropped silently by the safe calls.
 */
package com.midero.novel.page.myaccount.rechargerecord

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.PayRecardResp
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.RefreshLoadLayout
import com.midero.novel.commonViews.TitleView
import com.midero.novel.page.myaccount.recharge.RechargeActivity
import com.midero.novel.utils.NetworkUtils
import com.midero.novel.utils.ToastUtils
import com.umeng.analytics.MobclickAgent

class RechargeHistroyActivity : BaseActivity() {

    private var mRechargeHistoryAdapter: RechargeHistoryAdapter? = null
    /**
     * The last page that returned rows. A refresh with rows resets it to 1, and a later page moves
     * it forward only if that page has rows. For example, at 3 a load-more asks for 4, and if 4
     * comes back empty the value stays 3, so the next load-more asks for 4 again.
     */
    private var mCurrentPage = 1

    companion object {
        /**
         * A null context does nothing. Otherwise the page opens with a slide-in from the right,
         * which finish reverses.
         */
        fun invoke(context: Activity?) {
            if (context != null) {
                context.startActivity(Intent(context, RechargeHistroyActivity::class.java))
                context.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
            }
        }
    }

    override fun finish() {
        // The exit animation is set after super.finish so the page slides out to the right.
        super.finish()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    override fun getLayoutId(): Int = R.layout.activity_recharge_histroy

    override fun configViews() {
        findViewById<TitleView>(R.id.mTitleView).setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }

        })
        mRechargeHistoryAdapter = RechargeHistoryAdapter(this)
        val rv = findViewById<RecyclerView>(R.id.mRechargeHistoryRv)
        rv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rv.adapter = mRechargeHistoryAdapter
        // Both callbacks close the indicator after a fixed 600 ms delay, whether or not the
        // request has finished.
        findViewById<RefreshLoadLayout>(R.id.mRechargeRecordRl).setRefreshLoadListener(object : RefreshLoadLayout.SimpleRefreshLoadListener() {
            override fun onRefresh() {
                getRechargeRecord(1)
                window.decorView.postDelayed(Runnable {
                    findViewById<RefreshLoadLayout>(R.id.mRechargeRecordRl).finishRefreshLoad()
                }, 600)
            }

            override fun onLoadMore() {
                getRechargeRecord(mCurrentPage + 1)
                window.decorView.postDelayed(Runnable {
                    findViewById<RefreshLoadLayout>(R.id.mRechargeRecordRl).finishRefreshLoad()
                }, 600)
            }
        })
    }

    override fun initDatas() {
        // When offline, the retry button hides the container and calls initDatas again, so each
        // retry checks the network once more.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show("网络不给力")
            findViewById<View>(R.id.mNoNetContainer).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvbutton).setOnClickListener {
                findViewById<View>(R.id.mNoNetContainer).visibility = View.GONE
                initDatas()
            }
            return
        }
        // The loading view shown here is hidden in onFinish.
        showLoading()
        getRechargeRecord(mCurrentPage)
    }

    private fun getRechargeRecord(page: Int) {
        NovelApi.getInstance().getPayRecord(page).subscribe(object : EmptyResultSubscriber<PayRecardResp>() {
            override fun onSuccess(resp: PayRecardResp?) {
                // A null response or a code other than 200 leaves the list unchanged.
                if (resp != null && resp.code == 200) {
                    if (page == 1) {
                        // The empty case turns the container into a no-records view whose button
                        // opens the recharge page and finishes this page 300 ms later.
                        if (resp.rows!!.size > 0) {
                            mRechargeHistoryAdapter?.setData(resp.rows)
                            mCurrentPage = 1
                        } else {
                            findViewById<View>(R.id.mNoNetContainer).visibility = View.VISIBLE
                            val tvTips: TextView = findViewById(R.id.tvTips)
                            tvTips.text = "您还没有充值过书币"
                            val mBtnRechargeImmediately: TextView = findViewById(R.id.tvbutton)
                            mBtnRechargeImmediately.text = "去充值"
                            findViewById<TextView>(R.id.tvbg).setBackgroundResource(R.drawable.no_record_bg)
                            findViewById<TextView>(R.id.tvbutton).setOnClickListener {
                                MobclickAgent.onEvent(this@RechargeHistroyActivity, "6", "充值记录")
                                RechargeActivity.ActivityLauncher.start(this@RechargeHistroyActivity)
                                findViewById<TextView>(R.id.tvbutton).postDelayed({
                                    finish()
                                }, 300)
                            }
                        }

                    } else {
                        // Rows are appended before the count is checked. Null rows count as 0,
                        // which triggers the end-of-list toast.
                        mRechargeHistoryAdapter?.addData(resp.rows)
                        if (resp.rows?.size ?: 0 > 0) {
                            mCurrentPage = page
                        } else {
                            ToastUtils.show("已经到底啦!")
                        }
                    }
                }
            }

            override fun onFailure(msg: String?) {
                if (!NetworkUtils.isNetworkAvailable(this@RechargeHistroyActivity)) {
                    ToastUtils.show("网络不给力")
                } else {
                    // The retry here calls initDatas, which requests mCurrentPage rather than page
                    // 1.
                    findViewById<View>(R.id.mNoNetContainer).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvbutton).setOnClickListener {
                        findViewById<View>(R.id.mNoNetContainer).visibility = View.GONE
                        initDatas()
                    }
                }
            }

            override fun onFinish(success: Boolean, resp: PayRecardResp?, throwable: Throwable?) {
                // The success flag and the response are not used; this only removes the loading
                // view.
                hideLoading()
            }
        })
    }

    override fun getPageName(): String = "充值记录页面"
}
