/*
 * Shows a mixed list of NovelCate and NovelState items in one list and marks the row that matches
 * the current selection. setData replaces the items and the current item, then redraws every row.
 * Each row's view type depends only on whether its item is a NovelCate. Both holders inflate the
 * same layout and differ only in which field they compare and which callback a tap fires. A tap
 * does not move the mark itself; the caller must call setData again with the new current item.
 */
package com.midero.novel.page.tag

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.bean.NovelCate
import com.midero.novel.bean.support.NovelState

class CateSpinnerRvAdapter(val context: Context) : RecyclerView.Adapter<CateSpinnerRvAdapter.VH>() {

    private val TYPE_CATE = 1
    private val TYPE_STATE = 2

    private val mLayoutInflater = LayoutInflater.from(context)
    /**
     * Holds NovelCate and NovelState items; anything that is not a NovelCate is treated as a state
     * row.
     */
    private val mData = mutableListOf<Any>()
    /**
     * Matched by cate_id or value rather than by identity, so an equal copy of the selected item
     * still marks its row; null marks no row.
     */
    private var mCurrentItem: Any? = null
    var onSelectState: ((NovelState?) -> Unit)? = null
    var onSelectCate: ((NovelCate?) -> Unit)? = null

    /**
     * A null list empties the adapter. Items are copied, so later changes to the caller's list
     * show only after another setData call.
     */
    fun setData(list: List<Any>?, current: Any?) {
        mData.clear()
        if (list != null) {
            mData.addAll(list)
        }
        mCurrentItem = current
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // For example, [NovelCate, NovelState] gives types 1 then 2. Any other item also becomes
        // TYPE_STATE, and StateVH.bindData then skips it, so the row keeps what it last showed.
        return if (mData[position] is NovelCate) {
            TYPE_CATE
        } else {
            TYPE_STATE
        }
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bindData(mData[position])
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return if (viewType == TYPE_CATE) {
            CateVH(mLayoutInflater.inflate(R.layout.item_cate_spinner, parent, false))
        } else {
            StateVH(mLayoutInflater.inflate(R.layout.item_cate_spinner, parent, false))
        }
    }

    /**
     * Each holder listens to clicks on its whole row, so subclasses only implement onClick.
     */
    abstract class VH(itemView: View?) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        init {
            itemView?.setOnClickListener(this)
        }

        abstract fun bindData(any: Any?)
    }

    inner class CateVH(itemView: View?) : VH(itemView) {
        var mCateTv: TextView? = null
        var mCateSelectedView: ImageView? = null
        /**
         * Kept from the last bind so a tap reports the item now shown; it is null before the first
         * bind.
         */
        var itemData: NovelCate? = null

        init {
            mCateTv = itemView?.findViewById(R.id.mCateTv)
            mCateSelectedView = itemView?.findViewById(R.id.mCateSelectedView)
        }

        override fun bindData(any: Any?) {
            if (any is NovelCate) {
                val cate = any
                itemData = cate

                mCateTv?.text = cate.cate_name
                // Both branches set the colour and the marker because a recycled row keeps the
                // previous row's state.
                if (mCurrentItem is NovelCate && cate.cate_id == (mCurrentItem as NovelCate).cate_id) {
                    mCateTv?.setTextColor(ResourcesCompat.getColor(context.resources, R.color.colorPrimary, context.theme))
                    mCateSelectedView?.visibility = View.VISIBLE
                } else {
                    mCateTv?.setTextColor(ResourcesCompat.getColor(context.resources, R.color.common_h2, context.theme))
                    mCateSelectedView?.visibility = View.GONE
                }
            }
        }

        override fun onClick(v: View?) {
            onSelectCate?.invoke(itemData)
        }
    }

    inner class StateVH(itemView: View?) : VH(itemView) {
        var mCateTv: TextView? = null
        var mCateSelectedView: ImageView? = null
        var itemData: NovelState? = null

        init {
            mCateTv = itemView?.findViewById(R.id.mCateTv)
            mCateSelectedView = itemView?.findViewById(R.id.mCateSelectedView)
        }

        override fun bindData(any: Any?) {
            if (any is NovelState) {
                val state = any
                itemData = state

                mCateTv?.text = state.name
                if (mCurrentItem is NovelState && state.value == (mCurrentItem as NovelState).value) {
                    mCateSelectedView?.visibility = View.VISIBLE
                    mCateTv?.setTextColor(ResourcesCompat.getColor(context.resources, R.color.colorPrimary, context.theme))
                } else {
                    mCateSelectedView?.visibility = View.GONE
                    mCateTv?.setTextColor(ResourcesCompat.getColor(context.resources, R.color.common_h2, context.theme))
                }
            }
        }


        override fun onClick(v: View?) {
            // Passes null if this row has never been bound to a NovelState.
            onSelectState?.invoke(itemData)
        }
    }
}
