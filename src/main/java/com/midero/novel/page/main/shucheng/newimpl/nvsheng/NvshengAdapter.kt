/*
 * Builds a book-store list from one GetNvshengResp.Nvsheng response by filling the base adapter's
 * mData with a slide header and six titled sections. setData clears mData and calls the section
 * builders in a fixed sequence, all reading the shared mOrigin field. The refresh-title holder
 * reorders a section's source list through loopList and calls the same builder again, so the
 * builders must keep working on repeated calls. The four holder subclasses add a red leader color
 * to the base title views, and the read-more title opens the zone screen.
 */
package com.midero.novel.page.main.shucheng.newimpl.nvsheng

import android.app.Activity
import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.midero.novel.R
import com.midero.novel.bean.Books
import com.midero.novel.bean.GetNvshengResp
import com.midero.novel.page.main.shucheng.newimpl.ScBaseRvAdapter
import com.midero.novel.page.zone.ZoneActivity
import kotlinx.android.synthetic.main.item_sc_title_free_limit.*
import kotlinx.android.synthetic.main.item_sc_title_new.*
import java.util.Collections

class NvshengAdapter(context: Context, rv: RecyclerView) : ScBaseRvAdapter(context, rv) {
    /**
     * Response kept after setData; the builders and the refresh clicks read it, so a null here
     * makes every builder do nothing.
     */
    private var mOrigin: GetNvshengResp.Nvsheng? = null

    // Each view type is the group number plus the base adapter's item type.
    private val GROUP_RECOMMEND = 1
    private val TITLE_RECOMMEND = GROUP_RECOMMEND + TYPE_TITLE_NONE
    private val DATA_RECOMMEND_BOOK = GROUP_RECOMMEND + TYPE_RECOMMEND_LIST

    private val GROUP_FINE = 2
    private val TITLE_FINE = GROUP_FINE + TYPE_TITLE_REFRESH
    private val DATA_FINE_SHORT_BOOK = GROUP_FINE + TYPE_SHORT_BOOK
    private val FOOTER_FINE = GROUP_FINE + TYPE_NONE_FOOTER

    private val GROUP_FREE_LIMIT = 3
    private val TITLE_FREE_LIMIT = GROUP_FREE_LIMIT + TYPE_TITLE_FREE_LIMIT
    private val DATA_FREE_LIMIT_BOOKS = GROUP_FREE_LIMIT + TYPE_FREE_LIMIT_LIST
    private val FOOTER_FREE_LIMIT = GROUP_FREE_LIMIT + TYPE_NONE_FOOTER

    private val GROUP_HOT = 4
    private val TITLE_HOT = GROUP_HOT + TYPE_TITLE_MORE
    private val DATA_HOT_DETAIL_BOOK = GROUP_HOT + TYPE_DETAIL_BOOK
    private val FOOTER_HOT = GROUP_HOT + TYPE_NONE_FOOTER

    private val GROUP_COMPLETE = 5
    private val TITLE_COMPLETE = GROUP_COMPLETE + TYPE_TITLE_REFRESH
    private val DATA_COMPLETE_SHORT_BOOK = GROUP_COMPLETE + TYPE_SHORT_BOOK
    private val DATA_COMPLETE_TEXT_BOOK = GROUP_COMPLETE + TYPE_TEXT_BOOK
    private val FOOTER_COMPLETE = GROUP_COMPLETE + TYPE_NONE_FOOTER

    private val GROUP_LOOK = 6
    private val TITLE_LOOK = GROUP_LOOK + TYPE_TITLE_NONE
    private val DATA_LOOK_DETAIL_BOOK = GROUP_LOOK + TYPE_DETAIL_BOOK

    /**
     * Passing null still clears mData, and with no builder adding anything the list is redrawn
     * empty.
     */
    fun setData(nvsheng: GetNvshengResp.Nvsheng?) {
        this.mOrigin = nvsheng
        mData.clear()
        initSlide()
        initRecommend()
        initFine()
        initFreeLimit()
        initHot()
        initComplete()
        initLook()
        // A full refresh, because both the number of rows and their types can change.
        notifyDataSetChanged()
    }

    /**
     * Books are added under the same view type that initLook used, and the whole list is then
     * redrawn rather than only the new rows.
     */
    fun addMoreLookData(looks: List<Books.Book>?) {
        mData.addAll(DATA_LOOK_DETAIL_BOOK, looks)
        notifyDataSetChanged()
    }

    private fun initSlide() {
        mOrigin?.run {
            mData.put(TYPE_HEADER, this.slide)
        }
    }

    private fun initRecommend() {
        mOrigin?.run {
            mData.put(TITLE_RECOMMEND, "小编推荐")
            mData.put(DATA_RECOMMEND_BOOK, this.recommend)
        }
    }

    private fun initFine() {
        mOrigin?.run {
            mData.put(TITLE_FINE, "女生精品")
            // Caps the section at 8 books: with 12 books only indices 0 to 7 are shown, and with 5
            // books all 5 are shown.
            if (this.fine?.size ?: 0 > 8) {
                mData.putAll(DATA_FINE_SHORT_BOOK, this.fine?.subList(0, 8))
            } else {
                mData.putAll(DATA_FINE_SHORT_BOOK, this.fine)
            }
            mData.put(FOOTER_FINE, Any())
        }
    }

    private fun initFreeLimit() {
        mOrigin?.run {
            // The title row gets the free section's sec value, or 0 when free or sec is null.
            mData.put(TITLE_FREE_LIMIT, this.free?.sec ?: 0)
            mData.put(DATA_FREE_LIMIT_BOOKS, this.free?.bookList)
            mData.put(FOOTER_FREE_LIMIT, Any())
        }
    }

