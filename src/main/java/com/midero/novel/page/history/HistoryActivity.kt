/*
 * Shows the logged-in user's reading history as a paged list loaded through HistoryRepo, with
 * pull-to-refresh, load-more and a clear-all action on the title bar. Callers open it through the
 * companion invoke, which starts the screen with a slide-in transition, and finish reverses that
 * transition. initDatas checks connectivity first. When offline it shows the shared panel with a
 * retry button; otherwise it starts the spinner and requests page 1. A page-1 reply replaces the
 * adapter's rows, and a later page is appended, with mCurrentPage tracking the last page that came
 * back non-empty.
 */
package com.midero.novel.page.history

import android.app.Activity
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.TextView
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.bean.HistoryResp
import com.midero.novel.cache.HistoryRepo
import com.midero.novel.manager.UserManager
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.RefreshLoadLayout
import com.midero.novel.commonViews.TitleView
import com.midero.novel.page.main.MainActivity
import com.midero.novel.utils.NetworkUtils
import com.midero.novel.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_history.*

class HistoryActivity : BaseActivity() {
    companion object {
        /**
         * A null context does nothing. run makes both calls act on the given Activity, and the
         * transition is set straight after startActivity so that it applies to this launch.
         */
        fun invoke(context: Activity?) {
            context?.run {
                startActivity(Intent(context, HistoryActivity::class.java))
                overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
            }
        }
    }

    // The last page that returned rows. A non-empty first page resets it to 1, and a later page
    // sets it only when that page has rows. For example, at 3 a load-more asks for page 4, and if
    // page 4 comes back empty the value stays 3, so the next load-more asks for page 4 again.
    private var mCurrentPage = 1

