/*
 * Shows purchase records as cover, book name, price and time. setData replaces the rows, and
 * addData appends a further page with a range-insert notice, so rows already shown are not
 * rebound. Each row builds its price text from the coin and ticket amounts it carries.
 */
package com.midero.novel.page.myaccount.paysrecrd

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.midero.novel.R
import com.midero.novel.bean.PurchaseBookRecard
import com.midero.novel.utils.ImageLoaderHelper

/**
 * 购买记录: one row per bought book, its cover, name, what it cost and when.
 */
class PayRecordAdapter(val context: Context) : RecyclerView.Adapter<PayRecordAdapter.VH>() {

    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)

    private val mData = mutableListOf<PurchaseBookRecard>()

    fun setData(list: List<PurchaseBookRecard>?) {
        mData.clear()
        list?.let { mData.addAll(it) }
        notifyDataSetChanged()
    }

    /**
     * A null list changes nothing.
     */
    fun addData(list: List<PurchaseBookRecard>?) {
        list?.let {
            mData.addAll(it)
            // Example: with 20 rows and 10 added, size becomes 30, so the inserted range starts at
            // 20 with count 10.
            notifyItemRangeInserted(mData.size - it.size, it.size)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(mLayoutInflater.inflate(R.layout.item_pay_record, parent, false))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bindData(mData[position])
    }

    override fun getItemCount(): Int = mData.size

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val mBookIv: SimpleDraweeView = itemView.findViewById(R.id.iv_book_ic)
        private val mBookNameTv: TextView = itemView.findViewById(R.id.mBookNameTv)
        private val mCionNumTv: TextView = itemView.findViewById(R.id.mCionNumTv)
        private val mPayTimeTv: TextView = itemView.findViewById(R.id.mPayTimeTv)

        fun bindData(record: PurchaseBookRecard) {
            ImageLoaderHelper.load(mBookIv, record.cover)
            mBookNameTv.text = record.book_name
            var trade = ""
            // Amounts are compared as strings, so only the exact text "0" is left out.
            if (record.trade_coin != "0") {
                trade += "${record.trade_coin}书币   "
            }
            if (record.book_ticket != "0") {
                trade += "${record.book_ticket}书券"
            }
            // Example: coin "10" and ticket "5" give "10书币   5书券". Coin alone leaves trailing
            // spaces, which trim removes. Both "0" give an empty text.
            mCionNumTv.text = trade.trim()
            mPayTimeTv.text = record.create_at
        }
    }
}
