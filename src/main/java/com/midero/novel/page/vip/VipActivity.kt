/*
 * Shows the rows fetched from NovelApi's vip call in a VipAdapter list. configViews creates the
 * adapter, makes item clicks reload the list and makes the title's left button close the screen.
 * initDatas shows the loading view, then either requests the rows or, with no network, marks the
 * adapter empty after 400 ms. A LoginoutEvent received while logged in requests vipSt data and
 * passes its rows to the same adapter.
 */
package com.midero.novel.page.vip

import android.app.Activity
import android.content.Intent
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.GetVipResp
import com.midero.novel.bean.GetVipStResp
import com.midero.novel.bean.support.LoginoutEvent
import com.midero.novel.manager.UserManager
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.TitleView
import com.midero.novel.utils.NetworkUtils
import kotlinx.android.synthetic.main.activity_vip.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VipActivity : BaseActivity() {

    override fun configViews() {
        mVipAdapter = VipAdapter(this, mVipRc)
        mVipRc.adapter = mVipAdapter
        // Any item click reruns initDatas, so a tap shows the loading view and fetches the whole
        // list again.
        mVipAdapter?.setOnClickItemListner(object : VipAdapter.OnClickItemListner {
            override fun onClickItemListner(position: Int) {
                initDatas()
            }
        })
        viewTitleTop.setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })
    }

    override fun initDatas() {
        showLoading()
        if (NetworkUtils.isNetworkAvailable(this)) {
            getJingxuan()
        } else {
            // No network: show the empty state after a short delay
            mVipRc.postDelayed({
                mVipAdapter?.setNoData(1)
                hideLoading()
            }, 400)
        }
    }

    private fun getJingxuan() {
        NovelApi.getInstance().vip.subscribe(object : EmptyResultSubscriber<GetVipResp>() {
            override fun onSuccess(resp: GetVipResp?) {
                super.onSuccess(resp)
                // Only a non-null response with code 200 fills the adapter. Any other code leaves
                // the current contents unchanged.
                if (resp != null && resp.code == 200) {
                    mVipAdapter?.setData(resp.rows)
                }
            }

            override fun onFailure(msg: String?) {
                super.onFailure(msg)
                mVipAdapter?.setNoData(1)
            }

            // onFinish hides the loading view after both success and failure, so the loading view
            // shown in initDatas is dismissed either way.
            override fun onFinish(success: Boolean, resp: GetVipResp?, error: Throwable?) {
                super.onFinish(success, resp, error)
                hideLoading()
            }
        })
    }

    /**
     * The transition is set after super.finish, so the closing screen slides out to the right
     * while the one below stays.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doLoginout(event: LoginoutEvent) {
        if (UserManager.isLogin()) {
            initVipInfo()
        }
    }

    private fun initVipInfo() {
        // Repeats the login check from doLoginout, so a logged-out state sends no request.
        if (!UserManager.isLogin()) {
            return
        }
        NovelApi.getInstance().vipSt.subscribe(object : EmptyResultSubscriber<GetVipStResp>() {
            override fun onSuccess(resp: GetVipStResp?) {
                // A null response or null rows ends the callback without touching the adapter.
                val data = resp?.rows ?: return
                mVipAdapter?.setVipChangeData(data)
            }
        })
    }

    private var mVipAdapter: VipAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_vip
    }

    override fun getPageName(): String {
        return "vip"
    }

    companion object {
        /**
         * A null activity is ignored. Otherwise the screen enters from the right over a stay_300
         * exit, which mirrors the animations in finish.
         */
        fun invoke(context: Activity?) {
            if (context == null) {
                return
            }
            context.startActivity(Intent(context, VipActivity::class.java))
            context.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
        }
    }
}
