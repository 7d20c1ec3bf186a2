/*
 * Lists a book's chapters and colours each name by state. The chapter being read comes first in
 * priority, then chapters with a cache file, then the rest; VIP chapters show a lock. setData sets
 * the book id used for the cache lookups along with the current chapter and the list. A tap passes
 * the dialog and the chapter's index to onChapterSelected, so the owner can jump to it and close
 * the dialog. getCurrentPosition lets the owner scroll to the current row.
 */
package com.midero.novel.page.read.catalog

import android.app.Dialog
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.bean.BookCatalogs
import com.midero.novel.cache.CacheManager

/**
 * The reader's chapter list: marks the chapter being read, shows the chapters cached on disk
 * darker and locks the VIP chapters not bought. A tap hands the dialog and the chapter number on.
 */
class CatalogAdapter(context: Context, private val dialog: Dialog) : RecyclerView.Adapter<CatalogAdapter.ChapterVH>() {

    private val inflater = LayoutInflater.from(context)
    /**
     * Colours are read once at construction, not on each bind.
     */
    private val currentColor = context.resources.getColor(R.color.catalog_current_e)
    private val cachedColor = context.resources.getColor(R.color.catalog_cached_e)
    private val normalColor = context.resources.getColor(R.color.catalog_normal_e)

    private var bookId = 0
    /**
     * A chapter number matched against BookCatalog.index, not a list position.
     */
    private var currentChapter = 1
    private var chapters: List<BookCatalogs.BookCatalog> = ArrayList()

    var onChapterSelected: ((Dialog, Int) -> Unit)? = null

    /**
     * Example: book 12, chapter 5 colours the row whose index is 5 as current, and looks up cache
     * files under book 12.
     */
    fun setData(bookId: Int, currentChapter: Int, list: List<BookCatalogs.BookCatalog>) {
        this.bookId = bookId
        this.currentChapter = currentChapter
        this.chapters = list
        notifyDataSetChanged()
    }

    /**
     * Rebinds all rows, since the old and the new current rows both change colour.
     */
    fun setCurrentChapter(chapter: Int) {
        currentChapter = chapter
        notifyDataSetChanged()
    }

    /**
     * The list position of the chapter being read, or -1 when it is not in the list.
     */
    fun getCurrentPosition(): Int = chapters.indexOfFirst { it.index == currentChapter }

    override fun getItemCount(): Int = chapters.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChapterVH =
            ChapterVH(inflater.inflate(R.layout.item_read_catalog_e, parent, false))

    override fun onBindViewHolder(holder: ChapterVH, position: Int) {
        holder.bind(chapters[position])
    }

    inner class ChapterVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameTv: TextView = itemView.findViewById(R.id.tv_chapter_name)
        private val lockIv: ImageView = itemView.findViewById(R.id.iv_chapter_lock)
        private var chapter: BookCatalogs.BookCatalog? = null

        init {
            itemView.setOnClickListener {
                // The chapter index, not the adapter position, is passed on.
                chapter?.let { onChapterSelected?.invoke(dialog, it.index) }
            }
        }

        fun bind(item: BookCatalogs.BookCatalog) {
            chapter = item
            nameTv.text = item.name
            // The current chapter takes the current colour even when it is cached too.
            nameTv.setTextColor(when {
                item.index == currentChapter -> currentColor
                // Does a cache file lookup for each bound row.
                CacheManager.getInstance().getChapterFile(bookId, item.index) != null -> cachedColor
                else -> normalColor
            })
            // The lock shows only for isvip 1, whether or not the chapter was bought.
            lockIv.visibility = if (item.isvip == 1) View.VISIBLE else View.GONE
        }
    }
}
