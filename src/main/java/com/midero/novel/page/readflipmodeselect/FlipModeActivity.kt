/*
 * Shows a screen listing five page-turn modes from a fixed list. It opens with a slide-in from the
 * right and closes with a matching slide-out. configViews creates the RecyclerView adapter, and
 * initDatas fills it only after that adapter exists.
 */
package com.midero.novel.page.readflipmodeselect

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.bean.FIlpModeBean
import com.midero.novel.commonViews.TitleView
import com.midero.novel.page.fontsettings.FilpModeAdapter

class FlipModeActivity : BaseActivity() {

    private var mTitleView: TitleView? = null
    private var mFlipRv: RecyclerView? = null
    private var mFlipModeAdapter: FilpModeAdapter? = null

    companion object {
        /**
         * A null activity makes both calls no-ops.
         */
        fun invoke(context: Activity?) {
            context?.startActivity(Intent(context, FlipModeActivity::class.java))
            context?.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
        }
    }

    override fun configViews() {
        mTitleView = findViewById(R.id.view_title)
        mFlipRv = findViewById(R.id.rv_flip)
        mFlipModeAdapter = FilpModeAdapter(this)

        mFlipRv?.let {
            it.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            it.adapter = mFlipModeAdapter
        }

        mTitleView?.setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_flip_settings
    }

    override fun getPageName(): String {
        return "翻页方式页面"
    }

    override fun initDatas() {
        // Because of the safe call, nothing is shown if configViews has not run first. Ids run
        // from 1 to 5 in display order.
        mFlipModeAdapter?.setData(
            listOf(
                FIlpModeBean("报纸翻页", 1),
                FIlpModeBean("仿真翻页", 2),
                FIlpModeBean("上下滚动", 3),
                FIlpModeBean("上下翻页", 4),
                FIlpModeBean("无动画", 5)
            )
        )
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish so the exit slides out to the right, mirroring the entry
        // animation set in invoke.
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }
}
