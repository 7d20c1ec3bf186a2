/*
 * Feeds a RecyclerView a mixed list of favorite book lists and topics, with a placeholder row when
 * the list is empty. setData replaces the contents and inserts a NoData marker if nothing remains,
 * while addData appends to whatever is already held. getItemViewType maps each element's runtime
 * class to a type code, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * passes the element to that holder's bindData. Tapping a book-list or topic row opens its detail
 * screen, casting the adapter's context to Activity, so that context must be an Activity or clicks
 * throw.
 */
package com.midero.novel.page.myfavorite

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.bean.BookListDetail
import com.midero.novel.bean.HotTopicDetails
import com.midero.novel.page.booklistdetail.BookListDetailActivity
import com.midero.novel.page.topic.topicdetail.TopicDetailActivity
import com.midero.novel.utils.ImageLoaderHelper
import kotlinx.android.extensions.LayoutContainer

class MyFavoriteAdapter(var context: Context) : RecyclerView.Adapter<MyFavoriteAdapter.BaseVH>() {

    /**
     * Holds BookListDetail, HotTopicDetails or NoData elements; because the type is Any, nothing
     * stops other objects from being added.
     */
    private val data = mutableListOf<Any>()
    private val layoutInflater = LayoutInflater.from(context)

    companion object {
        const val TYPE_NONE = 0
        const val TYPE_BOOK_LIST = 1
        const val TYPE_TOPIC = 2
    }

    fun setData(list: List<Any>?) {
        data.clear()
        if (list != null) {
            data.addAll(list)
        }
        // For example, a null or empty list leaves one NoData element, so getItemCount returns 1
        // and the empty-state layout is shown.
        if (data.size == 0) {
            data.add(NoData())
        }
        notifyDataSetChanged()
    }

    fun addData(list: List<Any>?){
        if (list != null) {
            data.addAll(list)
        }
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        val itemData = data[position]
        // Any element that is neither BookListDetail nor NoData gets TYPE_TOPIC, and
        // TopicVH.bindData returns without binding anything that is not HotTopicDetails.
        return when (itemData) {
            is BookListDetail -> TYPE_BOOK_LIST
            is NoData -> TYPE_NONE
            else -> TYPE_TOPIC
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        return when (viewType) {
            TYPE_NONE -> NoDataVH(layoutInflater.inflate(R.layout.item_my_favor_no_data, parent, false))
            TYPE_BOOK_LIST -> BookListVH(layoutInflater.inflate(R.layout.item_my_favor_book_list, parent, false))
            else -> TopicVH(layoutInflater.inflate(R.layout.item_my_favor_topic, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: BaseVH, position: Int) {
        holder.bindData(data[position])
    }

    /**
     * containerView is force-unwrapped, so constructing a holder with a null view throws.
     */
    abstract class BaseVH(override val containerView: View?) : RecyclerView.ViewHolder(containerView!!),
        View.OnClickListener, LayoutContainer {
        abstract fun bindData(any: Any?)
    }

    // Placeholder item shown when the list is empty
    class NoData

    inner class NoDataVH(view: View?) : BaseVH(view) {
        override fun bindData(any: Any?) {

        }

        override fun onClick(v: View?) {

        }
    }

    inner class BookListVH(view: View?) : BaseVH(view) {
        var itemData: BookListDetail? = null

        init {
            view?.setOnClickListener(this)
        }

        override fun bindData(any: Any?) {
            // itemData is stored so that onClick knows which entry this recycled row currently
            // shows.
            if (any !is BookListDetail) return
            itemData = any
            itemView.findViewById<TextView>(R.id.bookListName).text = any.title
            itemView.findViewById<TextView>(R.id.bookListDescTv).text = any.content
            itemView.findViewById<TextView>(R.id.bookListAuthorTv).text = any.nickname
            ImageLoaderHelper.load(itemView.findViewById(R.id.bookListAuthorIv), any.avatar)
            // The counts are shown with fixed suffixes; for example, a collect_num of 12 renders
            // as "12收藏".
            itemView.findViewById<TextView>(R.id.bookListFavorCountTv).text = "${any.collect_num}收藏"
            itemView.findViewById<TextView>(R.id.bookListBookCountTv).text = "${any.book_count}本"

            val coverList = any.cover
            // A slot past the end of the list loads null, which clears the recycled view's image.
            ImageLoaderHelper.load(itemView.findViewById(R.id.bookListCoverIv1), coverList?.getOrNull(0))
            ImageLoaderHelper.load(itemView.findViewById(R.id.bookListCoverIv2), coverList?.getOrNull(1))
            ImageLoaderHelper.load(itemView.findViewById(R.id.bookListCoverIv3), coverList?.getOrNull(2))
        }

        override fun onClick(v: View?) {
            // If no item has been bound, the id falls back to 1.
            BookListDetailActivity(context as Activity, itemData?.id ?: 1)
        }
    }

    inner class TopicVH(view: View?) : BaseVH(view) {
        var itemData: HotTopicDetails? = null

        init {
            view?.setOnClickListener(this)
        }

        override fun bindData(any: Any?) {
            if (any !is HotTopicDetails) return
            itemData = any
            itemView.findViewById<TextView>(R.id.topicNameTv).text = any.title
            itemView.findViewById<TextView>(R.id.topicDescTv).text = any.content
            ImageLoaderHelper.load(itemView.findViewById(R.id.topicIv), any.cover)
        }

        override fun onClick(v: View?) {
            // If no item has been bound, show_type falls back to 0 and id falls back to 1.
            TopicDetailActivity.invoke(context as Activity, itemData?.show_type ?: 0, itemData?.id ?: 1)
        }
    }
}
