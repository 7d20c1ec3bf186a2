/*
 * Keeps an in-memory list of BookListSquare items: setData replaces it and redraws every row,
 * while appendData adds to the end and reports only the inserted range. Each VH shows one item's
 * title, description, counts and up to three covers, and keeps that item so a click opens
 * BookListDetailActivity with the item's id.
 */
package com.midero.novel.page.booklist

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.midero.novel.R
import com.midero.novel.bean.BookListSquare
import com.midero.novel.page.booklistdetail.BookListDetailActivity
import com.midero.novel.utils.ImageLoaderHelper
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_booklist_s.*

/**
 * The shared book lists of the square; a row opens its list.
 */
class BookListSquareAdapter(private val context: Activity) : RecyclerView.Adapter<BookListSquareAdapter.VH>() {

    private val mData = mutableListOf<BookListSquare>()

    fun setData(list: List<BookListSquare>?) {
        mData.clear()
        list?.let { mData.addAll(it) }
        notifyDataSetChanged()
    }

    fun appendData(list: List<BookListSquare>?) {
        // Null or empty input returns early, so no empty insert is reported. Example: 20 items
        // plus 10 new ones reports positions 20 to 29.
        if (list == null || list.isEmpty()) return
        val start = mData.size
        mData.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(LayoutInflater.from(context).inflate(R.layout.item_booklist_s, parent, false))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bindData(mData[position])
    }

    override fun getItemCount(): Int = mData.size

    inner class VH(override val containerView: View) : RecyclerView.ViewHolder(containerView),
            View.OnClickListener, LayoutContainer {
        /**
         * Set by bindData; stays null until the first bind, so a click before then does nothing.
         */
        private var itemData: BookListSquare? = null

        init {
            containerView.setOnClickListener(this)
        }

        fun bindData(data: BookListSquare) {
            itemData = data
            mBookListName.text = data.title
            mBookListDes.text = data.content
            mBookNumTv.text = "${data.book_count}本"
            mBookAddNumTv.text = "${data.collect_num}收藏"
            // getOrNull returns null for a missing index or a null cover list; with two covers,
            // the third image gets null.
            ImageLoaderHelper.load(iv_book_cover_1, data.cover?.getOrNull(0))
            ImageLoaderHelper.load(iv_book_cover_2, data.cover?.getOrNull(1))
            ImageLoaderHelper.load(iv_book_cover_3, data.cover?.getOrNull(2))
        }

        override fun onClick(v: View?) {
            // A null id skips the call; otherwise BookListDetailActivity is called with the
            // activity and the id.
            itemData?.id?.let { BookListDetailActivity(context, it) }
        }
    }
}
