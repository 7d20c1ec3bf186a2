/*
 * Shows cached books in a RecyclerView and supports an edit mode in which rows are picked for
 * batch deletion. mData holds every row, and mOperationData holds the picked subset.
 * mOperationStatus switches the row UI between selection icons and normal taps. setData,
 * setOperationStatus(false), finishSelectOperation and delete all go through clearStatus, which
 * leaves edit mode and empties the selection before the whole list is redrawn. Taps on rows in
 * edit mode add or remove a row from the selection and report the new count to the registered
 * listener.
 */
package com.midero.novel.page.bookcache

import android.animation.ObjectAnimator
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.midero.novel.R
import com.midero.novel.bean.support.BookCacheRecord
import com.midero.novel.cache.BookCacheRecordManager
import com.midero.novel.cache.ReadSettings
import com.midero.novel.utils.ImageLoaderHelper

class BookCacheAdapter(private var mContext: Context) : RecyclerView.Adapter<BookCacheAdapter.VH>() {

    private var mLayoutInflater: LayoutInflater = LayoutInflater.from(mContext)
    private val mData: MutableList<BookCacheRecord> = ArrayList()
    /**
     * Picked rows are found with contains and remove, so matching depends on BookCacheRecord's
     * equality.
     */
    private val mOperationData: MutableList<BookCacheRecord> = ArrayList()
    private var mOperationStatus: Boolean = false
    private var mOnSelectListener: OnSelectListener? = null

    interface OnSelectListener {
        fun onSelectedCountChange(count: Int)
    }

    /**
     * 设置数据
     */
    fun setData(list: List<BookCacheRecord>?) {
        mData.clear()
        if (list != null)
            mData.addAll(list)
        // Loading new data also leaves edit mode, so a caller that wants to stay in edit mode must
        // call setOperationStatus(true) again.
        clearStatus()
        notifyDataSetChanged()
    }

    fun hasDataToDelete(): Boolean {
        return mOperationStatus && mOperationData.size > 0
    }

    /**
     * 切换编辑模式
     */
    fun setOperationStatus(status: Boolean) {
        this.mOperationStatus = status
        // Turning edit mode on keeps any existing selection; turning it off clears it.
        if (!this.mOperationStatus) {
            clearStatus()
        }
        notifyDataSetChanged()
    }

    /**
     * 是否是编辑模式
     */
    fun getOperationStatus(): Boolean {
        return mOperationStatus
    }

    /**
     * 是否全部选中
     */
    fun isSelectedAll(): Boolean {
        // With an empty mData this returns true, because containsAll of an empty list always
        // holds.
        return mOperationData.containsAll(mData)
    }


    /**
     * 选择全部
     */
    fun selectAll() {
        // Neither selectAll nor unselectAll calls the listener, so callers that show a count must
        // read getSelectedCount themselves.
        mOperationData.clear()
        mOperationData.addAll(mData)
        notifyDataSetChanged()
    }

    /**
     * 取消全部选中
     */
    fun unselectAll() {
        mOperationData.clear()
        notifyDataSetChanged()
    }


    /**
     * 结束选择操作
     */
    fun finishSelectOperation() {
        clearStatus()
        notifyDataSetChanged()
    }

    /**
     * 获取选择的数目
     */
    fun getSelectedCount(): Int {
        return mOperationData.size
    }

    /**
     * 清除状态
     */
    private fun clearStatus() {
        mOperationStatus = false
        mOperationData.clear()
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val bookCacheInfo = mData[position]
        holder.bindData(bookCacheInfo)
    }

    /**
     * 删除选中的数据
     */
    fun delete() {
        // Only mData is changed inside the loop, so iterating mOperationData is not disturbed;
        // clearStatus empties it afterwards.
        for (record in mOperationData) {
            mData.remove(record)
            BookCacheRecordManager.deleteCachedBook(record.bookId)
            // Records with a negative bookId are also removed from ReadSettings; for example, id
            // -3 is removed there, and id 7 is removed only from the cache manager.
            if (record.bookId<0){
                ReadSettings.getInstance().deleteBook(record.bookId)
            }
        }

        clearStatus()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int
    ): VH {
        val view = mLayoutInflater.inflate(R.layout.item_book_cache, parent, false)
        return VH(view)
    }

    fun setOnEventListener(l: OnSelectListener) {
        mOnSelectListener = l
    }

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        var mItemData: BookCacheRecord? = null
        var mStatusIv: ImageView? =null
        var mBookCoverIv: SimpleDraweeView? =null
        var mBookNameTv: TextView? = null
        var mCacheSizeTv: TextView?=null
        var mDeleteView: View?=null

        init {
            mStatusIv = itemView.findViewById(R.id.iv_status) as ImageView?
            mBookCoverIv = itemView.findViewById(R.id.iv_book_cover) as SimpleDraweeView?
            mBookNameTv =itemView.findViewById(R.id.tv_book_name) as TextView?
            mCacheSizeTv = itemView.findViewById(R.id.tv_cache_size) as TextView?
            mDeleteView = itemView.findViewById(R.id.tv_delete)
            itemView.setOnClickListener(this)
            mDeleteView?.setOnClickListener(this)
        }

        fun bindData(bookCacheInfo: BookCacheRecord) {
            mItemData = bookCacheInfo

            // A recycled row may still be scrolled sideways from an earlier row, so binding resets
            // it to offset 0.
            itemView.scrollTo(0, 0)

            // The status icon shows only in edit mode, and it is filled when the row is in
            // mOperationData.
            if (mOperationStatus) {
                mStatusIv?.visibility = View.VISIBLE
                val record = mItemData
                if (record != null && mOperationData.contains(record)) {
                    mStatusIv?.setImageResource(R.drawable.cache_select)
                } else {
                    mStatusIv?.setImageResource(R.drawable.cache_unselect)
                }
            } else {
                mStatusIv?.visibility = View.GONE
            }
            ImageLoaderHelper.load(mBookCoverIv,mItemData?.face_url)
            mBookNameTv?.text = mItemData?.book_name

            mCacheSizeTv?.text = mItemData?.size
        }

        /**
         * The same listener handles both the whole row and its delete view, and it tells them
         * apart by comparing v.
         */
        override fun onClick(v: View?) {
            if (v == itemView) {
                if (mOperationStatus) {
                    val record = mItemData
                    if (record != null) {
                        if (mOperationData.contains(record)) {
                            mOperationData.remove(record)
                        } else {
                            mOperationData.add(record)
                        }
                        // The listener is told the count only here and after a single-row delete;
                        // other selection changes are silent.
                        mOnSelectListener?.onSelectedCountChange(mOperationData.size)
                        notifyDataSetChanged()
                    }
                } else {
                    // Outside edit mode, tapping a row that is scrolled sideways animates scrollX
                    // back to 0 over 200 ms instead of acting on the row.
                    if (itemView.scrollX != 0) {
                        ObjectAnimator.ofInt(itemView, "ScrollX", itemView.scrollX, 0).setDuration(200).start()
                    }
                }
            } else if (v == mDeleteView) {
                // Single-row delete works outside edit mode; deleting a selected row reports the
                // smaller selected count.
                val record = mItemData ?: return
                mItemData?.let { BookCacheRecordManager.deleteCachedBook(it.bookId) }
                mData.remove(record)
                // remove returns true only if the row was picked, so the count is reported just
                // when it actually shrank.
                if (mOperationData.remove(record)) mOnSelectListener?.onSelectedCountChange(mOperationData.size)
                notifyDataSetChanged()
            }
        }
    }
}
