/*
 * Shows one weekly recommendation, chosen by the "sid" extra that launch puts into the intent. It
 * fetches the list, keeps the first book as mBook and lets the user read that book or toggle it in
 * BookDownloadStore. The shelf button label comes from updateCollectView, which runs after each
 * successful load and on every RefreshCollectionListEvent. Both buttons do nothing until a load
 * has set mBook.
 */
package com.midero.novel.page.weeklydetail

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.cache.BookDownloadStore
import com.midero.novel.bean.Books
import com.midero.novel.bean.WeeklyRecommendResp
import com.midero.novel.bean.support.RefreshCollectionListEvent
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.TitleView
import com.midero.novel.page.read.ReadActivity
import com.midero.novel.utils.NetworkUtils
import kotlinx.android.synthetic.main.activity_weekly_detail.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WeeklyDetailActivity : BaseActivity() {

    var adapter: WeeklyRecomendAdapter? = null
    /**
     * Read from the intent in initDatas and sent as the request parameter.
     */
    var sid = 0

    override fun configViews() {
        viewTitleTop.setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })
        adapter = WeeklyRecomendAdapter(this)
        rc_author_book.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rc_author_book.adapter = adapter
        tv_collect.setOnClickListener {
            // Toggles shelf membership by book_id, adding the book if it is absent and removing it
            // otherwise.
            mBook?.apply {
                if (BookDownloadStore.contains(book_id)) {
                    BookDownloadStore.remove(book_id)
                } else {
                    BookDownloadStore.add(this)
                }
            }
        }
        tv_read.setOnClickListener {
            mBook?.apply {
                ReadActivity.start(this@WeeklyDetailActivity, this)
            }
        }
    }

    override fun initDatas() {
        // Falls back to 0 when the activity was started without a "sid" extra.
        sid = intent.getIntExtra("sid", 0)
        showLoading()
        // Offline: the adapter gets null and no request is made.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            adapter?.setData(null)
            return
        }
        loadWeeklyRecommend()
    }

    fun loadWeeklyRecommend() {
        NovelApi.getInstance().getWeeklyRecommend(sid).subscribe(object : EmptyResultSubscriber<WeeklyRecommendResp>() {
            override fun onFinish(success: Boolean, weeklyRecommendResp: WeeklyRecommendResp?, throwable: Throwable?) {
                hideLoading()
            }

            override fun onFailure(msg: String?) {
                super.onFailure(msg)
            }

            override fun onSuccess(resp: WeeklyRecommendResp?) {
                super.onSuccess(resp)
                // Only a response with code 200 updates the list, the book and the label.
                if (resp != null && resp.code == 200) {
                    adapter?.setData(resp.rows)
                    if (resp.rows?.book?.size!! > 0) {
                        // The first book drives both buttons, so the collect and read actions
                        // always act on element 0.
                        mBook = resp.rows?.book?.get(0)
                    }
                    // Called directly with a null event so the label matches the store as soon as
                    // mBook is set.
                    updateCollectView(null)
                }
            }

        })
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_weekly_detail
    }

    override fun getPageName(): String {
        return "每周推荐"
    }

    /**
     * Stays null until a successful load returns at least one book.
     */
    var mBook: Books.Book? = null

    companion object WeeklyDetailLauncher {
        fun launch(activity: Activity?, sid: Int) {
            // A null activity is ignored; the sid travels as the "sid" extra read back in
            // initDatas.
            activity?.apply {
                val intent = Intent(this, WeeklyDetailActivity::class.java)
                intent.putExtra("sid", sid)
                this.startActivity(intent)
                overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
            }
        }
    }

    /**
     * EventBus calls this on the main thread whenever the collection changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateCollectView(event: RefreshCollectionListEvent?) {
        // With no book loaded, the label keeps its layout text.
        mBook?.apply {
            if (BookDownloadStore.contains(book_id)) {
                tv_collect.text = "移出书架"
            } else {
                tv_collect.text = "加入书架"
            }
        }
    }

}
