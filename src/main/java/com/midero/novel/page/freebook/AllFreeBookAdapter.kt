/*
 * Renders either book rows or a single no-data row, chosen by whether mData is empty, and a loaded
 * flag keeps the list blank until the first setData. getItemCount, getItemViewType and
 * onBindViewHolder all branch on mData.isEmpty(). The lone no-data position therefore binds null,
 * and every other position binds mData[position]. Tapping a book opens BookDetailActivity with its
 * id.
 */
package com.midero.novel.page.freebook

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.midero.novel.R
import com.midero.novel.bean.Books
import com.midero.novel.commonViews.NoDataView
import com.midero.novel.page.detail.BookDetailActivity
import com.midero.novel.utils.ImageLoaderHelper

/**
 * All free books, one row each; a book opens its detail. With no books the list shows one
 * no-data row.
 */
class AllFreeBookAdapter(val context: Activity) : RecyclerView.Adapter<AllFreeBookAdapter.BaseVH>() {

    /**
     * Per-instance view-type constants; onCreateViewHolder only needs them to differ.
     */
    private val TYPE_BOOK = 1
    private val TYPE_NO_DATA = 2

    private val mData = mutableListOf<Books.Book>()
    // Nothing, not even the no-data row, shows before the first setData.
    private var loaded = false

    /**
     * Replaces the list; null or empty shows the no-data row.
     */
    fun setData(list: List<Books.Book>?) {
        // Set even for a null or empty list, which is what lets getItemCount report the no-data
        // row.
        loaded = true
        mData.clear()
        list?.let { mData.addAll(it) }
        notifyDataSetChanged()
    }

    /**
     * Appends a further page; null adds nothing.
     */
    fun addData(list: List<Books.Book>?) {
        if (list == null || list.isEmpty()) return
        val start = mData.size
        mData.addAll(list)
        // Going from empty replaces the no-data row with books, which a range insert can't
        // express, so the whole list is notified. For example, 0 books plus 20 calls
        // notifyDataSetChanged, while 20 plus 20 calls notifyItemRangeInserted(20, 20).
        if (start == 0) notifyDataSetChanged() else notifyItemRangeInserted(start, list.size)
    }

    /**
     * Before setData the count is 0; after it, an empty list gives 1 (the no-data row) and
     * otherwise the number of books.
     */
    override fun getItemCount(): Int = if (mData.isEmpty()) (if (loaded) 1 else 0) else mData.size

    /**
     * The position isn't needed, because every row shares one type at any given time.
     */
    override fun getItemViewType(position: Int): Int = if (mData.isEmpty()) TYPE_NO_DATA else TYPE_BOOK

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        val inflater = LayoutInflater.from(context)
        return if (viewType == TYPE_BOOK) {
            BookVH(inflater.inflate(R.layout.item_book_info, parent, false))
        } else {
            NoDataVH(inflater.inflate(R.layout.item_no_data, parent, false))
        }
    }

    override fun onBindViewHolder(holder: BaseVH, position: Int) {
        // The no-data row receives null, while book rows get their own item.
        holder.bindData(if (mData.isEmpty()) null else mData[position])
    }

    abstract class BaseVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bindData(book: Books.Book?)
    }

    inner class NoDataVH(itemView: View) : BaseVH(itemView) {
        /**
         * item_no_data's root view must be a NoDataView, or this cast throws.
         */
        override fun bindData(book: Books.Book?) {
            (itemView as NoDataView).setText("暂无免费书籍")
        }
    }

    inner class BookVH(itemView: View) : BaseVH(itemView), View.OnClickListener {
        private val iconIv: SimpleDraweeView = itemView.findViewById(R.id.iv_book_icon)
        private val nameTv: TextView = itemView.findViewById(R.id.tv_book_title)
        private val authorTv: TextView = itemView.findViewById(R.id.tv_book_author)
        private val introTv: TextView = itemView.findViewById(R.id.tv_book_intro)
        private val cateTv: TextView = itemView.findViewById(R.id.tv_book_cate_name)
        private val statusTv: TextView = itemView.findViewById(R.id.tv_book_status)
        private val sizeTv: TextView = itemView.findViewById(R.id.tv_book_size)
        private var itemData: Books.Book? = null

        init {
            itemView.setOnClickListener(this)
        }

        override fun bindData(book: Books.Book?) {
            // A null book returns before the assignment, so the holder keeps its previous item and
            // content.
            itemData = book ?: return
            ImageLoaderHelper.load(iconIv, book.cover)
            nameTv.text = book.book_name
            authorTv.text = book.author
            introTv.text = book.intro
            // For example, a size of 35 shows as 35万.
            sizeTv.text = "${book.size}万"
            cateTv.text = book.cate_name
            // INVISIBLE keeps the category's space, so the row's layout doesn't shift when the
            // name is missing.
            cateTv.visibility = if (TextUtils.isEmpty(book.cate_name)) View.INVISIBLE else View.VISIBLE
            // Status 0 reads 连载, and any other value reads 完结.
            statusTv.text = if (book.status == 0) "连载" else "完结"
        }

        override fun onClick(v: View?) {
            val book = itemData ?: return
            // A null book_id opens the detail page with id 0.
            BookDetailActivity.start(context, book.book_id ?: 0)
        }
    }
}
