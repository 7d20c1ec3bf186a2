package com.midero.novel.page.readsettings

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.CheckBox
import android.widget.TextView
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.page.fontsettings.FontSettingsActivity
import com.midero.novel.page.readflipmodeselect.FlipModeActivity
import com.midero.novel.cache.AppPrefs
import com.midero.novel.cache.EventPoster
import com.midero.novel.cache.ReadSettings
import com.midero.novel.cache.ThemeUtils
import com.midero.novel.commonViews.TitleView
import com.midero.novel.page.read.ThemeAdapter
import com.midero.novel.utils.ScreenUtils

/**
 * The reader's settings: font size, line spacing, theme, the font and page-turn mode screens, keeping
 * the screen on and the rotation lock. Changes that need new pages make the open reader rebuild when this closes.
 */
class ReadSettingsActivity : BaseActivity() {

    private var fontSizeTv: TextView? = null
    private var lineSpaceTv: TextView? = null
    private var themeAdapter: ThemeAdapter? = null
    private var pagesChanged = false

    override fun getLayoutId(): Int = R.layout.activity_read_settings_e

    override fun getPageName(): String = "阅读设置"

    override fun configViews() {
        val titleView = findViewById<TitleView>(R.id.title_view)
        titleView.setTitle("阅读设置")
        titleView.setLeftSrc(R.drawable.ic_back)
        titleView.setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })

        fontSizeTv = findViewById(R.id.tv_font_size)
        lineSpaceTv = findViewById(R.id.tv_line_space)
        // Font size steps 1 dp between 12 and 26 dp, line spacing 0.1 between 0.5 and 1.3, as in
        // the reader's own panel.
        findViewById<TextView>(R.id.tv_font_minus).setOnClickListener {
            val size = ScreenUtils.pxToDp(ReadSettings.getInstance().fontSize.toFloat())
            if (size > 12) changeFontSize(size - 1)
        }
        findViewById<TextView>(R.id.tv_font_plus).setOnClickListener {
            val size = ScreenUtils.pxToDp(ReadSettings.getInstance().fontSize.toFloat())
            if (size < 26) changeFontSize(size + 1)
        }
        findViewById<TextView>(R.id.tv_line_minus).setOnClickListener {
            val ratio = AppPrefs.getLineSpaceRatio()
            if (ratio > 0.5) changeLineSpace(ratio - 0.1f)
        }
        findViewById<TextView>(R.id.tv_line_plus).setOnClickListener {
            val ratio = AppPrefs.getLineSpaceRatio()
            if (ratio < 1.3) changeLineSpace(ratio + 0.1f)
        }

        val themeRv = findViewById<RecyclerView>(R.id.rv_theme)
        themeRv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        themeAdapter = ThemeAdapter(this).apply {
            setData(ThemeUtils.buildThemeList(ReadSettings.getInstance().themeId))
            setSelectedTheme(ReadSettings.getInstance().themeId)
            onThemeSelected = { theme ->
                ReadSettings.getInstance().themeId = theme
                setSelectedTheme(theme)
                pagesChanged = true
            }
        }
        themeRv.adapter = themeAdapter

        // The fonts and the page-turn modes have their own screens; they tell the reader themselves.
        findViewById<TextView>(R.id.tv_font_settings).setOnClickListener { FontSettingsActivity.invoke(this) }
        findViewById<TextView>(R.id.tv_flip_mode).setOnClickListener { FlipModeActivity.invoke(this) }

        val keepScreenOn = findViewById<CheckBox>(R.id.cb_keep_screen_on)
        keepScreenOn.isChecked = AppPrefs.isKeepScreenOn()
        keepScreenOn.setOnCheckedChangeListener { _, checked -> AppPrefs.setKeepScreenOn(checked) }
        val rotationLock = findViewById<CheckBox>(R.id.cb_rotation_lock)
        rotationLock.isChecked = AppPrefs.isScreenRotationLock()
        rotationLock.setOnCheckedChangeListener { _, checked -> AppPrefs.setScreenRotationLock(checked) }
    }

    override fun initDatas() {
        showFontSize()
        showLineSpace()
    }

    private fun changeFontSize(dp: Int) {
        ReadSettings.getInstance().fontSize = ScreenUtils.dpToPx(dp.toFloat())
        pagesChanged = true
        showFontSize()
    }

    private fun changeLineSpace(ratio: Float) {
        AppPrefs.setLineSpaceRatio(ratio)
        pagesChanged = true
        showLineSpace()
    }

    private fun showFontSize() {
        fontSizeTv?.text = "${ScreenUtils.pxToDp(ReadSettings.getInstance().fontSize.toFloat())}"
    }

    private fun showLineSpace() {
        lineSpaceTv?.text = String.format("%.1f", AppPrefs.getLineSpaceRatio())
    }

    override fun finish() {
        // The reader recreates itself on this event and draws its pages with the new settings.
        if (pagesChanged) {
            EventPoster.postRecreateReadActivity()
        }
        super.finish()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    companion object ActivityLauncher {
        fun start(activity: Activity?) {
            activity?.let {
                it.startActivity(Intent(it, ReadSettingsActivity::class.java))
                it.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
            }
        }
    }
}
