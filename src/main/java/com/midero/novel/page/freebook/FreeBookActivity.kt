/*
 * Shows one unpaged list of free books fetched from NovelApi.getBookFree. The adapter is built
 * with the RecyclerView itself, and any item click reruns initDatas, so the loading view, network
 * check and request all repeat. Missing network and failed requests both call setNoData(1), while
 * a success with a code other than 200 leaves the adapter as it was.
 */
package com.midero.novel.page.freebook

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.GetbookFreeResp
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.TitleView
import com.midero.novel.utils.NetworkUtils

class FreeBookActivity : BaseActivity() {

    companion object {
        fun invoke(context: Activity?) {
            if (context != null) {
                context.startActivity(Intent(context, FreeBookActivity::class.java))
                context.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300);
            }
        }
    }

    private var mFreeBookAdapter: FreeBookAdapter? = null

    override fun configViews() {
        mFreeBookAdapter = FreeBookAdapter(this, findViewById(R.id.mFreeBookRc))

        // The clicked position is ignored; every click triggers the same full reload.
        mFreeBookAdapter?.setOnClickItemListner(object : FreeBookAdapter.OnClickItemListner {
            override fun onClickItemListner(position: Int) {
                initDatas()
            }

        })
        findViewById<RecyclerView>(R.id.mFreeBookRc).adapter = mFreeBookAdapter


        findViewById<TitleView>(R.id.viewTitleTop).setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                this@FreeBookActivity.finish()
            }
        })
    }

    override fun initDatas() {
        showLoading()
        if (!NetworkUtils.isNetworkAvailable(this)) {
            // Without a network, no request is made; after a 400 ms delay the no-data state is set
            // and the loading view is hidden.
            findViewById<RecyclerView>(R.id.mFreeBookRc).postDelayed({
                mFreeBookAdapter?.setNoData(1)
                hideLoading()
            }, 400)
            return
        }

        loadFreeBooks()
    }

    /**
     * 加载免费书籍数据
     */
    private fun loadFreeBooks() {
        NovelApi.getInstance().getBookFree().subscribe(object : EmptyResultSubscriber<GetbookFreeResp>() {
            override fun onSuccess(t: GetbookFreeResp?) {
                super.onSuccess(t)

                // A non-200 code is not treated as a failure here, so setNoData is not called and
                // the previous list stays.
                if (t != null && t.code == 200) { // 获取数据成功
                    mFreeBookAdapter?.setData(t.rows)
                }
            }

            override fun onFailure(msg: String?) {
                super.onFailure(msg)

                mFreeBookAdapter?.setNoData(1)
            }

            // Runs after either outcome, so the loading view shown in initDatas is hidden once the
            // request ends.
            override fun onFinish(success: Boolean, t: GetbookFreeResp?, error: Throwable?) {
                super.onFinish(success, t, error)
                hideLoading()
            }

        })
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)

    }

    override fun getLayoutId() = R.layout.activity_free_book

    override fun getPageName() = "免费专区"
}
