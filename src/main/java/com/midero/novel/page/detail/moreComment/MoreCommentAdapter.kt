package com.midero.novel.page.detail.moreComment

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.midero.novel.R
import com.midero.novel.bean.Comment
import com.midero.novel.page.detail.BaseCommentAdapter

/**
 * Comment list with hot and new sections, each headed by its own title row; title rows omit the
 * write button.
 */
class MoreCommentAdapter(mContext: Context, bookId: Int, mRv: RecyclerView) : BaseCommentAdapter(mContext, bookId, mRv) {

    /**
     * Sections are registered in display order, so hot comments always render above new ones.
     */
    init {
        dataManager.setSection(ViewType.HOT_TITLE, TitleItem("最热书评"))
        // Comment sections start null, so only the title rows show until data arrives.
        dataManager.setSection(ViewType.HOT_COMMENT, null)
        dataManager.setSection(ViewType.NEW_TITLE, TitleItem("最新书评"))
        dataManager.setSection(ViewType.NEW_COMMENT, null)

        // A one-column grid keeps every row full width.
        mRv.layoutManager = GridLayoutManager(mContext, 1)
    }

    fun setHotComments(list: List<Comment>?) {
        dataManager.setSection(ViewType.HOT_COMMENT, list)
        notifyDataSetChanged()
    }

    fun setNewComments(list: List<Comment>?) {
        dataManager.setSection(ViewType.NEW_COMMENT, list)
        notifyDataSetChanged()
    }

    /**
     * Appends to the new section for paging; the hot section is left unchanged.
     */
    fun addNewComments(list: List<Comment>?) {
        dataManager.addToSection(ViewType.NEW_COMMENT, list)
        notifyDataSetChanged()
    }

    /**
     * 最后一条的 id，列表为空时返回 0
     */
    fun getLastCid(): Int? {
        // The cast assumes the last row is a Comment, which holds only when the new section or the
        // hot section ends the list.
        return if (dataManager.itemCount() > 0) (dataManager.getItem(dataManager.itemCount() - 1) as Comment).id
        else 0
    }

    override fun getItemViewType(position: Int): Int {
        return dataManager.getItemType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        if (viewType == ViewType.HOT_TITLE) {
            return HotTitleHolder(inflater.inflate(R.layout.view_comment_title, parent, false))

        } else if (viewType == ViewType.NEW_TITLE) {
            return NewTitleHolder(inflater.inflate(R.layout.view_comment_title, parent, false))

        } else if (viewType == ViewType.HOT_COMMENT || viewType == ViewType.NEW_COMMENT) {
            return CommentHolder(inflater.inflate(R.layout.item_comment, parent, false))

        } else {
            // Any view type other than the titles and comments gets a footer row.
            return FooterHolder(inflater.inflate(R.layout.view_detail_footer, parent, false))
        }
    }

    override fun onBindViewHolder(holder: BaseVH, position: Int) {
        holder.bind(dataManager.getItem(position))
    }

    override fun getItemCount(): Int {
        return dataManager.itemCount()
    }

    override fun showWriteBtnOnTitle(): Boolean {
        return false
    }
}