    // Created in configViews, so the safe-call uses elsewhere do nothing until then.
    private var mHistoryAdapter: HistoryAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_history
    }

    override fun getPageName(): String {
        return "阅读记录页面"
    }

    override fun configViews() {
        (findViewById<TitleView>(R.id.mTitleView)).setOnClickLeftListener {
            finish()
        }
        (findViewById<TitleView>(R.id.mTitleView)).setRightContent("清空")
        (findViewById<TitleView>(R.id.mTitleView)).setOnClickRightListener {
            // The clear request is sent only from the positive button. The negative button has a
            // null listener, so it just closes the dialog.
            AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("您确定要清空所有阅读记录吗？")
                    .setPositiveButton("确定") { _, _ ->
                        showLoading()
                        // Clearing reuses syncWithServer with a trailing extra argument of 1; the
                        // empty-state panel below is only shown when the reply carries code 200,
                        // otherwise the list is left as it was.
                        HistoryRepo.syncWithServer(null, null, 1, 1)
                                .subscribe(object : EmptyResultSubscriber<HistoryResp>() {
                                    override fun onSuccess(data: HistoryResp?) {
                                        hideLoading()
                                        // On code 200 the shared panel is switched to its
                                        // empty-history look, and the adapter is given whatever
                                        // rows the clear reply carries.
                                        if (data != null && data.code == 200) {
                                            (findViewById<View>(R.id.mNoNetContainer)).visibility = View.VISIBLE
                                            val tips = findViewById<TextView>(R.id.tvTips)
                                            tips.text = "您还没有看过书籍"

                                            val button = findViewById<TextView>(R.id.tvbutton)
                                            button.text = "去看书"
                                            findViewById<TextView>(R.id.tvbg).setBackgroundResource(R.drawable.no_record_bg)
                                            findViewById<TextView>(R.id.tvbutton).setOnClickListener {
                                                MainActivity(this@HistoryActivity, null)
                                            }
                                            mHistoryAdapter?.setData(data.rows)
                                        }
                                    }
                                })
                    }
                    .setNegativeButton("取消", null)
                    .create()
                    .show()
        }
        mHistoryAdapter = HistoryAdapter(this)
        mHistoryRv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mHistoryRv.adapter = mHistoryAdapter
        // Both handlers end the refresh or load indicator on a fixed 600 ms timer. The timer does
        // not wait for the server reply, so slow replies can land after the indicator has stopped.
        mHistroyRl.setRefreshLoadListener(object : RefreshLoadLayout.SimpleRefreshLoadListener() {
            override fun onLoadMore() {
                // Requests the page after the last non-empty one, for example page 2 when only the
                // first page has loaded.
                syncWithServer(mCurrentPage + 1)
                window.decorView.postDelayed({
                    mHistroyRl.finishRefreshLoad()
                }, 600)
            }

            override fun onRefresh() {
                // Uses the default page 1, so the reply replaces the whole list instead of
                // appending to it.
                syncWithServer()
                window.decorView.postDelayed({
                    mHistroyRl.finishRefreshLoad()
                }, 600)
            }
        })
    }

    override fun initDatas() {
        // Offline path. The retry button hides the panel and runs initDatas again, which checks
        // the network again, so a tap while still offline shows the panel once more.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show("网络不给力")
            (findViewById<View>(R.id.mNoNetContainer)).visibility = View.VISIBLE
            val button = findViewById<TextView>(R.id.tvbutton)
            button.setOnClickListener {
                (findViewById<View>(R.id.mNoNetContainer)).visibility = View.GONE
                initDatas()
            }
            return
        }
        // Each branch of syncWithServer ends by calling hideLoading, which closes the spinner
        // opened here.
        showLoading()
        syncWithServer()
    }

    override fun onStop() {
        super.onStop()
    }

    private fun syncWithServer(page: Int = 1) {
        // Nothing is fetched for a user who is not logged in; the spinner started in initDatas is
        // hidden then, as it is when the request fails.
        if (UserManager.isLogin()) {
            HistoryRepo.syncWithServer(null, null, page).
                    subscribe(object : EmptyResultSubscriber<HistoryResp>() {
                        override fun onSuccess(data: HistoryResp?) {
                            // size is 0 when either the reply or its rows list is null.
                            val size = data?.rows?.size ?: 0
                            // On page 1, non-empty rows replace the list. An empty list switches
                            // the shared panel to the empty-history tips and leaves the adapter's
                            // existing rows untouched.
                            if (page == 1) {
                                if (data?.rows != null) {//and not null


                                    if (size > 0) {
                                        mHistoryAdapter?.setData(data.rows)
                                        mCurrentPage = 1
                                    } else {//为空时显示空记录提示
                                        (findViewById<View>(R.id.mNoNetContainer)).visibility = View.VISIBLE
                                        val tips = findViewById<TextView>(R.id.tvTips)
                                        tips.text = "您还没有看过书籍"

                                        val button = findViewById<TextView>(R.id.tvbutton)
                                        button.text = "去看书"
                                        findViewById<TextView>(R.id.tvbg).setBackgroundResource(R.drawable.no_record_bg)
                                        findViewById<TextView>(R.id.tvbutton).setOnClickListener {
                                            MainActivity(this@HistoryActivity, null)
                                        }
                                    }
                                } else {
                                    throw NullPointerException()
                                }
                            } else {
                                // Later pages pass their rows to addData before any checks, even
                                // when they are null or empty. The page counter moves forward only
                                // when rows arrive; otherwise the user gets the end-of-list toast.
                                mHistoryAdapter?.addData(data?.rows)
                                if (data?.rows != null) {
                                    if (size > 0) {
                                        mCurrentPage = page
                                    } else {
                                        ToastUtils.show("已经到底啦!")
                                    }
                                } else {
                                    ToastUtils.show("已经到底啦!")
                                }
                            }
                            hideLoading()
                        }

                        override fun onFailure(err: String?) {
                            hideLoading()
                        }
                    })
        } else {
            hideLoading()
        }
    }

    private fun loadFromLocal() {
        val history = HistoryRepo.getAll()
        mHistoryAdapter?.setData(history)
    }

    // Plays the reverse of the pair used in invoke, so the screen leaves to the right. This also
    // covers the title bar's left button, which calls finish.
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

}
