package com.midero.novel.page.main.shucheng.newimpl

import android.app.Activity
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.gyf.barlibrary.ImmersionBar
import com.midero.novel.R
import com.midero.novel.bean.support.ChangeScPageEvent
import com.midero.novel.cache.AppPrefs
import com.midero.novel.page.main.view.ContentView
import com.midero.novel.page.search.SearchActivity
import com.umeng.analytics.MobclickAgent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 书城 tab: three pages (精选, 女生, 男生) in a ViewPager under a tab bar with the search entry.
 * The bar darkens while the current page's list is scrolled away from its top.
 */
class SCView(context: Context) : ContentView(context) {

    private val pagerAdapter = ScViewPagerAdapter()
    private val scrollHandler = ScScrollHandler()
    private val viewPager: ViewPager
    private val topBar: View
    private val tabs: List<TextView>

    init {
        LayoutInflater.from(context).inflate(R.layout.view_sc, this, true)
        viewPager = findViewById(R.id.mScViewPager)
        topBar = findViewById(R.id.mScTopBar)
        // Tab order is the pager adapter's: 0 精选, 1 女生, 2 男生.
        tabs = listOf(findViewById(R.id.mJingxuanTabTv), findViewById(R.id.mNvshengTabTv), findViewById(R.id.mNanshengTabTv))
        tabs.forEachIndexed { index, tab -> tab.setOnClickListener { viewPager.currentItem = index } }
        findViewById<View>(R.id.mScSearchIv).setOnClickListener {
            MobclickAgent.onEvent(context, "31", "书城")
            // The view must be built with an Activity context, or this cast and the one in
            // initStatusBar fail.
            SearchActivity.start(context as Activity)
        }

        // With three pages, a limit of 2 keeps every page alive, so each pager loads only once, in
        // its init, and keeps its scroll position across tab switches.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = pagerAdapter
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selectTab(position)
            }
        })
        // onScrollToTop: the list is at its top; onLeaveTop: it left the top.
        scrollHandler.onScrollToTop = { topBar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary)) }
        scrollHandler.onLeaveTop = { topBar.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark)) }
        // onPageSelected fires only when the page changes, so the first tab is styled here by
        // hand.
        selectTab(0)
        // This runs after the adapter is set, because ViewPager ignores setCurrentItem without
        // one. Preferences other than 1 and 2 leave 精选 open.
        onChangeScPage(ChangeScPageEvent(AppPrefs.getCateSex()))
        EventBus.getDefault().register(this)
    }

    /**
     * Highlights the tab at position and rebinds the scroll handler to that page's list, so only
     * the visible list drives the bar colour.
     */
    private fun selectTab(position: Int) {
        tabs.forEachIndexed { index, tab ->
            tab.isSelected = index == position
            tab.textSize = if (index == position) 19f else 16f
        }
        // The page views are made by the ViewPager's layout pass, so bind once it has run.
        post { scrollHandler.bindRecyclerView(pagerAdapter.getItemView(position)?.recyclerView) }
    }

    /** The reading preference chosen in UserPrefsActivity: 1 boys, 2 girls. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChangeScPage(event: ChangeScPageEvent) {
        // Any other value leaves the current page open.
        when (event.sex) {
            1 -> viewPager.currentItem = 2
            2 -> viewPager.currentItem = 1
        }
    }

    override fun initStatusBar() {
        ImmersionBar.with(context as Activity)
                .transparentStatusBar()
                .fitsSystemWindows(false)
                .statusBarColor(R.color.colorPrimary)
                .statusBarDarkFont(false)
                .init()
    }

    override fun onCreate() {
        selectTab(viewPager.currentItem)
    }

    /**
     * onDismiss unbinds the list, so coming back binds the current page's list again.
     */
    override fun onShow() {
        selectTab(viewPager.currentItem)
    }

    /**
     * While hidden, no list drives the bar; onShow binds one again.
     */
    override fun onDismiss() {
        scrollHandler.bindRecyclerView(null)
    }

    override fun onDestory() {
        scrollHandler.bindRecyclerView(null)
        // Pairs with the register call at the end of init.
        EventBus.getDefault().unregister(this)
    }

    override fun getPageName(): String {
        return "书城"
    }
}
