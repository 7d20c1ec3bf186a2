/*
 * Shows a boy or girl zone screen in a refreshable, pageable list. The zone type is read from the
 * intent extra in getLayoutId, so getPageName, configViews and both loaders only see the right
 * type after that call; until then it is 0 (GIRL_ZONE). initDatas checks the network and then
 * calls loadData, which fills the adapter and, on the first load only, the banner. Pull-to-refresh
 * reloads the zone, and load-more fetches the next page and appends it. A scroll listener shows
 * the back-to-top button only while the list is scrolled away from the top.
 */
package com.midero.novel.page.zone

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View

import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.BookListResp
import com.midero.novel.bean.ZoneResp
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.RefreshLoadLayout
import com.midero.novel.commonViews.TitleView
import com.midero.novel.utils.CommonUtils
import com.midero.novel.utils.NetworkUtils
import com.midero.novel.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_zone.*

class ZoneActivity : BaseActivity() {
    private var type: Int = 0
    private var mZoneAdapter: ZoneAdapter? = null
    // Tracks whether the list was last seen at the top, so the button is shown once on leaving the
    // top rather than on every scroll event.
    private var isScrollToTop = true
    // Last page that returned rows; refresh resets it to 1, and load-more only advances it when
    // the requested page is non-empty, so an empty page is retried next time.
    private var currentPage = 1
    override fun getPageName(): String {
        return if (type == BOY_ZONE) {
            "男生专区"
        } else {
            "女生专区"
        }
    }

    override fun getLayoutId(): Int {
        type = intent.getIntExtra(ZONE_TYPE, 0)
        return R.layout.activity_zone
    }

    override fun configViews() {
        mTitleView.setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })
        mTitleView.setTitle(if (type == BOY_ZONE) "男生专区" else "女生专区")
        mZoneAdapter = ZoneAdapter(this, mZoneRv, type == BOY_ZONE)
        mZoneRv.adapter = mZoneAdapter
        // Hide the back-to-top button at the top of the list, show it once scrolled away
        mZoneRv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                // canScrollVertically(-1) is false only when nothing is above, meaning the list is
                // at its top.
                if (!recyclerView!!.canScrollVertically(-1)) {
                    isScrollToTop = true
                    hideUpToTopFab()
                } else if (isScrollToTop) {
                    isScrollToTop = false
                    showUpToTopFab()
                }
            }
        })
        // The flag starts true, so the button starts hidden.
        if (isScrollToTop) {
            hideUpToTopFab()
        } else {
            showUpToTopFab()
        }
        mZoneRll.setRefreshLoadListener(object : RefreshLoadLayout.SimpleRefreshLoadListener() {
            override fun onRefresh() {
                loadData(type)
                // The refresh indicator closes after a fixed 600 ms, whether or not the request
                // has finished.
                mZoneRll.postDelayed({
                    mZoneRll.finishRefreshLoad()
                }, 600)
            }

            override fun onLoadMore() {
                loadMore(currentPage + 1)
                mZoneRll.postDelayed({
                    mZoneRll.finishRefreshLoad()
                }, 600)
            }
        })
        mUpToTopView.setOnClickListener {
            CommonUtils.smoothScrollToPositionWithOffset(mZoneRv, 0, 0)
        }
    }

    override fun initDatas() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            mNoNetContainer.visibility = View.VISIBLE
            // Retrying hides the placeholder and re-runs the network check, so the placeholder
            // reappears if the network is still down.
            tvbutton.setOnClickListener {
                mNoNetContainer.visibility = View.GONE
                initDatas()
            }
            return
        }
        // The list stays hidden behind the loading view until the first response arrives, and only
        // this first load also sets the banner.
        mZoneRll.visibility = View.GONE
        showLoading()
        loadData(type, true)
    }

    fun loadData(type: Int, loadSlide: Boolean = false) {
        NovelApi.getInstance().getZone(type).subscribe(object : EmptyResultSubscriber<ZoneResp>() {
            override fun onSuccess(resp: ZoneResp?) {
                super.onSuccess(resp)
                if (loadSlide) {
                    mZoneAdapter?.getBannerView()?.setData(resp?.rows?.d1)
                }
                // A refresh starts paging again, so the next load-more asks for page 2.
                currentPage = 1
                mZoneAdapter?.setData(resp?.rows)
                mZoneRll.visibility = View.VISIBLE
                hideLoading()
            }
        })
    }

    fun loadMore(page: Int) {
        // The id sent to getZoneMore depends only on the type; the page number comes from the
        // caller.
        NovelApi.getInstance().getZoneMore(if (type == BOY_ZONE) 117 else 120, page).subscribe(object : EmptyResultSubscriber<BookListResp>() {
            override fun onSuccess(resp: BookListResp?) {
                // A null response or null rows counts as 0, so it shows the end-of-list toast.
                val size: Int = resp?.rows?.size ?: 0
                if (size > 0) {
                    currentPage = page
                    mZoneAdapter?.addNew(resp?.rows)
                } else {
                    ToastUtils.show("已经到底啦!")
                }
            }
        })
    }

    private fun showUpToTopFab() {
        mUpToTopView.visibility = View.VISIBLE
    }

    private fun hideUpToTopFab() {
        mUpToTopView.visibility = View.GONE
    }

    override fun finish() {
        super.finish()
        // Plays the exit animation that pairs with the entry animation started in invoke.
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    companion object {
        const val GIRL_ZONE = 0

        const val BOY_ZONE = 1

        val ZONE_TYPE: String = "ZONE_TYPE"

        /**
         * Does nothing when context is null; otherwise it passes the type as the ZONE_TYPE extra.
         */
        fun invoke(context: Activity?, type: Int) {
            if (context != null) {
                context.startActivity(Intent(context, ZoneActivity::class.java).putExtra(ZONE_TYPE, type))
                context.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
            }
        }
    }
}
