/*
 * Screen listing finished books. configViews builds the adapter, wires the title bar's back button
 * and hooks item clicks to initDatas, so a click reruns the load. initDatas shows a loading
 * indicator, then either requests books from NovelApi or, with no network, sets the adapter's
 * empty state after a 400 ms delay. The adapter field is nullable, so its calls are skipped if it
 * was never created. Entry and exit use paired animations: the page slides in from the right and
 * later slides out to the right.
 */
package com.midero.novel.page.finshbook

import android.app.Activity
import android.content.Intent
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.GetbookFinishedResp
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.TitleView
import com.midero.novel.utils.NetworkUtils
import kotlinx.android.synthetic.main.activity_finsh_book.*

class FinshBookActivity : BaseActivity() {

    companion object {

        /**
         * 跳转
         */
        fun invoke(context: Activity?) {
            // A null activity makes this call do nothing.
            if (context != null) {
                val intent = Intent(context, FinshBookActivity::class.java)
                context.startActivity(intent)
                // The new page slides in from the right while the calling page stays, and finish
                // below reverses this.
                context.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
            }
        }
    }

    private var mFinshBookAdapter: FinshBookAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_finsh_book
    }

    override fun getPageName(): String {
        return "完结"
    }

    override fun configViews() {

        mFinshBookAdapter = FinshBookAdapter(this, mFinshBookRc)
        // Any item click, whatever its position, reloads the list.
        mFinshBookAdapter?.setOnClickItemListner(object : FinshBookAdapter.OnClickItemListner {
            override fun onClickItemListner(position: Int) {
                initDatas()
            }
        })

        mFinshBookRc.adapter = mFinshBookAdapter

        viewTitleTop.setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })
    }

    override fun initDatas() {

        showLoading()

        if (!NetworkUtils.isNetworkAvailable(this)) {
            // Without network no request is made, and the empty state is posted after 400 ms, so
            // the loading indicator stays visible briefly first.
            mFinshBookRc.postDelayed({
                mFinshBookAdapter?.setNoData(1)
                hideLoading()
            }, 400)


        } else {
            loadFinishedBooks()
        }

    }

    private fun loadFinishedBooks() {
        NovelApi.getInstance().getBookFinished()
                .subscribe(object : EmptyResultSubscriber<GetbookFinishedResp>() {
                    override fun onSuccess(result: GetbookFinishedResp?) {
                        super.onSuccess(result)

                        // A reply whose code is not 200 leaves the adapter unchanged and does not
                        // set the empty state.
                        if (result != null && result.code == 200) {
                            mFinshBookAdapter?.setData(result.rows)
                        }
                    }

                    override fun onFailure(msg: String?) {
                        super.onFailure(msg)

                        // A failed request shows the same empty state as the offline path.
                        mFinshBookAdapter?.setNoData(1)
                    }

                    override fun onFinish(isSuccess: Boolean, result: GetbookFinishedResp?, e: Throwable?) {
                        super.onFinish(isSuccess, result, e)

                        // The loading indicator is hidden here, in onFinish, rather than in
                        // onSuccess or onFailure.
                        hideLoading()
                    }
                })
    }

    override fun finish() {
        super.finish()

        // Applied after super.finish, so the closing page slides out to the right while the page
        // beneath stays.
        this.overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }
}
