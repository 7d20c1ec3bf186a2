/*
 * Supplies three pages to a ViewPager, building each pager view on first request and keeping it in
 * a field so later requests reuse the same instance. destroyItem only detaches the view and clears
 * the image memory cache; the kept instance is added again when the page returns.
 */
package com.midero.novel.page.main.shucheng.newimpl

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import com.midero.novel.page.main.shucheng.newimpl.jingxuan.JingxuanPager
import com.midero.novel.page.main.shucheng.newimpl.nansheng.NanshengPager
import com.midero.novel.page.main.shucheng.newimpl.nvsheng.NvshengPager
import com.midero.novel.utils.ImageLoaderHelper

class ScViewPagerAdapter : PagerAdapter() {

    private var mJingxuanPager: JingxuanPager? = null
    private var mNvshengPager: NvshengPager? = null
    private var mNanshengPager: NanshengPager? = null

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Each page object is the view itself, so an equality check is enough.
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val pager = when (position) {
            0 -> {
                if (mJingxuanPager == null) {
                    mJingxuanPager = JingxuanPager(container.context)
                }
                mJingxuanPager
            }
            1 -> {
                if (mNvshengPager == null) {
                    mNvshengPager = NvshengPager(container.context)
                }
                mNvshengPager
            }
            else -> {
                if (mNanshengPager == null) {
                    mNanshengPager = NanshengPager(container.context)
                }
                mNanshengPager
            }
        }!!

        // A view can have only one parent, so this relies on destroyItem having removed the kept
        // view before it is requested again.
        container.addView(pager)
        return pager
    }

    override fun destroyItem(container: ViewGroup, position: Int, v: Any) {
        if (v is View) {
            container.removeView(v)
            ImageLoaderHelper.clearMemoryCache()
        }
    }

    /**
     * Gives null for pages not yet built or positions outside 0 to 2.
     */
    fun getItemView(position: Int): ScBasePager? {
        return when (position) {
            0 -> mJingxuanPager
            1 -> mNvshengPager
            2 -> mNanshengPager
            else -> null
        }
    }

    override fun getCount(): Int {
        // Must match the three branches in instantiateItem and getItemView.
        return 3
    }
}
