package com.midero.novel.page.main.view

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.midero.novel.utils.ImageLoaderHelper
import com.umeng.analytics.MobclickAgent

/**
 * 内容页面view封装
 *
 * A page of the main screen, shown in its content container by the bottom tabs. Its lifecycle:
 * onCreate once, before it is first shown; onShow each time it is attached; onDismiss each time
 * it is detached; onDestory when the main screen goes away.
 */
abstract class ContentView(context: Context) : FrameLayout(context, null, 0) {

    private var created = false

    /**
     * Runs onCreate unless it already ran; show calls it before the first showing.
     */
    fun create() {
        if (created) return
        created = true
        onCreate()
    }

    protected abstract fun onCreate()
    protected abstract fun onShow()
    protected abstract fun onDismiss()
    protected abstract fun onDestory()

    /**
     * 页面名称，用于友盟统计
     */
    abstract fun getPageName(): String

    abstract fun initStatusBar()

    fun show(vParent: ViewGroup?) {
        if (vParent == null) return
        // Already attached means already shown; this keeps page statistics and onShow from running
        // twice.
        if (this.parent != null) return
        vParent.addView(this)
        create()
        initStatusBar()
        MobclickAgent.onPageStart(getPageName())

        onShow()

        ImageLoaderHelper.onPageShow()
    }

    fun dismiss() {
        // Ends the statistics page opened in show before the page is detached.
        MobclickAgent.onPageEnd(getPageName())

        onDismiss()

        (parent as? ViewGroup)?.removeView(this)
    }

    fun destroy() {
        onDestory()
    }
}
