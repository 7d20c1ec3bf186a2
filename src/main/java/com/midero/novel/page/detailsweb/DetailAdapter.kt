/*
 * A list adapter holding an optional header view and a catalog. Position 0 is the header once one
 * is set, and every later position maps to chapters[position - headerCount()]. updateData replaces
 * the chapters and the book together. A chapter row reads the book when tapped and passes it with
 * the chapter index to ReadXActivity.start.
 */
package com.midero.novel.page.detailsweb

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.bean.BookCatalogs
import com.midero.novel.bean.Books
import com.midero.novel.page.readx.ReadXActivity

/**
 * The web book detail's list: its header, then the catalog, one row a chapter; a row opens the
 * web-source reader at that chapter.
 */
class DetailAdapter(private val context: Context, rv: RecyclerView, bookId: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var headerView: View? = null
    private var chapters: List<BookCatalogs.BookCatalog> = emptyList()
    private var book: Books.Book? = null

    init {
        // Constructing the adapter sets the RecyclerView's layout manager as a side effect.
        rv.layoutManager = LinearLayoutManager(context)
    }

    fun addHeaderView(view: View) {
        headerView = view
        notifyDataSetChanged()
    }

    fun updateData(list: List<BookCatalogs.BookCatalog>?, book: Books.Book?) {
        // A null list shows no chapter rows, leaving only the header if there is one.
        chapters = list ?: emptyList()
        this.book = book
        notifyDataSetChanged()
    }

    /**
     * Either 0 or 1, and it shifts every chapter position; for example, with a header and 20
     * chapters getItemCount is 21 and position 5 shows chapters[4].
     */
    private fun headerCount() = if (headerView == null) 0 else 1

    override fun getItemViewType(position: Int): Int = if (position < headerCount()) TYPE_HEADER else TYPE_CHAPTER

    override fun getItemCount(): Int = headerCount() + chapters.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_HEADER) {
            // The !! holds because TYPE_HEADER is only returned while headerView is non-null; an
            // anonymous holder is enough since the header binds nothing.
            object : RecyclerView.ViewHolder(headerView!!) {}
        } else {
            ChapterVH(LayoutInflater.from(context).inflate(R.layout.item_detail_catalog, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ChapterVH) {
            holder.bind(chapters[position - headerCount()])
        }
    }

    inner class ChapterVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameTv = itemView.findViewById<TextView>(R.id.tv_catalog_name)
        private val vipTv = itemView.findViewById<TextView>(R.id.tv_catalog_vip)

        fun bind(chapter: BookCatalogs.BookCatalog) {
            nameTv.text = chapter.name
            vipTv.visibility = if (chapter.hasReadPermission()) View.GONE else View.VISIBLE
            // The listener is replaced on every bind so a reused row opens its current chapter;
            // book is read at tap time, so it is whatever the last updateData passed, possibly
            // null.
            itemView.setOnClickListener {
                ReadXActivity.start(context, book, chapter.index)
            }
        }
    }

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_CHAPTER = 1
    }
}
