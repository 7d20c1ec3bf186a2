/*
 * Fills a sectioned RecyclerView list from one response object. setData stores the response,
 * clears mData, and then runs the init steps in a fixed order: slide, recommend, fine, free limit,
 * hot, complete and look. Each item type is a group number plus a type offset from the base
 * adapter, so one layout kind can serve several groups and getItemType can still tell them apart.
 * The refresh title holders reorder the fine or complete list and rerun that group's init step.
 * The hot title opens ZoneActivity.
 */
package com.midero.novel.page.main.shucheng.newimpl.nansheng

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.midero.novel.R
import com.midero.novel.bean.Books
import com.midero.novel.bean.GetNanshengResp
import com.midero.novel.page.main.shucheng.newimpl.ScBaseRvAdapter
import com.midero.novel.page.zone.ZoneActivity
import java.util.Collections

/**
 * A null response leaves the list empty after setData, because every init
 * step is skipped.
 */
class NanshengAdapter(context: Context, rv: RecyclerView) : ScBaseRvAdapter(context, rv) {

    /**
     * Holds the last response given to setData. Every init step and both title click handlers read
     * it, so it must still be set when a title refresh rebuilds a group.
     */
    private var mOrigin: GetNanshengResp.Nansheng? = null


    /**
     * Group numbers 1 to 6 are added to shared type offsets. The sums are the item types stored in
     * mData and matched in the click handlers, so they must not collide across groups.
     */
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
     * Both title factories inflate the same layout; only the holder class differs, and with it the
     * click behavior.
     */
    override fun createRefreshTitleVH(parent: ViewGroup): NanRefreshTitleVH =
            NanRefreshTitleVH(LayoutInflater.from(context).inflate(R.layout.item_sc_title_new, parent, false))


    override fun createReadMoreTitleVH(parent: ViewGroup): NanReadMoreTitleVH =
            NanReadMoreTitleVH(LayoutInflater.from(context).inflate(R.layout.item_sc_title_new, parent, false))

    /**
     * Clearing and then rebuilding every group means a second call replaces the earlier content
     * instead of adding to it, and notifyDataSetChanged redraws the whole list.
     */
    fun setData(nansheng: GetNanshengResp.Nansheng?) {
        this.mOrigin = nansheng
        mData?.clear()

        initSlide()

        initRecommend()
        initFine()
        initFreeLimit()
        initHot()
        initComplete()
        initLook()

        notifyDataSetChanged()
    }


    /**
     * Adds a further page of books under the look group's detail type, the same type that initLook
     * fills. Nothing happens when mData is null.
     */
    fun addMoreLookData(looks: List<Books.Book>?) {
        mData?.addAll(DATA_LOOK_DETAIL_BOOK, looks)
        notifyDataSetChanged()
    }

    private fun initSlide() {
        mOrigin?.let {
            mData?.put(TYPE_HEADER, it.slide)
        }
    }

    private fun initRecommend() {
        mOrigin?.apply {
            //顶部标题
            mData?.put(TITLE_RECOMMEND, "小编推荐")

            //书籍列表
            mData?.put(DATA_RECOMMEND_BOOK, recommend)
        }
    }

    private fun initFine() {
        mOrigin?.apply {
            //中间标题
            mData?.put(TITLE_FINE, "男生精品")

            //书籍列表
            if ((fine?.size ?: 0) > 8) {
                // Only the first eight books are shown, matching the count that loopList
                // uses when the title is tapped.
                mData?.putAll(DATA_FINE_SHORT_BOOK, fine?.subList(0, 8))
            } else {
                // With eight or fewer books, including an empty list, the whole list goes in; a
                // null list is passed on as it is.
                mData?.putAll(DATA_FINE_SHORT_BOOK, fine)
            }

            //底部文字
            mData?.put(FOOTER_FINE, Any())
        }
    }

