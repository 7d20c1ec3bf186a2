/*
 * Drives a sign-in calendar list: a header row of weekday labels followed by day cells built from
 * SignItem data. XList holds the items grouped by view type and is asked for each position's type
 * and item, so onCreateViewHolder and the holders' bindData both follow what it returns. setData
 * supplies the day items and today's day number, and upItemSigned marks one position as signed
 * after a make-up sign-in. Clicking a day cell either opens CalendarSignDialog for a make-up day
 * or calls the listener directly for today.
 */
package com.midero.novel.page.calendarsign

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.bean.SignItem
import com.midero.novel.utils.XList
import kotlinx.android.extensions.LayoutContainer

class CalendarWeekAdapter(val context: Activity) : RecyclerView.Adapter<CalendarWeekAdapter.BaseVH>() {
    private val TYPE_WEEKDATE = 1
    private val TYPE_MOUTHDATA = 2
    private val mData = XList()
    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)
    var mOnSignClickListener: OnSignClickListener? = null
    var mCurrentdays: Int = 0
    // 补签成功后的更新位置
    var mSignedPos: Int? = null

    init {
        // Seven header labels starting from Sunday.
        mData.putAll(TYPE_WEEKDATE, listOf("日", "一", "二", "三", "四", "五", "六"))
        // The day group is registered here with null, and setData later puts the real list under
        // the same type.
        mData.putAll(TYPE_MOUTHDATA, null)
    }

    override fun getItemViewType(position: Int): Int {
        return mData.getItemType(position)
    }

    override fun onBindViewHolder(holder: BaseVH, position: Int) {
        holder.bindData(mData.getItem(position), position)
    }

    override fun getItemCount(): Int {
        return mData.size()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        // Any view type other than TYPE_WEEKDATE gets a day-cell holder.
        if (viewType == TYPE_WEEKDATE) {
            return TopWeekVH(mLayoutInflater.inflate(R.layout.item_weekdata, parent, false))
        }
        return VH(mLayoutInflater.inflate(R.layout.item_mouthdata, parent, false))
    }

    /**
     * A null argument leaves the previous value in place, but notifyDataSetChanged runs even when
     * both are null.
     */
    fun setData(list: List<SignItem>?, currentdays: Int?) {
        currentdays?.let {
            mCurrentdays = it
        }
        list?.let {
            mData.putAll(TYPE_MOUTHDATA, it)
        }
        notifyDataSetChanged()
    }

    fun setOnSignClickListener(listener: OnSignClickListener) {
        mOnSignClickListener = listener
    }

    /**
     * Only one position is remembered, so a later call replaces it, and the earlier cell goes back
     * to showing its own status the next time it is bound.
     */
    fun upItemSigned(pos: Int) {
        mSignedPos = pos
        notifyItemChanged(pos)
    }

    /**
     * The base onClick does nothing, and VH overrides it to handle taps.
     */
    abstract class BaseVH(override val containerView: View?) : RecyclerView.ViewHolder(containerView), View.OnClickListener, LayoutContainer {
        abstract fun bindData(any: Any?, pos: Int)

        override fun onClick(v: View?) {
        }
    }

    inner class TopWeekVH(itemView: View) :
            BaseVH(itemView) {
        var mWeekTv: TextView = itemView.findViewById(R.id.mWeekTv)
        override fun bindData(any: Any?, pos: Int) {
            // The cast requires header positions to hold Strings.
            mWeekTv.text = any as String
        }
    }

    interface OnSignClickListener {
        // (today是否是签到 ,补签日期)
        fun onSign(days: Int?, pos: Int, isCurrentdays: Boolean)
    }

    inner class VH(itemView: View?) :
            BaseVH(itemView) {

        var mMouthItemTv: TextView? = itemView?.findViewById(R.id.mMouthItemTv)

        init {
            itemView?.setOnClickListener(this)
        }

        var itemData: SignItem? = null
        var mPos: Int = 0
        /**
         * Status 1 draws the signed icon, status 0 shows the day number or "今" when days equals
         * mCurrentdays, and status 2 shows "补" on a clickable background. A cell whose isnull is
         * not 0 is left as its previous binding drew it.
         */
        override fun bindData(any: Any?, pos: Int) {
            itemData = any as SignItem
            mPos = pos
            itemData?.let {
                if (it.isnull == 0) {// 不为空
                    if (it.status == 1) { // 已签
                        mMouthItemTv?.text = " "
                        mMouthItemTv?.setBackgroundResource(R.drawable.ic_signed)
                    } else if (it.status == 0) { // 正常
                        mMouthItemTv?.text = "${it.days}"
                        // A recycled cell may still hold a signed or make-up background.
                        mMouthItemTv?.background = null
                        if (it.days == mCurrentdays) {
                            mMouthItemTv?.text = "今"
                        }
                    } else  if (it.status == 2) { // 可点击  补签
                        mMouthItemTv?.text = "补"
                        mMouthItemTv?.setBackgroundResource(R.drawable.calendar_item_bg)
                    }
                    // This runs after the status branch, so the remembered position shows as
                    // signed whatever its status.
                    if (mSignedPos != null && pos == mSignedPos) {
                        mMouthItemTv?.text = " "
                        mMouthItemTv?.setBackgroundResource(R.drawable.ic_signed)
                    }
                }
            }
        }

        /**
         * Status 2 is checked first. With mCurrentdays 12, a status 0 cell whose days is 12 calls
         * onSign(12, mPos, true), while a status 2 cell opens the dialog only if a listener is
         * set.
         */
        override fun onClick(v: View?) {
            super.onClick(v)
            if (itemData?.status == 2) { // 补签
                mOnSignClickListener?.let { listener ->
                    CalendarSignDialog(context, listener, itemData?.days, mPos).show()
                }
            } else if (itemData?.days == mCurrentdays) { // 今天 ，点点签到
                mOnSignClickListener?.onSign(itemData?.days, mPos, true)
            }
        }
    }
}
