/*
 * Lists the books of one rank, with each row's position as its rank number. setData replaces the
 * list, while addData appends a page and announces only the inserted range. Each row remembers its
 * book so that a click opens BookDetailActivity with that book's book_id.
 */
package com.midero.novel.page.main.paihang

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.midero.novel.R
import com.midero.novel.bean.Books
import com.midero.novel.page.detail.BookDetailActivity
import com.midero.novel.utils.ImageLoaderHelper

/**
 * The books of the chosen rank, numbered in order; a row opens the book's detail.
 */
class BangdanBookAdapter(private val context: Context) : RecyclerView.Adapter<BangdanBookAdapter.VH>() {

    private val mData = mutableListOf<Books.Book>()

    /**
     * A null list leaves the adapter empty.
     */
    fun setData(list: List<Books.Book>?) {
        mData.clear()
        list?.let { mData.addAll(it) }
        notifyDataSetChanged()
    }

    fun addData(list: List<Books.Book>) {
        // Example: with 20 books, adding 10 notifies positions 20 to 29. Earlier rows are not
        // rebound and keep their numbers.
        val start = mData.size
        mData.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(LayoutInflater.from(context).inflate(R.layout.item_rank_book, parent, false))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bindData(mData[position], position)
    }

    override fun getItemCount(): Int = mData.size

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val coverSv: SimpleDraweeView = itemView.findViewById(R.id.sv_book_cover)
        private val rankTv: TextView = itemView.findViewById(R.id.tv_book_rank)
        private val nameTv: TextView = itemView.findViewById(R.id.tv_book_name)
        private val authorTv: TextView = itemView.findViewById(R.id.tv_book_author)
        private val introTv: TextView = itemView.findViewById(R.id.tv_book_intro)
        private var itemData: Books.Book? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bindData(book: Books.Book, position: Int) {
            itemData = book
            ImageLoaderHelper.load(coverSv, book.cover)
            // The rank is the position plus one, so the first row shows 1.
            rankTv.text = "${position + 1}"
            nameTv.text = book.book_name
            authorTv.text = book.author
            introTv.text = book.intro
        }

        override fun onClick(v: View?) {
            // A click before the first bind does nothing.
            val book = itemData ?: return
            // The adapter's context must be an Activity for this cast.
            BookDetailActivity.start(context as Activity, book.book_id)
        }
    }
}
