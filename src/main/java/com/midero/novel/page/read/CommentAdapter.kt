/*
 * Lists the open book's bookmarks by title and marked line. Each holder keeps the bookmark it last
 * bound, and a tap passes that bookmark to onItemClickListener, which the owner sets. setData
 * swaps in the caller's list itself, so the adapter reads whatever that list holds.
 */
package com.midero.novel.page.read

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.bean.support.BookMarkBean

/**
 * The bookmarks of the open book in the reader's bookmark panel: chapter title and the marked
 * line. A tap hands the bookmark on.
 */
class CommentAdapter(context: Context) : RecyclerView.Adapter<CommentAdapter.MarkVH>() {

    private val inflater = LayoutInflater.from(context)
    private var marks: List<BookMarkBean> = ArrayList()

    /**
     * Left null, taps do nothing.
     */
    var onItemClickListener: ((BookMarkBean) -> Unit)? = null

    fun setData(list: List<BookMarkBean>) {
        marks = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = marks.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MarkVH =
            MarkVH(inflater.inflate(R.layout.item_read_mark_e, parent, false))

    override fun onBindViewHolder(holder: MarkVH, position: Int) {
        holder.bind(marks[position])
    }

    inner class MarkVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleTv: TextView = itemView.findViewById(R.id.tv_mark_title)
        private val descTv: TextView = itemView.findViewById(R.id.tv_mark_desc)
        /**
         * Holders are reused, so the click reads this field, set on each bind, rather than a
         * position.
         */
        private var mark: BookMarkBean? = null

        init {
            itemView.setOnClickListener {
                // A holder not yet bound has a null mark and ignores the tap.
                mark?.let { onItemClickListener?.invoke(it) }
            }
        }

        fun bind(item: BookMarkBean) {
            mark = item
            titleTv.text = item.title
            descTv.text = item.desc
        }
    }
}
