package com.midero.novel.page.fenlei

import android.app.Activity
import android.content.Intent
import android.widget.FrameLayout
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.commonViews.TitleView
import com.midero.novel.page.main.fenlei.FenleiView

/**
 * 分类 as a screen of its own (the store's "分类" entry): it shows FenleiView, whose title gets a
 * back button here.
 */
class FenleiActivity : BaseActivity() {

    private var fenleiView: FenleiView? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_fenlei
    }

    override fun configViews() {
        val view = FenleiView(this)
        fenleiView = view
        // The title lives inside FenleiView's layout, so it is looked up on the view after the
        // view has been shown.
        view.show(findViewById<FrameLayout>(R.id.mFenleiContainer))
        val titleView = view.findViewById<TitleView>(R.id.view_title)
        titleView.setOnClickLeftListener { finish() }
        // FenleiView opens the search from its title's right icon.
        titleView.setRightSrc(R.drawable.ic_search_dark_c)
    }

    override fun initDatas() {
        // Runs after configViews has built the view. If it was never built, nothing happens.
        fenleiView?.create()
    }

    override fun getPageName(): String {
        return "分类页"
    }

    override fun onDestroy() {
        // dismiss comes before destroy, and both come before super.onDestroy.
        fenleiView?.dismiss()
        fenleiView?.destroy()
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        // The exit animation must be set right after finish, or the default one plays.
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, FenleiActivity::class.java))
            // Must follow startActivity directly to replace the default enter animation.
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
        }
    }
}
