/*
 * Shows the signed-in user's feedback history as a paged list with pull-to-refresh and load-more,
 * and opens a customer-service dialog for new feedback. configViews wires the views and the
 * adapter, then initDatas checks the network and starts the first request. Every request goes
 * through requestFeedBacks: page 1 replaces the list and page n appends to it. currentPage records
 * the last page that returned rows, so load-more always asks for the page after it. One container
 * doubles as the offline screen and the empty-list screen, and a FeedbackEvent reloads everything
 * from page 1.
 */
package com.midero.novel.page.feedback

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.FeedBackListResp
import com.midero.novel.bean.support.FeedbackEvent
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.RefreshLoadLayout
import com.midero.novel.commonViews.TitleView
import com.midero.novel.page.dialog.CustomerServiceDialog
import com.midero.novel.utils.NetworkUtils
import com.midero.novel.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_feed_back_list.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FeedBackListActivity : BaseActivity() {

    /**
     * Created in configViews, so it is null only before that runs; the safe calls skip updates
     * until then.
     */
    private var feedBackListAdapter: FeedBackListAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_feed_back_list
    }

    override fun getPageName(): String {
        return "反馈列表页面"
    }

    override fun configViews() {
        mTitleView.setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })
        mToFeedBack.setOnClickListener {
            CustomerServiceDialog(this, 0, 0).show()
        }
        feedBackListAdapter = FeedBackListAdapter(this)
        mFeedlistRv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mFeedlistRv.adapter = feedBackListAdapter
        // The indicator is closed by a fixed 600 ms timer rather than by the response, so it can
        // close before or after the data arrives.
        mFeedlistRl.setRefreshLoadListener(object : RefreshLoadLayout.SimpleRefreshLoadListener() {
            override fun onLoadMore() {
                // For example, if currentPage is 2, this asks for page 3, and currentPage becomes
                // 3 only if that page returns rows.
                requestFeedBacks(currentPage + 1)
                // Stop the loading indicator after a short delay
                window.decorView.postDelayed(object : Runnable {
                    override fun run() {
                        mFeedlistRl.finishRefreshLoad()
                    }
                }, 600L)
            }

            override fun onRefresh() {
                requestFeedBacks(1)
                window.decorView.postDelayed(object : Runnable {
                    override fun run() {
                        mFeedlistRl.finishRefreshLoad()
                    }
                }, 600L)
            }
        })
    }

    /**
     * Set back to 1 on each non-empty first page, and raised only by a non-empty later page.
     */
    private var currentPage = 1

    override fun initDatas() {
        // Offline: the container shows a retry button that hides itself and runs this check again,
        // so nothing is requested until the network is back.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show("网络不给力")
            mNoNetContainer.visibility = View.VISIBLE
            tvbutton.setOnClickListener {
                mNoNetContainer.visibility = View.GONE
                initDatas()
            }
            return
        }
        showLoading()
        requestFeedBacks()
    }

    /**
     * Page 1 is the default for the initial load and for pull-to-refresh.
     */
    private fun requestFeedBacks(page: Int = 1) {
        NovelApi.getInstance().getFeedBackList(page).subscribe(object : EmptyResultSubscriber<FeedBackListResp>() {
            override fun onFinish(isSuccess: Boolean, t: FeedBackListResp?, e: Throwable?) {
                // Hides loading for both success and failure.
                hideLoading()
            }


            override fun onFailure(s: String?) {
                super.onFailure(s)
            }

            override fun onSuccess(t: FeedBackListResp?) {
                super.onSuccess(t)
                // The first page replaces the list, while any other page is appended to it.
                if (page == 1) {
                    // A null response or null rows counts as an empty list.
                    if ((t?.rows?.size ?: 0) > 0) {
                        mNoNetContainer.visibility = View.GONE
                        feedBackListAdapter?.setData(t?.rows)
                        currentPage = 1
                    } else {
                        // Empty list: show the "no feedback yet" state
                        mNoNetContainer.visibility = View.VISIBLE
                        tvTips.text = "您还没有给我们意见哦"
                        tvTips.setTextColor(Color.parseColor("#807f80"))
                        tvbutton.text = "点击提交反馈"
                        tvbg.setBackgroundResource(R.drawable.pic_nofeedbacklist)
                        // This replaces the retry listener set in initDatas, so the same button
                        // now opens the feedback dialog.
                        tvbutton.setOnClickListener {
                            CustomerServiceDialog(this@FeedBackListActivity, 0, 0).show()
                        }
                    }
                } else {
                    // Rows are handed to the adapter before the empty check.
                    feedBackListAdapter?.addData(t?.rows)
                    if (t?.rows != null) {
                        // An empty or missing page leaves currentPage unchanged and shows the
                        // end-of-list toast, so the next load-more asks for the same page again.
                        if ((t?.rows?.size ?: 0) > 0) currentPage = page else ToastUtils.show("已经到底啦!")
                    } else {
                        ToastUtils.show("已经到底啦!")
                    }
                }
                hideLoading()
            }
        })
    }

    companion object FeedBackListLauncher {
        /**
         * A null activity starts nothing; otherwise the page slides in from the right.
         */
        fun launch(activity: Activity?) {
            if (activity != null) {
                val intent = Intent(activity, FeedBackListActivity::class.java)
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
            }
        }
    }

    /**
     * EventBus delivers this on the main thread, and it reloads from page 1, including the network
     * check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFeedbackEvent(event: FeedbackEvent) {
        initDatas()
    }

    override fun finish() {
        super.finish()
        // Pairs with the enter animation in launch so the page slides out to the right.
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

}
