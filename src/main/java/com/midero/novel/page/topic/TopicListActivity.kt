/*
 * Screen that lists hot topics page by page from NovelApi. Pull-to-refresh reloads page 1, and
 * load-more requests the page after the last one that returned rows. Callers open it through the
 * companion invoke, which plays a slide-in animation that finish reverses. getHotTopicResp
 * replaces the list for page 1 and appends for later pages, moving mCurrentPage forward only when
 * a page has rows. The adapter field is nullable, so data calls made before configViews creates it
 * do nothing.
 */
package com.midero.novel.page.topic

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.HotTopicListResp
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.RefreshLoadLayout
import com.midero.novel.commonViews.TitleView
import com.midero.novel.utils.NetworkUtils
import com.midero.novel.utils.ToastUtils

class TopicListActivity : BaseActivity() {
    companion object {
        /**
         * Lets callers write TopicListActivity(activity); a null activity opens nothing.
         */
        operator fun invoke(context: Activity?) {
            if (context == null) return
            val intent = Intent(context, TopicListActivity::class.java)
            context.startActivity(intent)
            context.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
        }
    }

    /**
     * Plays the slide-out animation on every finish, including the one from the title's back
     * button.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    /**
     * Last page that returned rows, which load-more adds one to. Example: at 3, load-more requests
     * 4; a page 4 with rows sets this to 4, while an empty page 4 keeps it at 3, so the next
     * load-more asks for 4 again.
     */
    private var mCurrentPage = 1
    var mHotTopicAdapter: HotTopicAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_topic_list;
    }

    override fun getPageName(): String {
        return "热门专题"
    }

    override fun configViews() {
        findViewById<TitleView>(R.id.viewTitleTop).setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }

        })
        mHotTopicAdapter = HotTopicAdapter(this)
        val recycleView = findViewById<RecyclerView>(R.id.rvTopic)
        recycleView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycleView.adapter = mHotTopicAdapter
        findViewById<RefreshLoadLayout>(R.id.rll_book).setRefreshLoadListener(object : RefreshLoadLayout.SimpleRefreshLoadListener() {
            override fun onRefresh() {
                getHotTopicResp()

                // The refresh indicator stops after a fixed 600 ms, whether or not the request has
                // finished.
                window.decorView.postDelayed({
                    findViewById<RefreshLoadLayout>(R.id.rll_book).finishRefreshLoad()
                }, 600)

            }

            override fun onLoadMore() {
                getHotTopicResp(mCurrentPage + 1)
                window.decorView.postDelayed({
                    findViewById<RefreshLoadLayout>(R.id.rll_book).finishRefreshLoad()
                }, 600)
            }
        })
    }

    override fun initDatas() {
        showLoading()
        // Offline, no request is made that could reach onFinish, so the loading view is hidden
        // here after 400 ms instead.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            mHotTopicAdapter?.setData(null)
            findViewById<RecyclerView>(R.id.rvTopic).postDelayed({

                hideLoading()
            }, 400)

        } else {
            getHotTopicResp()
        }
    }

    /**
     * Defaults to page 1, which refresh and initDatas use.
     */
    fun getHotTopicResp(page: Int = 1) {
        NovelApi.getInstance().getHotTopicList(page).subscribe(object : EmptyResultSubscriber<HotTopicListResp>() {
            override fun onSuccess(resp: HotTopicListResp?) {
                super.onSuccess(resp)
                // A null or non-200 response leaves the list and the page counter unchanged.
                if (resp == null || resp.code != 200) {
                    return
                }
                // An empty first page keeps the list already shown instead of clearing it.
                if (page == 1) {
                    if (resp.rows!!.size > 0) {
                        mHotTopicAdapter?.setData(resp.rows)
                        mCurrentPage = 1
                    }

                } else {

                    // Rows are appended before the emptiness check, so the adapter also receives
                    // null or empty lists here.
                    mHotTopicAdapter?.addData(resp.rows)
                    if (resp.rows != null && (resp.rows?.size ?: 0) > 0) {
                        mCurrentPage = page
                    } else {
                        ToastUtils.show("已经到底啦!")
                    }
                }
            }

            override fun onFailure(message: String?) {
                super.onFailure(message)
            }

            // Hides the loading view that initDatas showed.
            override fun onFinish(success: Boolean, resp: HotTopicListResp?, error: Throwable?) {
                hideLoading()
            }
        })
    }

}
