/*
 * Turns one Jingxuan response into the rows of a RecyclerView by writing each section into the
 * mData store it gets from ScBaseRvAdapter, then redraws the whole list. setData has to run first.
 * It stores the response, clears mData and calls the fill methods in display order: slide header,
 * recommend, free-limit, new, end and fine groups, then a closing footer. Each group marks its
 * rows with a section base plus a shared TYPE_ constant, so the same view kind is kept apart per
 * section. Clicking a refreshable title calls loopList on that list, re-runs the matching fill and
 * redraws the rows below the title.
 */
package com.midero.novel.page.main.shucheng.newimpl.jingxuan

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.midero.novel.R
import com.midero.novel.bean.GetJingxuanResp.Jingxuan
import com.midero.novel.page.main.shucheng.newimpl.ScBaseRvAdapter

/**
 * Description: 书城 精选
 */
class JingxuanAdapter(context : Context, rv : RecyclerView) : ScBaseRvAdapter(context, rv){

    /**
     * Holds the last response passed to setData. When it is null, every fill method adds nothing.
     */
    private var jingxuan : Jingxuan? = null
    /**
     * The bases keep sections apart when they share a row kind. For example, recommendTitle and
     * newTitle both use TYPE_TITLE_REFRESH but differ by 2.
     */
    private val recommendBase = 1

    private val recommendTitle = recommendBase + TYPE_TITLE_REFRESH
    private val recommendFirst = recommendBase + TYPE_DETAIL_BOOK
    private val recommendRest = recommendBase + TYPE_SHORT_BOOK
    private val recommendFooter = recommendBase + TYPE_NONE_FOOTER

    private val freeBase = 2
    private val freeTitle = freeBase + TYPE_TITLE_FREE_LIMIT
    private val freeBooks = freeBase + TYPE_FREE_LIMIT_LIST
    private val freeFooter = freeBase + TYPE_NONE_FOOTER

    private val newBase = 3
    private val newTitle = newBase + TYPE_TITLE_REFRESH
    private val newFirst = newBase + TYPE_DETAIL_BOOK
    private val newFooter = newBase + TYPE_NONE_FOOTER

    private val completeBase = 4
    private val completeTitle = completeBase + TYPE_TITLE_REFRESH
    private val completeFirst = completeBase + TYPE_SHORT_BOOK
    private val completeRest = completeBase + TYPE_SMALL_BOOK
    private val completeFooter = completeBase + TYPE_NONE_FOOTER

    private val fineBase = 5
    private val fineTitle = fineBase + TYPE_TITLE_REFRESH
    private val fineItems = fineBase + TYPE_SHORT_BOOK

    fun setData(jingxuan: Jingxuan?) {

        this.jingxuan = jingxuan

        // All sections are rebuilt in display order after the clear: the header before the content
        // groups, the bottom footer after them.
        mData.clear()
        fillHeader()

        fillRecommend()
        fillFreeLimit()
        fillNew()
        fillComplete()
        fillFine()
        // The bottom footer is added after all groups, even when the data is null.
        mData.put(TYPE_SELETEBT_FOOTER, "")
        notifyDataSetChanged()
    }

    private fun fillHeader() {
        // With null data, no header is added; setData still ends with the bottom footer.
        jingxuan?.let {
            mData.put(TYPE_HEADER, it.slide)
        }
    }

    private fun fillRecommend(){
        jingxuan?.let {
            mData.put(recommendTitle, "本周推荐")
            // Shows at most five recommend books: the first as a detailed row and up to four more
            // as short rows. With seven books, first gets index 0, restEnd is 5 and rest gets
            // indices 1 to 4. With one book the whole list goes to first and rest is skipped.
            if ((it.recommend?.size ?: 0) > 1) {
                mData.putAll(recommendFirst, it.recommend?.subList(0, 1))
            }else{
                mData.putAll(recommendFirst, it.recommend)
            }
            val restEnd = if ((it.recommend?.size ?: 0 ) > 5) 5 else (it.recommend?.size ?: 0)
            if ((it.recommend?.size ?: 0 ) > 1)
                mData.putAll(recommendRest, it.recommend?.subList(1, restEnd))

            mData.put(recommendFooter, Any())
        }
    }

    private fun fillFreeLimit(){
        jingxuan?.let {
            // The title row carries sec, or 0 when free or sec is null. The book list is stored as
            // a single row with put rather than spread out with putAll.
            mData.put(freeTitle, it.free?.sec ?: 0)
            mData.put(freeBooks, it.free?.bookList)
            mData.put(freeFooter, Any())
        }
    }

    private fun fillNew(){
        jingxuan?.let {
            mData.put(newTitle, "人气新书")
            // Shows at most three new books, all as detailed rows.
            if ((it.new?.size ?: 0) > 3) {
                mData.putAll(newFirst, it.new?.subList(0, 3))
            }else{
                mData.putAll(newFirst, it.new)
            }
            mData.put(newFooter, Any())
        }
    }

    private fun fillComplete(){
        jingxuan?.let {
            mData.put(completeTitle, "完结精品")
            // Uses the same split as recommend, with limits of 4 and 8. With six books, indices 0
            // to 3 become short rows and 4 to 5 become small rows.
            if ((it.end?.size ?: 0) > 4) {
                mData.putAll(completeFirst, it.end?.subList(0, 4))
            }else{
                mData.putAll(completeFirst, it.end)
            }
            val restEnd = if ((it.end?.size ?: 0 ) > 8) 8 else (it.end?.size ?: 0)
            if ((it.end?.size ?: 0 ) > 4)
                mData.putAll(completeRest, it.end?.subList(4, restEnd))

            mData.put(completeFooter, Any())
        }
    }

    private fun fillFine(){
        jingxuan?.let {
            mData.put(fineTitle, "精品汇集")
            // Shows at most eight fine books. This group has no footer of its own; the page footer
            // follows it.
            if ((it.fine?.size ?: 0) > 8) {
                mData.putAll(fineItems, it.fine?.subList(0, 8))
            }else{
                mData.putAll(fineItems, it.fine)
            }
        }
    }

    override fun createRefreshTitleVH(parent : ViewGroup) : JxRefreshTitleVH{
        return JxRefreshTitleVH(LayoutInflater.from(context).inflate(R.layout.item_sc_title_new, parent, false))
    }

    inner class JxRefreshTitleVH(containerView : View?) : RefreshTitleVH(containerView){
        override fun onClick(v : View?) {
            super.onClick(v)
            // Only the four refreshable section titles are handled here. Any other type, such as
            // the free title, gets just the base click.
            val type = mData.getItemType(adapterPosition)
            when(type){
                recommendTitle -> {
                    loopList(jingxuan?.recommend, 5)
                    fillRecommend()
                    // Each range count equals the most rows that section's fill can write,
                    // starting at the row after the title: recommend 1+4=5, new 3, end 4+4=8 and
                    // fine 8.
                    notifyItemRangeChanged(adapterPosition + 1, 5)
                }
                newTitle -> {
                    loopList(jingxuan?.new, 3)
                    fillNew()
                    notifyItemRangeChanged(adapterPosition + 1, 3)
                }
                completeTitle -> {
                    loopList(jingxuan?.end, 8)
                    fillComplete()
                    notifyItemRangeChanged(adapterPosition + 1, 8)
                }
                fineTitle -> {
                    loopList(jingxuan?.fine, 8)
                    fillFine()
                    notifyItemRangeChanged(adapterPosition + 1, 8)
                }
            }
        }
    }



}
