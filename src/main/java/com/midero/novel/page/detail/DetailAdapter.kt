/*
 * Builds the book detail list on mData, a sectioned store from BaseCommentAdapter keyed by view
 * type. The constructor registers every section and installs a grid layout manager on the
 * RecyclerView. Setters called by the detail page then fill or empty sections, each ending in a
 * full notifyDataSetChanged. Positions map to a type through mData.getItemType and to an item
 * through mData.getItem, and onCreateViewHolder picks one holder class per type.
 */
package com.midero.novel.page.detail

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.midero.novel.R
import com.midero.novel.bean.Books
import com.midero.novel.bean.Comment

/**
 * The detail page list: the book's header, hot and new comments (a no-comment row while there are
 * none), the link to all comments, then similar books and what readers of this book also read,
 * four books a row.
 */
class DetailAdapter(mContext: Context, bookId: Int, mRv: RecyclerView) : BaseCommentAdapter(mContext, bookId, mRv) {

    /**
     * Set by addHeaderView, which also puts the HeaderData item that gives the header its row;
     * HeaderVH receives this view as is.
     */
    private var headerView: View? = null

    /**
     * Sections are registered in display order; each fills when its data arrives.
     */
    init {
        mData.putAll(TYPE_HEADER, null)
        mData.putAll(TYPE_HOT_TITLE_COMMENT, null)
        mData.putAll(TYPE_DATA_HOT_COMMENT, null)
        // The new-comments title and the no-comment row start present, so before any comments load
        // the page already shows 最新书评 with the empty state under it.
        mData.put(TYPE_NEW_TITLE_COMMENT, TitleData("最新书评"))
        mData.put(TYPE_DATA_NO_COMMENT, NoCommentData())
        mData.putAll(TYPE_DATA_NEW_COMMENT, null)
        mData.putAll(TYPE_FOOTER_COMMENT, null)
        mData.putAll(TYPE_TITLE_SIMILAR, null)
        mData.putAll(TYPE_DATA_SIMILAR, null)
        mData.putAll(TYPE_TITLE_ALL_LOOK, null)
        mData.putAll(TYPE_DATA_ALL_LOOK, null)
        // A plain Any() serves rows whose holder needs no data; TYPE_FOOTER_ALL_LOOK has no case
        // of its own in onCreateViewHolder and falls to FooterVH.
        mData.put(TYPE_FOOTER_ALL_LOOK, Any())

        val manager = GridLayoutManager(mContext, SPAN)
        // Books take one cell, four to a row; every other row is full width.
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val type = getItemViewType(position)
                // A book takes one span and every other type takes all SPAN. After a full-width
                // title the books wrap every SPAN cells; for example, if SPAN is 4, six books fill
                // one row and half of the next.
                return if (type == TYPE_DATA_SIMILAR || type == TYPE_DATA_ALL_LOOK) 1 else SPAN
            }
        }
        mRv.layoutManager = manager
    }

    fun addHeaderView(view: View) {
        headerView = view
        // The header position comes from this HeaderData item; storing the view alone adds no row.
        mData.put(TYPE_HEADER, HeaderData())
        notifyDataSetChanged()
    }

    fun setHotComments(list: List<Comment>?) {
        if (list == null || list.isEmpty()) {
            // The hot title follows the hot list and is present only with at least one hot
            // comment, while the new-comments title stays as put in init.
            mData.putAll(TYPE_HOT_TITLE_COMMENT, null)
        } else {
            mData.put(TYPE_HOT_TITLE_COMMENT, TitleData("热门书评"))
        }
        // updateCommentRows reads this section back through getList to choose between the
        // no-comment row and the all-comments footer.
        mData.putAll(TYPE_DATA_HOT_COMMENT, list)
        updateCommentRows()
    }

    fun setNewComments(list: List<Comment>?) {
        mData.putAll(TYPE_DATA_NEW_COMMENT, list)
        updateCommentRows()
    }

    /**
     * The no-comment row shows while both comment sections are empty, the all-comments link once
     * either holds one.
     */
    private fun updateCommentRows() {
        // For example, with no hot comments and three new ones, none is false, so the no-comment
        // row is dropped and the all-comments footer appears; both lists empty flips it back.
        val none = mData.getList(TYPE_DATA_HOT_COMMENT).isEmpty() && mData.getList(TYPE_DATA_NEW_COMMENT).isEmpty()
        if (none) {
            mData.put(TYPE_DATA_NO_COMMENT, NoCommentData())
            mData.putAll(TYPE_FOOTER_COMMENT, null)
        } else {
            mData.putAll(TYPE_DATA_NO_COMMENT, null)
            mData.put(TYPE_FOOTER_COMMENT, Any())
        }
        notifyDataSetChanged()
    }

    fun setSimilar(list: List<Books.Book>?) {
        setBooks(TYPE_TITLE_SIMILAR, "同类推荐", TYPE_DATA_SIMILAR, list)
    }

    fun setAllLike(list: List<Books.Book>?) {
        setBooks(TYPE_TITLE_ALL_LOOK, "看过本书的人还在看", TYPE_DATA_ALL_LOOK, list)
    }

    /**
     * A title shows only with books under it.
     */
    private fun setBooks(titleType: Int, title: String, dataType: Int, list: List<Books.Book>?) {
        if (list == null || list.isEmpty()) {
            mData.putAll(titleType, null)
        } else {
            mData.put(titleType, TitleData(title))
        }
        mData.putAll(dataType, list)
        // Any section change can shift every later position, hence the full notify after each
        // setter.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return mData.getItemType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        return when (viewType) {
            // The header type only has an item once addHeaderView has set headerView, so the view
            // is handed over as is.
            TYPE_HEADER -> HeaderVH(headerView)
            TYPE_HOT_TITLE_COMMENT -> HotCommentTitleVH(mLayoutInflater.inflate(R.layout.view_comment_title, parent, false))
            TYPE_NEW_TITLE_COMMENT -> NewCommentTitleVH(mLayoutInflater.inflate(R.layout.view_comment_title, parent, false))
            // Hot and new comments share CommentVH and its layout; only their title holders
            // differ.
            TYPE_DATA_HOT_COMMENT, TYPE_DATA_NEW_COMMENT -> CommentVH(mLayoutInflater.inflate(R.layout.item_comment, parent, false))
            TYPE_DATA_NO_COMMENT -> NoCommentVH(mLayoutInflater.inflate(R.layout.item_detail_no_comment, parent, false))
            TYPE_FOOTER_COMMENT -> MoreCommentVH(mLayoutInflater.inflate(R.layout.item_detail_more_comment, parent, false))
            TYPE_TITLE_SIMILAR, TYPE_TITLE_ALL_LOOK -> TitleVH(mLayoutInflater.inflate(R.layout.item_detail_title, parent, false))
            TYPE_DATA_SIMILAR, TYPE_DATA_ALL_LOOK -> DataVH(mLayoutInflater.inflate(R.layout.item_detail_book, parent, false))
            else -> FooterVH(mLayoutInflater.inflate(R.layout.view_detail_footer, parent, false))
        }
    }

    override fun onBindViewHolder(holder: BaseVH, position: Int) {
        // Each holder gets its row's item from mData: title rows their TitleData, and rows without
        // data their placeholder.
        holder.bindData(mData.getItem(position))
    }

    override fun getItemCount(): Int {
        return mData.size()
    }
}
