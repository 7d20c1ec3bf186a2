/*
 * Shows a list of purchase records in a RecyclerView. Each row shows the book cover, name, cost,
 * purchase time and a bookshelf button. Records arrive through setData, which replaces the list,
 * or addData, which appends to it. While the adapter is attached to a RecyclerView, it listens on
 * the default EventBus for RefreshCollectionListEvent and rebinds every row, so each button label
 * follows BookDownloadStore again. Tapping a row's button adds that row's record to
 * BookDownloadStore unless its book_id is already stored.
 */
package com.midero.novel.page.myaccount.purchaserecord

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.midero.novel.R
import com.midero.novel.bean.PurchaseBookRecard
import com.midero.novel.bean.support.RefreshCollectionListEvent
import com.midero.novel.cache.BookDownloadStore
import com.midero.novel.utils.ImageLoaderHelper
import com.midero.novel.utils.ToastUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PurchaseHistoryAdapter(val context: Context) : RecyclerView.Adapter<PurchaseHistoryAdapter.VH>() {

    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(context)

    private val mData = mutableListOf<PurchaseBookRecard>()
    /**
     * A null list empties the adapter, and a full refresh is still posted.
     */
    fun setData(list: List<PurchaseBookRecard>?) {
        mData.clear()
        list?.let {
            mData.addAll(list)
        }
        notifyDataSetChanged()
    }

    fun addData(list: List<PurchaseBookRecard>?) {
        list?.let {
            mData.addAll(it)
            // The start index is the old size: with 10 rows, adding 3 makes the size 13, so the
            // insert starts at 10 with a count of 3. A null list changes nothing and posts no
            // notification.
            notifyItemRangeInserted(mData.size - list.size, list.size)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The adapter subscribes only while attached and unsubscribes on detach, which keeps the
        // register and unregister calls paired.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        EventBus.getDefault().unregister(this)
    }


    /**
     * Runs on the main thread because RecyclerView notifications must come from the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshCollection(event: RefreshCollectionListEvent) {
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bindData(mData[position])
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(mLayoutInflater.inflate(R.layout.item_tradehistory, parent, false))
    }


    inner class VH(itemView: View?) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var itemData: PurchaseBookRecard? = null
        var mCionNumTv: TextView? = itemView?.findViewById(R.id.mCionNumTv)
        var mBookNameTv: TextView? = itemView?.findViewById(R.id.mBookNameTv)
        var iv_book_icon: SimpleDraweeView? = itemView?.findViewById(R.id.iv_book_ic)
        var mPayTimeTv: TextView? = itemView?.findViewById(R.id.mPayTimeTv)
        var mRstAddShujiaTv: TextView? = itemView?.findViewById(R.id.tv_add_shujia)

        init {
            mRstAddShujiaTv?.setOnClickListener(this@VH)
        }


        override fun onClick(v: View?) {
            v?.let {
                when (v) {
                    mRstAddShujiaTv -> {
                        itemData?.let { data ->
                            if (!BookDownloadStore.contains(data.book_id!!)) {
                                BookDownloadStore.add(data)
                            } else {
                                ToastUtils.show("已加入书架")
                            }
                        }
                    }
                    else -> {}
                }
            }
        }

        fun bindData(payRecard: PurchaseBookRecard?) {
            payRecard?.let {
                // Keeps the bound record so onClick acts on the row currently shown. A null record
                // leaves the previous row's values in place.
                itemData = payRecard
                ImageLoaderHelper.load(iv_book_icon, it.cover)
                mBookNameTv?.text = it.book_name
                // Builds the cost string: coin "5" and ticket "0" give "-5书币   ". If both are "0",
                // the text is just "-".
                var tradeTv = "-"
                if (it.trade_coin != "0") {
                    tradeTv += "${it.trade_coin}书币   "
                }
                if (it.book_ticket != "0") {
                    tradeTv += "${it.book_ticket}书券"
                }
                mCionNumTv?.text = tradeTv
                mPayTimeTv?.text = it.create_at

                // The label and colour come from store membership at bind time, so they only
                // update after a rebind.
                if (BookDownloadStore.contains(it.book_id!!)) {
                    mRstAddShujiaTv?.text = "已加入"
                    mRstAddShujiaTv?.setTextColor(ResourcesCompat.getColor(context.resources, R.color.common_h3, context.theme))
                } else {
                    mRstAddShujiaTv?.text = "加书架"
                    mRstAddShujiaTv?.setTextColor(ResourcesCompat.getColor(context.resources, R.color.colorPrimary, context.theme))
                }
            }
        }
    }
}
