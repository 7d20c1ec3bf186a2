/*
 * Lists recommended books as cover and name. setData replaces the whole list, and each holder
 * keeps the book it last bound, so a tap opens that book's detail screen. The adapter holds an
 * Activity because it passes it on when it starts that screen.
 */
package com.midero.novel.page.main.shujia.signrecommend

import android.app.Activity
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
 * The books recommended after signing in, cover and name; a book opens its detail.
 */
class SignRecommendBookAdapter(private val context: Activity) :
        RecyclerView.Adapter<SignRecommendBookAdapter.VH>() {

    private val mData = mutableListOf<Books.Book>()

    /**
     * Null clears the list. The elements are copied into mData, so later changes to the caller's
     * list do not reach the adapter.
     */
    fun setData(list: List<Books.Book>?) {
        mData.clear()
        list?.let { mData.addAll(it) }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(LayoutInflater.from(context).inflate(R.layout.item_sign_recommend_book, parent, false))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bindData(mData[position])
    }

    override fun getItemCount(): Int = mData.size

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val coverSv: SimpleDraweeView = itemView.findViewById(R.id.sv_book_cover)
        private val nameTv: TextView = itemView.findViewById(R.id.tv_book_name)
        /**
         * Holders are reused for other rows, so the click reads the book from the last bind, not
         * from a position.
         */
        private var itemData: Books.Book? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bindData(book: Books.Book) {
            itemData = book
            ImageLoaderHelper.load(coverSv, book.cover)
            nameTv.text = book.book_name
        }

        override fun onClick(v: View?) {
            // A holder that was never bound ignores the tap.
            val book = itemData ?: return
            BookDetailActivity.start(context, book.book_id)
        }
    }
}
