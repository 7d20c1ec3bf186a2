/*
 * Shows the user's favorite book lists and favorite topics in one list, with two tab labels to
 * switch between them. setState highlights the chosen tab and loads its page 1 through
 * loadBookList or loadBookTopic. Pull-to-refresh reloads page 1 of the current tab, and load-more
 * asks for currentPage + 1. Both loaders write into the one MyFavoriteAdapter: page 1 replaces its
 * data, and a later page is appended. onResume reapplies currentState, so coming back to the
 * screen reloads the first page of the tab last shown.
 */
package com.midero.novel.page.myfavorite

import android.app.Activity
import android.content.Intent
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.MyFavoriteBookListResp
import com.midero.novel.bean.MyFavoriteTopicResp
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.RefreshLoadLayout
import com.midero.novel.commonViews.TitleView
import com.midero.novel.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_my_favorite.*

class MyFavoriteActivity : BaseActivity(), View.OnClickListener {
    // The two tab states. currentState always holds one of them, and the click, refresh and loader
    // paths all branch on it.
    private val STATE_BOOK_LIST = 0
    private val STATE_BOOK_TOPIC = 1
    var adapter: MyFavoriteAdapter? = null
    var currentState = STATE_BOOK_LIST
    // Last page loaded for the current tab. Any first-page load resets it to 1, so switching tabs
    // restarts paging. Example: after pages 1 and 2, load-more asks for 3; if page 3 comes back
    // empty, this stays 2 and the next load-more asks for 3 again.
    var currentPage = 1


    override fun getLayoutId(): Int {
        return R.layout.activity_my_favorite
    }

    override fun configViews() {
        findViewById<TitleView>(R.id.titleView).setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })

        findViewById<RecyclerView>(R.id.myFavoriteRv).layoutManager = LinearLayoutManager(this@MyFavoriteActivity)
        // One adapter serves both tabs, so a tab's first-page load replaces whatever the other tab
        // left in it.
        adapter = MyFavoriteAdapter(this@MyFavoriteActivity)
        findViewById<RecyclerView>(R.id.myFavoriteRv).adapter = adapter

        findViewById<TextView>(R.id.bookListTv).setOnClickListener(this)
        findViewById<TextView>(R.id.bookTopicTv).setOnClickListener(this)

        findViewById<RefreshLoadLayout>(R.id.myFavoriteRll).setRefreshLoadListener(object : RefreshLoadLayout.SimpleRefreshLoadListener() {
            override fun onLoadMore() {
                if (currentState == STATE_BOOK_LIST){
                    loadBookList(currentPage + 1)
                }else{
                    loadBookTopic(currentPage + 1)
                }
                // The spinner is closed after a fixed 600 ms delay, whether or not the request has
                // answered by then.
                findViewById<RefreshLoadLayout>(R.id.myFavoriteRll).postDelayed(Runnable {
                    findViewById<RefreshLoadLayout>(R.id.myFavoriteRll).finishRefreshLoad()
                }, 600)
            }

            override fun onRefresh() {
                if (currentState == STATE_BOOK_LIST){
                    loadBookList(1)
                }else{
                    loadBookTopic(1)
                }
                 findViewById<RefreshLoadLayout>(R.id.myFavoriteRll).postDelayed(Runnable {
                     findViewById<RefreshLoadLayout>(R.id.myFavoriteRll).finishRefreshLoad()
                 }, 600)
            }
        })
    }

    override fun initDatas() {

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first, so the initial data load comes from here and
        // any appended pages are replaced by page 1.
        setState(currentState)
    }

    private fun setState(state: Int) {
        var normalColor = ResourcesCompat.getColor(resources, R.color.common_h2, theme)
        val selectedColor = ResourcesCompat.getColor(resources, R.color.colorPrimary, theme)
        // Set before the load starts, so the loader's tab check accepts the new tab's response and
        // drops a late one meant for the old tab.
        currentState = state
        if (currentState == STATE_BOOK_LIST) {
            bookListTv.setTextColor(selectedColor)
            bookListBottomLine.visibility = View.VISIBLE
            bookTopicTv.setTextColor(normalColor)
            bookTopicBottomLine.visibility = View.GONE
            loadBookList(1)
        } else if (currentState == STATE_BOOK_TOPIC) {
            bookListTv.setTextColor(normalColor)
            bookListBottomLine.visibility = View.GONE
            bookTopicTv.setTextColor(selectedColor)
            bookTopicBottomLine.visibility = View.VISIBLE
            loadBookTopic(1)
        }
    }

    private fun loadBookList(page: Int) {
        NovelApi.getInstance().getMyFavoriteBookList(page).subscribe(object : EmptyResultSubscriber<MyFavoriteBookListResp>() {
            override fun onSuccess(resp: MyFavoriteBookListResp?) {
                // A late answer after switching to the topics tab is dropped.
                if (currentState != STATE_BOOK_LIST) return
                // A later page is appended even when it is empty or null. Only the branch below
                // decides whether paging moves forward.
                if (page != 1) {
                    adapter?.addData(resp?.rows)
                    // currentPage advances only for a non-empty page. An empty or missing page
                    // instead shows the end-of-list toast and keeps the old page number.
                    if (resp?.rows != null && !resp.rows!!.isEmpty()) {
                        currentPage = page
                    } else {
                        ToastUtils.show("已经到达底部")
                    }
                } else {
                    // Page 1 always replaces the adapter's data and resets paging, whether it came
                    // from a tab switch, a resume or a pull-to-refresh.
                    adapter?.setData(resp?.rows)
                    currentPage = 1
                }
            }
        })
    }

    // Follows the same paging rules as loadBookList, but for favorite topics. Both share
    // currentPage and the single adapter; each drops an answer that arrives for the tab not shown.
    private fun loadBookTopic(page: Int) {
        NovelApi.getInstance().getMyFavoriteTopics(page).subscribe(object : EmptyResultSubscriber<MyFavoriteTopicResp>() {
            override fun onSuccess(resp: MyFavoriteTopicResp?) {
                if (currentState != STATE_BOOK_TOPIC) return
                if (page != 1) {
                    adapter?.addData(resp?.rows)
                    if (resp?.rows != null && !resp.rows!!.isEmpty()) {
                        currentPage = page
                    } else {
                        ToastUtils.show("已经到达底部")
                    }
                } else {
                    adapter?.setData(resp?.rows)
                    currentPage = 1
                }
            }
        })
    }

    override fun onClick(v: View?) {
        // The clicked view is matched against the two tab labels. Any other view does nothing.
        when (v) {
            bookListTv -> {
                setState(STATE_BOOK_LIST)
            }
            bookTopicTv -> {
                setState(STATE_BOOK_TOPIC)
            }
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    companion object {
        /**
         * Lets callers write MyFavoriteActivity(activity) to open the screen. Its slide-in
         * animation is paired with the slide-out that finish applies.
         */
        operator fun invoke(context: Activity){
            val intent = Intent(context, MyFavoriteActivity::class.java)
            context.startActivity(intent)
            context.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
        }
    }

    override fun getPageName(): String {
        return "我的收藏"
    }
}
