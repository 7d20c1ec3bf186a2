package com.midero.novel.page.vip.vipbookstore

import android.app.Activity
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.bean.BookSType

/**
 * The book store's category chips (four to a row); the chosen one is drawn in the highlight colour.
 */
class BookSTypeAdapter(private val context: Activity) : RecyclerView.Adapter<BookSTypeAdapter.TypeVH>() {

    interface OnTypeSelectListener {
        fun onTypeSelect(typeId: Int, cate_name: String)
    }

    private val types = ArrayList<BookSType>()
    private var listener: OnTypeSelectListener? = null

    /** Index of the highlighted chip in the shown list, -1 for none ("全部"). */
    var selectedPosition = -1

    fun setOnTypeSelectListener(listener: OnTypeSelectListener) {
        this.listener = listener
    }

    /** Shows these types in place of the ones shown; the list is copied. */
    fun setTypes(list: List<BookSType>) {
        types.clear()
        types.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeVH {
        return TypeVH(LayoutInflater.from(context).inflate(R.layout.item_book_stype, parent, false))
    }

    override fun getItemCount(): Int = types.size

    override fun onBindViewHolder(holder: TypeVH, position: Int) {
        holder.nameTv.text = types[position].name
        holder.nameTv.setTextColor(Color.parseColor(if (position == selectedPosition) "#5297F7" else "#252525"))
    }

    inner class TypeVH(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val nameTv: TextView = itemView.findViewById(R.id.mTypeNameTv)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            selectedPosition = position
            notifyDataSetChanged()
            listener?.onTypeSelect(types[position].id, types[position].name)
        }
    }
}
