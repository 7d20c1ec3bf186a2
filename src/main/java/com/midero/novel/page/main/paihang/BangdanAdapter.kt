/*
 * Shows ranking categories in a RecyclerView and tracks the selected one by its type value, not by
 * its position. setData replaces the list and, if nothing is selected yet, picks the first item's
 * type. bindData highlights each row whose type matches the selection. A click stores that row's
 * type, calls the select listener, redraws every row and logs an analytics event. Callers read the
 * choice through getSelectedType, usually from inside the listener.
 */
package com.midero.novel.page.main.paihang

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.bean.Bangdans
import com.umeng.analytics.MobclickAgent

class BangdanAdapter(private val context: Context) :
        RecyclerView.Adapter<BangdanAdapter.BangdanViewHolder>() {

    private val layoutInflater = LayoutInflater.from(context)
    private val data = mutableListOf<Bangdans.Bangdan>()

    /**
     * -1 means nothing is selected; once a real type is stored, later setData calls keep it even
     * if the new list has no item of that type.
     */
    private var currentType = -1

    fun getSelectedType(): Int = currentType

    private var onSelectListener: (() -> Unit)? = null


    /**
     * A null list empties the adapter but leaves currentType unchanged.
     */
    fun setData(list: List<Bangdans.Bangdan>?) {
        data.clear()
        if (list != null) {
            data.addAll(list)
            // 默认选中一个
            if (currentType == -1 && data.size > 0) {
                // Example: loading [typeA, typeB] while currentType is still -1 selects typeA.
                currentType = data[0].type
            }
        }
        notifyDataSetChanged()
    }

    fun setOnSelectListener(l: () -> Unit) {
        onSelectListener = l
    }

    override fun onBindViewHolder(holder: BangdanViewHolder, position: Int) {
        holder.bindData(data[position])
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BangdanViewHolder {
        return BangdanViewHolder(layoutInflater.inflate(R.layout.item_bangdan_cate, parent, false))
    }

    inner class BangdanViewHolder(view: View?) : RecyclerView.ViewHolder(view), View.OnClickListener {

        private val textView = view?.findViewById<TextView>(R.id.tv_bd)
        private val leaderView = view?.findViewById<View>(R.id.view_leader)

        var itemData: Bangdans.Bangdan? = null

        init {
            view?.setOnClickListener(this)
        }

        fun bindData(data: Bangdans.Bangdan?) {
            itemData = data
            itemData?.let {
                textView?.text = it.name
                // Rows are compared by type, so two items that share a type are both highlighted.
                if (it.type == currentType) {
                    leaderView?.setBackgroundResource(R.color.linkBlue)
                    itemView?.isSelected = true
                } else {
                    leaderView?.setBackgroundResource(android.R.color.transparent)
                    itemView?.isSelected = false
                }
            }
        }

        override fun onClick(view: View?) {
            itemData?.let {
                // currentType is set before the listener runs, so getSelectedType already returns
                // the new value inside it; notifyDataSetChanged then rebinds all rows to clear the
                // old highlight.
                currentType = it.type
                onSelectListener?.invoke()
                notifyDataSetChanged()

                MobclickAgent.onEvent(context, "3", itemData?.name)
            }
        }
    }
}
