/*
 * Shows the details of one book list in a RecyclerView: a single header row for the list, then one
 * row per book. setData fills XList with the header under TYPE_HEADER and each book under
 * TYPE_DATA. The adapter reads each position's type and item back from XList to pick and bind a
 * HeaderVH or a DataVH. The header's collect icon asks NovelApi to flip the favorite state, and
 * the row is redrawn only after the server confirms. Tapping a book row opens BookDetailActivity,
 * so context must be an Activity.
 */
package com.midero.novel.page.booklistdetail

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.Base
import com.midero.novel.bean.BookListDetail
import com.midero.novel.bean.Books
import com.midero.novel.manager.UserManager
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.page.detail.BookDetailActivity
import com.midero.novel.page.login.LoginActivity
import com.midero.novel.utils.ImageLoaderHelper
import com.midero.novel.utils.ToastUtils
import com.midero.novel.utils.XList
import com.umeng.analytics.MobclickAgent
import kotlinx.android.extensions.LayoutContainer

class BookListDetailAdapter(var context: Context, var bookListId: Int) : RecyclerView.Adapter<BookListDetailAdapter.BaseVH>() {

    companion object {
        /**
         * Type tags stored with each XList entry; onCreateViewHolder gives a DataVH to every type
         * other than TYPE_HEADER.
         */
        const val TYPE_HEADER = 1
        const val TYPE_DATA = 2
    }

    private val mData = XList()
    private val mLayoutInflater = LayoutInflater.from(context)


