/*
 * Shows a book's comments as a one-column list split into a hot section and a new section, each
 * under its own title row. The sections are registered in init so that the new comment section
 * comes last, which getLastCid relies on. Callers fill the sections through the setters, each of
 * which redraws every row, and can extend the new section with addNewComments.
 */
package com.midero.novel.page.detail.moreComment

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.midero.novel.R
import com.midero.novel.bean.Comment
import com.midero.novel.page.detail.BaseCommentAdapter

class MoreCommentAdapter(mContext: Context, bookId: Int, mRv: RecyclerView) : BaseCommentAdapter(mContext, bookId, mRv) {

    init {
        mData.put(TYPE_HOT_TITLE_COMMENT, TitleData("最热书评"))
        // Both data sections start with a null list, so only the two title rows exist until
        // comments arrive.
        mData.putAll(TYPE_DATA_HOT_COMMENT, null)
        mData.put(TYPE_NEW_TITLE_COMMENT, TitleData("最新书评"))
        mData.putAll(TYPE_DATA_NEW_COMMENT, null)

        // A GridLayoutManager with one span lays the rows out as a plain vertical list.
        mRv.layoutManager = GridLayoutManager(mContext, 1)
    }

    fun setHotComments(list: List<Comment>?) {
        // The list may be null, the same value init uses to leave this section empty.
        mData.putAll(TYPE_DATA_HOT_COMMENT, list)
        notifyDataSetChanged()
    }

    fun setNewComments(list: List<Comment>?) {
        mData.putAll(TYPE_DATA_NEW_COMMENT, list)
        notifyDataSetChanged()
    }

    fun addNewComments(list: List<Comment>?) {
        // The only difference from setNewComments is calling addAll instead of putAll on the new
        // section.
        mData.addAll(TYPE_DATA_NEW_COMMENT, list)
        notifyDataSetChanged()
    }

    /**
     * 最后一条的 id，列表为空时返回 0
     */
    fun getLastCid(): Int? {
        // The last row is a comment of the new section; while that section is empty it is the new
        // title, which gives 0.
        return (mData.getItem(mData.size() - 1) as? Comment)?.id ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // Row types come straight from mData's section keys, which onCreateViewHolder maps to
        // holders.
        return mData.getItemType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        // Both title types inflate the same title layout and differ only in holder class.
        if (viewType == TYPE_HOT_TITLE_COMMENT) {
            return HotCommentTitleVH(mLayoutInflater.inflate(R.layout.view_comment_title, parent, false))

        } else if (viewType == TYPE_NEW_TITLE_COMMENT) {
            return NewCommentTitleVH(mLayoutInflater.inflate(R.layout.view_comment_title, parent, false))

        } else if (viewType == TYPE_DATA_HOT_COMMENT || viewType == TYPE_DATA_NEW_COMMENT) {
            return CommentVH(mLayoutInflater.inflate(R.layout.item_comment, parent, false))

        } else {
            // Any type other than the four section keys gets a footer.
            return FooterVH(mLayoutInflater.inflate(R.layout.view_detail_footer, parent, false))
        }
    }

    override fun onBindViewHolder(holder: BaseVH, position: Int) {
        // Title rows hand over TitleData and comment rows hand over Comment objects, each as the
        // raw item.
        holder.bindData(mData.getItem(position))
    }

    override fun getItemCount(): Int {
        return mData.size()
    }

    override fun showWriteBtnOnTitle(): Boolean {
        return false
    }
}
