/*
 * Shows recharge orders as amount, coins, time and a paid or unpaid label. setData replaces the
 * rows, and addData appends a further page with a range-insert notice so rows already shown are
 * not rebound. The state label's text and colour both come from the order's order_st.
 */
package com.midero.novel.page.myaccount.rechargerecord

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.bean.PayRecardResp

/**
 * 充值记录: one row per recharge order, the amount paid, the coins it gives, when, and whether
 * it was paid.
 */
class RechargeHistoryAdapter(val context: Context) : RecyclerView.Adapter<RechargeHistoryAdapter.VH>() {

    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)

    private val mData = mutableListOf<PayRecardResp.PayRecard>()

    fun setData(list: List<PayRecardResp.PayRecard>?) {
        mData.clear()
        list?.let { mData.addAll(it) }
        notifyDataSetChanged()
    }

    /**
     * A null list changes nothing. Example: 15 rows plus 5 gives size 20, so insertion starts at
     * 15 with count 5.
     */
    fun addData(list: List<PayRecardResp.PayRecard>?) {
        list?.let {
            mData.addAll(it)
            notifyItemRangeInserted(mData.size - it.size, it.size)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(mLayoutInflater.inflate(R.layout.item_recharge_record, parent, false))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bindData(mData[position])
    }

    override fun getItemCount(): Int = mData.size

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val mMoneyTv: TextView = itemView.findViewById(R.id.mMoneyTv)
        private val mCoinsTv: TextView = itemView.findViewById(R.id.mCoinsTv)
        private val mTimeTv: TextView = itemView.findViewById(R.id.mTimeTv)
        private val mStateTv: TextView = itemView.findViewById(R.id.mStateTv)

        fun bindData(record: PayRecardResp.PayRecard) {
            // Example: money 30 and bookcoins 3000 show "充值30元" and "+3000书币".
            mMoneyTv.text = "充值${record.money}元"
            mCoinsTv.text = "+${record.bookcoins}书币"
            mTimeTv.text = record.create_at
            // order_st: 0 unpaid, 1 paid (as RechargeStateResp)
            val paid = record.order_st == 1
            mStateTv.text = if (paid) "已支付" else "待支付"
            // The same test picks the colour, so label and colour always match.
            mStateTv.setTextColor(ResourcesCompat.getColor(context.resources,
                    if (paid) R.color.colorPrimary else R.color.common_h3, context.theme))
        }
    }
}