    /**
     * bindData checks the item's class itself, so an item of the wrong kind leaves the row as it
     * was.
     */
    override fun onBindViewHolder(holder: BaseVH, position: Int) {
        holder.bindData(mData.getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        return when (viewType) {
            TYPE_HEADER -> {
                HeaderVH(mLayoutInflater.inflate(R.layout.item_book_list_detail_header, parent, false))
            }
            else -> {
                DataVH(mLayoutInflater.inflate(R.layout.item_book_list_detail_data, parent, false))
            }
        }
    }

    /**
     * Replaces every row, and null leaves zero rows. A list with 3 books gives 4 rows: the header
     * first, then the books in order.
     */
    fun setData(data: BookListDetail?) {
        mData.clear()
        if (data != null) {
            mData.add(TYPE_HEADER, data)
            mData.addAll(TYPE_DATA, data.book)
        }
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int = mData.getItemType(position)


    override fun getItemCount(): Int = mData.size()

    /**
     * Each holder is its own click listener, so a subclass passes `this` to the views it makes
     * clickable.
     */
    abstract class BaseVH(override val containerView: View?) : RecyclerView.ViewHolder(containerView), View.OnClickListener, LayoutContainer {
        abstract fun bindData(any: Any?)
    }

    inner class HeaderVH(containerView: View?) : BaseVH(containerView) {

        /**
         * Held so that onClick can read and change the favorite state of the list this row is
         * showing.
         */
        var itemData: BookListDetail? = null

        init {
            // The collect icon is the only clickable view in the header; containerView is never
            // null because onCreateViewHolder always inflates one.
            containerView!!.findViewById<ImageView>(R.id.headerCollectIv).setOnClickListener(this)
        }

        override fun bindData(any: Any?) {
            if (any !is BookListDetail) return
            itemData = any
            itemView.findViewById<TextView>(R.id.headerTitleTv).text = any.title
            itemView.findViewById<TextView>(R.id.headerDesc1Tv).text = "共${any.book_count}本，创建于${any.create_at}"
            itemView.findViewById<TextView>(R.id.headerDesc2Tv).text = any.content
            ImageLoaderHelper.load(itemView.findViewById<SimpleDraweeView>(R.id.headerAuthorIv), any.avatar)
            itemView.findViewById<TextView>(R.id.headerAuthorNameTv).text = any.nickname            //收藏状态
            // A favorite value of 1 shows the collected icon, and any other value shows the
            // uncollected one.
            if (any.favorite == 1) {
                itemView.findViewById<ImageView>(R.id.headerCollectIv).setImageResource(R.drawable.book_list_collected)
            } else {
                itemView.findViewById<ImageView>(R.id.headerCollectIv).setImageResource(R.drawable.book_list_collect)
            }
            when (any.vip_st) {
                0 -> itemView.findViewById<ImageView>(R.id.headerVipState).setImageResource(R.drawable.ic_vip_no_open)
                1 -> itemView.findViewById<ImageView>(R.id.headerVipState).setImageResource(R.drawable.ic_vip_open)
                2 -> itemView.findViewById<ImageView>(R.id.headerVipState).setImageResource(R.drawable.ic_svip_open)
            }
        }

        /**
         * cb gets true only when the call succeeds with a non-null Base whose code is 200; a
         * failed call gives false.
         */
        private fun favorBookList(id: Int, status: Int, cb: ((Boolean) -> Unit)?) {
            NovelApi.getInstance().favorBookList(id, status, 0).subscribe(object : EmptyResultSubscriber<Base>() {
                override fun onSuccess(t: Base?) {
                    cb?.invoke(t != null && t.code == 200)
                }

                override fun onFailure(reason: String?) {
                    cb?.invoke(false)
                }
            })
        }

        override fun onClick(v: View?) {
            // A user who is not logged in is sent to the login screen, and no request is made.
            if (!UserManager.isLogin()) {
                LoginActivity.start(context as Activity)
                return
            }
            itemData?.let { item ->
                val id = item.id ?: 1
                // Toggle: a collected list (1) is sent 0, and any other value is sent 1.
                val newStatus = if (itemData?.favorite == 1) 0 else 1
                favorBookList(id, newStatus) { result: Boolean ->
                    if (result) {
                        // The local value changes only after the server confirms.
                        // notifyItemChanged rebinds the header, so bindData swaps the icon to
                        // match.
                        item.favorite = newStatus
                        notifyItemChanged(adapterPosition)

                        if (newStatus == 1) {
                            ToastUtils.show("收藏成功")
                            MobclickAgent.onEvent(context, "25", "$bookListId")
                        } else {
                            ToastUtils.show("取消成功")
                            MobclickAgent.onEvent(context, "26", "$bookListId")
                        }
                    } else if (newStatus == 1) {
                        // The failure message depends on which way the toggle was going, and the
                        // held favorite value is left unchanged.
                        ToastUtils.show("收藏失败，请检查网络")
                    } else {
                        ToastUtils.show("取消失败，请检查网络")

                    }
                }

            }
        }
    }

    inner class DataVH(containerView: View?) : BaseVH(containerView) {
        var itemData: Books.Book? = null

        init {
            containerView?.setOnClickListener(this)
        }

        override fun bindData(any: Any?) {
            if (any !is Books.Book) return
            itemData = any
            ImageLoaderHelper.load(itemView.findViewById<SimpleDraweeView>(R.id.dataBookCoverIv), any.cover)
            itemView.findViewById<TextView>(R.id.dataBookNameTv).text = any.book_name
            itemView.findViewById<TextView>(R.id.dataBookAuthorTv).text = any.author
            // Size is shown with the 万 suffix, so a size of 35 reads "35万".
            itemView.findViewById<TextView>(R.id.dataBookSizeTv).text = "${itemData?.size}万"
            itemView.findViewById<TextView>(R.id.dataBookIntroTv).text = any.intro
            itemView.findViewById<TextView>(R.id.dataBookCateTv).text = itemData?.cate_name
            // INVISIBLE rather than GONE keeps the category's space in the layout when the name is
            // null or empty.
            if (TextUtils.isEmpty(itemData?.cate_name)) {
                itemView.findViewById<TextView>(R.id.dataBookCateTv).visibility = View.INVISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.dataBookCateTv).visibility = View.VISIBLE
            }
            // Only status 0 shows as ongoing; every other value, null included, shows as finished.
            if (itemData?.status == 0) {
                itemView.findViewById<TextView>(R.id.dataBookStatusTv).text = "连载"
            } else {
                itemView.findViewById<TextView>(R.id.dataBookStatusTv).text = "完结"
            }
        }

        /**
         * A row that has not been bound has no itemData, so a click on it does nothing.
         */
        override fun onClick(v: View?) {
            itemData?.let {
                // The event label joins the list id and the book id, so list 12 and book 345 give
                // "书单12书345".
                MobclickAgent.onEvent(context, "27", "书单"+bookListId+ "书"+itemData?.book_id)
                BookDetailActivity.start(context as Activity, it.book_id)
            }
        }
    }
}