    private fun initHot() {
        mOrigin?.run {
            mData.put(TITLE_HOT, "人气最热")
            // Shuffles the response's own list in place, so each rebuild can show a different
            // first three books.
            this.hot?.let { Collections.shuffle(it) }
            // With 10 hot books, only the first 3 after shuffling are shown.
            if (this.hot?.size ?: 0 > 3) {
                mData.putAll(DATA_HOT_DETAIL_BOOK, this.hot?.subList(0, 3))
            } else {
                mData.putAll(DATA_HOT_DETAIL_BOOK, this.hot)
            }
            mData.put(FOOTER_HOT, Any())
        }
    }

    private fun initComplete() {
        mOrigin?.run {
            mData.put(TITLE_COMPLETE, "完结热推")
            if (this.end?.size ?: 0 > 4) {
                mData.putAll(DATA_COMPLETE_SHORT_BOOK, this.end?.subList(0, 4))
            } else {
                mData.putAll(DATA_COMPLETE_SHORT_BOOK, this.end)
            }
            // Books 5 to 7 are shown as text entries.
            val endIndex = if (this.end?.size ?: 0 > 7) 7 else this.end?.size ?: 0
            // Lists of 4 books or fewer get no text entries, which keeps subList's start from
            // passing the list size.
            if (this.end?.size ?: 0 > 4) {
                mData.putAll(DATA_COMPLETE_TEXT_BOOK, this.end?.subList(4, endIndex))
            }
            // The footer is added last, after the short and text entries of this section.
            mData.put(FOOTER_COMPLETE, Any())
        }
    }

    private fun initLook() {
        mOrigin?.run {
            mData.put(TITLE_LOOK, "大家都在看")
            mData.putAll(DATA_LOOK_DETAIL_BOOK, this.alllook)
        }
    }

    override fun createRefreshTitleVH(parent: ViewGroup): NvRefreshTitleVH {
        return NvRefreshTitleVH(
            LayoutInflater.from(parent.context).inflate(R.layout.item_sc_title_new, parent, false)
        )
    }

    override fun createReadMoreTitleVH(parent: ViewGroup): NvReadMoreTitleVH {
        return NvReadMoreTitleVH(
            LayoutInflater.from(parent.context).inflate(R.layout.item_sc_title_new, parent, false)
        )
    }

    override fun createTitleVH(parent: ViewGroup): NvTitleVH {
        // Unlike the refresh and read-more holders, this holder and the free-limit holder inflate
        // from the adapter's context rather than the parent's.
        return NvTitleVH(
            LayoutInflater.from(context).inflate(R.layout.item_sc_title_new, parent, false)
        )
    }

    override fun createFreeLimitTitleVH(parent: ViewGroup): NvFreeLimitTitleVH {
        return NvFreeLimitTitleVH(
            LayoutInflater.from(context)
                .inflate(R.layout.item_sc_title_free_limit, parent, false)
        )
    }

    inner class NvRefreshTitleVH(containerView: View?) : RefreshTitleVH(containerView) {

        override fun bindData(data: Any?) {
            super.bindData(data)
            // The red leader color is set after the base binding on every bind, since holders are
            // reused across rows.
            mScTitleView.setLeaderColor(
                ResourcesCompat.getColor(
                    context.resources,
                    R.color.selected_red,
                    context.theme
                )
            )
        }

        override fun onClick(v: View?) {
            super.onClick(v)
            // One holder type serves both refreshable sections, so the clicked row's item type
            // picks which section to rebuild.
            val itemType = mData.getItemType(adapterPosition)
            if (itemType == TITLE_FINE) {
                loopList(mOrigin?.fine, 8)
                initFine()
                // Redraws the 8 rows under the title, matching initFine's cap of 8.
                notifyItemRangeChanged(adapterPosition + 1, 8)
            } else if (itemType == TITLE_COMPLETE) {
                loopList(mOrigin?.end, 7)
                initComplete()
                // 7 rows match initComplete's largest layout of 4 short entries and 3 text
                // entries.
                notifyItemRangeChanged(adapterPosition + 1, 7)
            }
        }
    }

    inner class NvReadMoreTitleVH(containerView: View?) : ReadMoreTitleVH(containerView) {

        override fun bindData(data: Any?) {
            super.bindData(data)
            mScTitleView.setLeaderColor(
                ResourcesCompat.getColor(
                    context.resources,
                    R.color.selected_red,
                    context.theme
                )
            )
        }

        override fun onClick(v: View?) {
            super.onClick(v)
            val itemType = mData.getItemType(adapterPosition)
            if (itemType == TITLE_HOT) {
                // The cast needs the adapter to have been built with an Activity as its context.
                // Otherwise it throws ClassCastException.
                ZoneActivity.invoke(context as Activity, ZoneActivity.GIRL_ZONE)
            }
        }
    }

    inner class NvTitleVH(containerView: View?) : TitleVH(containerView) {

        override fun bindData(data: Any?) {
            super.bindData(data)
            mScTitleView.setLeaderColor(
                ResourcesCompat.getColor(
                    context.resources,
                    R.color.selected_red,
                    context.theme
                )
            )
        }
    }

    inner class NvFreeLimitTitleVH(containerView: View?) : FreeLimitTitleVH(containerView) {

        override fun bindData(data: Any?) {
            super.bindData(data)
            // Free-limit titles use their own title view field, but the recoloring is the same as
            // in the other holders.
            mFreeLimitScTitleView.setLeaderColor(
                ResourcesCompat.getColor(
                    context.resources,
                    R.color.selected_red,
                    context.theme
                )
            )
        }
    }
}
