package com.midero.novel.page.userPrefs

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.bean.MyselfCateResp

/**
 * The categories offered for the reading preferences, three a row; a tap selects or unselects
 * one. Categories the user chose before (is_select 1) start selected.
 */
class CateSelectAdapter(private val context: Context, recyclerView: RecyclerView) :
        RecyclerView.Adapter<CateSelectAdapter.CateViewHolder>() {

    private val cates = mutableListOf<MyselfCateResp.SelectedCate>()
    private val selected = mutableListOf<MyselfCateResp.SelectedCate>()

    /** The selected categories, in the order they are listed; a copy. */
    val selectedCates: List<MyselfCateResp.SelectedCate>
        get() = cates.filter { it in selected }

    init {
        recyclerView.layoutManager = GridLayoutManager(context, SPAN_COUNT)
    }

    fun setData(data: List<MyselfCateResp.SelectedCate>?) {
        cates.clear()
        selected.clear()
        data?.let { cates.addAll(it) }
        selected.addAll(cates.filter { it.is_select == 1 })
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CateViewHolder =
            CateViewHolder(LayoutInflater.from(context).inflate(R.layout.item_cate_select, parent, false))

    override fun onBindViewHolder(holder: CateViewHolder, position: Int) {
        holder.bind(cates[position])
    }

    override fun getItemCount(): Int = cates.size

    inner class CateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.tv_cate_name)
        private var cate: MyselfCateResp.SelectedCate? = null

        init {
            itemView.setOnClickListener {
                val item = cate ?: return@setOnClickListener
                if (!selected.remove(item)) selected.add(item)
                notifyItemChanged(adapterPosition)
            }
        }

        fun bind(item: MyselfCateResp.SelectedCate) {
            cate = item
            nameView.text = item.cate_name
            // The background and text colors are state lists on the selected state.
            nameView.isSelected = item in selected
        }
    }

    companion object {
        private const val SPAN_COUNT = 3
    }
}