    /**
     * The free-limit title item carries free?.sec, or 0 when free is null, instead of a title
     * string.
     */
    private fun initFreeLimit() {
        mOrigin?.apply {
            //中间标题
            mData?.put(TITLE_FREE_LIMIT, free?.sec ?: 0)

            //书籍列表
            mData?.put(DATA_FREE_LIMIT_BOOKS, free?.bookList)

            //底部文字
            mData?.put(FOOTER_FREE_LIMIT, Any())
        }
    }

    /**
     * Shuffles hot in place before taking at most three books, so each call can show a different
     * three and also changes the order held in mOrigin.
     */
    private fun initHot() {
        mOrigin?.apply {
            //中间标题
            mData?.put(TITLE_HOT, "人气最热")

            //书籍列表
            hot?.let { Collections.shuffle(it) }
            if ((hot?.size ?: 0) > 3) {
                mData?.putAll(DATA_HOT_DETAIL_BOOK, hot?.subList(0, 3))
            } else {
                mData?.putAll(DATA_HOT_DETAIL_BOOK, hot)
            }


            //底部文字
            mData?.put(FOOTER_HOT, Any())
        }
    }

    /**
     * Splits end into two item kinds: books 0 to 3 become short books and books 4 to 6 become text
     * books. For example, with 6 books the first four go to the short type and subList(4, 6) gives
     * two text books.
     */
    private fun initComplete() {
        mOrigin?.apply {
            //中间标题
            mData?.put(TITLE_COMPLETE, "完结热推")
            //书籍列表
            if ((end?.size ?: 0) > 4) {
                mData?.putAll(DATA_COMPLETE_SHORT_BOOK, end?.subList(0, 4))
            } else {
                mData?.putAll(DATA_COMPLETE_SHORT_BOOK, end)
            }

            //书籍列表（第5到第7本）
            val textEnd = if ((end?.size ?: 0) > 7) 7 else end?.size ?: 0
            // Without this check, a list of 3 would give subList(4, 3), whose start lies past its
            // end.
            if ((end?.size ?: 0) > 4) {
                mData?.putAll(DATA_COMPLETE_TEXT_BOOK, end?.subList(4, textEnd))
            }

            //底部文字
            mData?.put(FOOTER_COMPLETE, Any())
        }
    }

    /**
     * Puts the whole alllook list with no cap, unlike the other groups.
     */
    private fun initLook() {
        mOrigin?.apply {
            //中间标题
            mData?.put(TITLE_LOOK, "大家都在看")
            //书籍列表
            mData?.putAll(DATA_LOOK_DETAIL_BOOK, alllook)
        }
    }

    /**
     * Handles taps on refresh-style titles, which in this adapter are the fine and complete
     * groups.
     */
    inner class NanRefreshTitleVH(containerView: View?) : RefreshTitleVH(containerView) {
        override fun onClick(v: View?) {
            super.onClick(v)

            // loopList gets the same count the group shows, and the group's init step then runs
            // again on the changed list. Only the rows right after the title are redrawn, which
            // assumes the group's books sit directly below it.
            when (mData?.getItemType(adapterPosition)) {
                TITLE_FINE -> {
                    //书籍列表
                    loopList(mOrigin?.fine, 8)
                    //刷新列表
                    initFine()
                    //定位到刷新后的第一条
                    notifyItemRangeChanged(adapterPosition + 1, 8)
                }
                // Seven covers the four short books and up to three text books that initComplete
                // builds.
                TITLE_COMPLETE -> {
                    //书籍列表
                    loopList(mOrigin?.end, 7)
                    //刷新列表
                    initComplete()
                    //定位到刷新后的第一条
                    notifyItemRangeChanged(adapterPosition + 1, 7)
                }
            }
        }


    }

    /**
     * Only the hot title acts here. The context is cast to Activity, so this tap needs the adapter
     * to be built with an Activity context.
     */
    inner class NanReadMoreTitleVH(containerView: View?) : ReadMoreTitleVH(containerView) {
        override fun onClick(v: View?) {
            super.onClick(v)

            when (mData?.getItemType(adapterPosition)) {
                TITLE_HOT -> {
                    ZoneActivity.invoke(context as Activity, ZoneActivity.BOY_ZONE)
                }
            }
        }
    }
}
