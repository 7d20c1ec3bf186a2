/*
 * Shows a vertical list of font entries taken from FontManager, on a screen that slides in from
 * the right and slides back out to the right. configViews creates the adapter and wires the
 * title's back action. initDatas then passes FontManager's data to that adapter; if the adapter
 * does not exist yet, the safe call skips it.
 */
package com.midero.novel.page.fontsettings

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.cache.FontManager
import com.midero.novel.commonViews.TitleView

class FontSettingsActivity : BaseActivity() {

    companion object {
        /**
         * A null activity starts nothing. Otherwise the enter animation is applied right after
         * startActivity, which is where Android requires it for it to take effect.
         */
        fun invoke(context: Activity?) {
            if (context != null) {
                context.startActivity(Intent(context, FontSettingsActivity::class.java))
                context.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300);
            }
        }
    }

    private var mTitleView: TitleView? = null
    private var mFontRv: RecyclerView? = null
    private var mFontAdapter: FontAdapter? = null

    override fun configViews() {
        mTitleView = findViewById(R.id.view_title)
        mFontRv = findViewById(R.id.rv_font)

        mFontAdapter = FontAdapter(this@FontSettingsActivity)

        mFontRv?.run {
            layoutManager = LinearLayoutManager(this@FontSettingsActivity, LinearLayoutManager.VERTICAL, false)
            adapter = mFontAdapter
        }

        mTitleView?.run {
            setOnClickLeftListener(object : TitleView.OnClickLeftListener {
                override fun onClickLeft() {
                    this@FontSettingsActivity.finish()
                }
            })
        }

    }

    override fun initDatas() {
        // 设置数据给适配器
        mFontAdapter?.setData(FontManager.getFontData())
    }

    /**
     * Every close, including the title's back action, goes through here, so the exit animation
     * pairs with the entry animation used in invoke.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_font_settings
    }

    override fun getPageName(): String {
        return "字体设置页面"
    }
}
