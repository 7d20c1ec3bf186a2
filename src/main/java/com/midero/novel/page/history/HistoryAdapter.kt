/*
 * Shows reading-history rows. setData or addData fill the list, and each bound row shows cover,
 * title, author and last read time, then checks BookDownloadStore to decide whether its shelf
 * button can still add the book. The shelf button and the row both turn the History into a
 * Books.Book with toBook: the button adds it to the store and the row opens the reader with it.
 * After an add, the row is rebound so the button reflects the new state.
 */
package com.midero.novel.page.history

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.midero.novel.R
import com.midero.novel.bean.Books
import com.midero.novel.bean.History
import com.midero.novel.cache.BookDownloadStore
import com.midero.novel.page.read.ReadActivity
import com.midero.novel.utils.ImageLoaderHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 阅读记录列表：点击一行继续阅读，右侧按钮把书加入书架。
 */
class HistoryAdapter(private val context: Context) : RecyclerView.Adapter<HistoryAdapter.VH>() {

    /**
     * Rows in display order. Only setData and addData change it, and each is followed by a full
     * refresh.
     */
    private val data = mutableListOf<History>()
    private val inflater = LayoutInflater.from(context)
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)

    /**
     * Replaces all rows. A null list leaves the adapter empty.
     */
    fun setData(list: List<History>?) {
        data.clear()
        list?.let { data.addAll(it) }
        notifyDataSetChanged()
    }

    /**
     * Appends after the current rows. A null list adds nothing but still refreshes.
     */
    fun addData(list: List<History>?) {
        list?.let { data.addAll(it) }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(inflater.inflate(R.layout.item_history, parent, false))

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(data[position])
    }

    /** The shelf and the reader take a Books.Book; a history row carries the same fields. */
    private fun toBook(history: History): Books.Book = Books.Book().apply {
        book_id = history.book_id
        book_name = history.book_name
        author = history.author
        cate_name = history.cate_name
        cover = history.cover
        intro = history.intro
        // A missing status becomes 0.
        status = history.status ?: 0
        read_time = history.read_time
    }

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val coverIv: SimpleDraweeView = itemView.findViewById(R.id.iv_history_cover)
        private val nameTv: TextView = itemView.findViewById(R.id.tv_history_name)
        private val authorTv: TextView = itemView.findViewById(R.id.tv_history_author)
        private val timeTv: TextView = itemView.findViewById(R.id.tv_history_time)
        private val shelfTv: TextView = itemView.findViewById(R.id.tv_history_shelf)

        fun bind(history: History) {
            ImageLoaderHelper.load(coverIv, history.cover)
            nameTv.text = history.book_name
            authorTv.text = history.author
            // read_time is in seconds.
            timeTv.text = timeFormat.format(Date(history.read_time * 1000))
            // A row without a book_id counts as not on the shelf, so its button stays enabled.
            val onShelf = history.book_id != null && BookDownloadStore.contains(history.book_id)
            shelfTv.text = if (onShelf) "已在书架" else "加入书架"
            shelfTv.isEnabled = !onShelf
            // Listeners are set again on every bind because a holder is reused for other rows.
            shelfTv.setOnClickListener {
                BookDownloadStore.add(toBook(history))
                // Rebinding this row runs the BookDownloadStore check again, so the button
                // switches to 已在书架 and is disabled.
                notifyItemChanged(adapterPosition)
            }
            itemView.setOnClickListener {
                ReadActivity.start(context, toBook(history))
            }
        }
    }
}
