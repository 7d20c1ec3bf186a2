package com.midero.novel.page.weeklydetail

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.midero.novel.R
import com.midero.novel.bean.Books
import com.midero.novel.bean.WeeklyRecommendResp
import com.midero.novel.page.detail.BookDetailActivity
import com.midero.novel.utils.ImageLoaderHelper

/**
 * 每周推荐的书：点击一本打开详情。
 */
class WeeklyRecomendAdapter(private val activity: Activity) : RecyclerView.Adapter<WeeklyRecomendAdapter.VH>() {

    private val books = mutableListOf<Books.Book>()

    fun setData(recommend: WeeklyRecommendResp.WeeklyRecommend?) {
        books.clear()
        recommend?.book?.let { books.addAll(it) }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(activity).inflate(R.layout.item_book_info, parent, false))

    override fun getItemCount(): Int = books.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(books[position])
    }

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val coverIv: SimpleDraweeView = itemView.findViewById(R.id.iv_book_icon)
        private val titleTv: TextView = itemView.findViewById(R.id.tv_book_title)
        private val authorTv: TextView = itemView.findViewById(R.id.tv_book_author)
        private val introTv: TextView = itemView.findViewById(R.id.tv_book_intro)
        private val cateTv: TextView = itemView.findViewById(R.id.tv_book_cate_name)
        private val statusTv: TextView = itemView.findViewById(R.id.tv_book_status)

        fun bind(book: Books.Book) {
            ImageLoaderHelper.load(coverIv, book.cover)
            titleTv.text = book.book_name
            authorTv.text = book.author
            introTv.text = book.intro
            cateTv.text = book.cate_name
            statusTv.text = if (book.status == 0) "连载" else "完结"
            itemView.setOnClickListener { BookDetailActivity.start(activity, book.book_id) }
        }
    }
}
