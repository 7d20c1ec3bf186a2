/*
 * Backs a RecyclerView that shows a back-to-shelf row, title rows and book cells, with its content
 * kept in an XList keyed by view type. The constructor seeds each type's entries and installs a
 * three-column GridLayoutManager on the given RecyclerView. setAllRead and setSimilarBook then
 * replace the book entries and refresh the whole list. Position, type and item lookups all go
 * through XList, and each view type picks a view holder. Tapping a book dismisses the dialog and
 * opens a book detail screen, while tapping the shelf row reports to the EventListener.
 */
package com.midero.novel.page.read.readmore

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.midero.novel.R
import com.midero.novel.bean.Books
import com.midero.novel.page.detail.BookDetailActivity
import com.midero.novel.utils.XList
import com.midero.novel.utils.ImageLoaderHelper

/**
 * 阅读页“更多”弹窗中的列表适配器
 */
class ReadMoreAdapter(context: Context, rv: RecyclerView?, bookId: Int,readMoreDialog:Dialog) : RecyclerView.Adapter<ReadMoreAdapter.BaseVH>() {
    /**
     * View type ids, also used as XList keys; the two data types share one holder and take one
     * grid span each.
     */
    private val TYPE_TITLE_ALL_READ = 1
    private val TYPE_DATA_ALL_READ = 2
    private val TYPE_BACK_TO_SHUJIA = 3
    private val TYPE_TITLE_SIMILAR = 4
    private val TYPE_DATA_SIMILAR = 5

    private var mContext:Context = context
    private var  mReadMoreDialog:Dialog = readMoreDialog
    private var mRv = rv
    private var mLayoutInflater: LayoutInflater = LayoutInflater.from(context)
    private val mData = XList()

    var mEventListener:EventListener?= null

    init {
        // The title and shelf entries are fixed one-string lists; the two data lists start empty
        // and are filled by the setters.
        mData.putAll(TYPE_BACK_TO_SHUJIA, listOf("返回书架"))
        mData.putAll(TYPE_TITLE_SIMILAR, listOf("相似书籍"))
        mData.putAll(TYPE_DATA_SIMILAR, ArrayList<Books.Book>())

        mData.putAll(TYPE_TITLE_ALL_READ, listOf("大家都在看"))
        mData.putAll(TYPE_DATA_ALL_READ, ArrayList<Books.Book>())

        setLayoutManager()
    }

    private fun setLayoutManager() {
        // There are three spans per row. A book cell takes 1 span, so three similar books fill one
        // row. Every other type takes all 3 spans and sits alone on its row.
        val manager = GridLayoutManager(mContext, 3)
        // 书籍条目每行三个，其余条目占满一行
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val type = getItemViewType(position)
                return when (type) {
                    TYPE_DATA_SIMILAR,
                    TYPE_DATA_ALL_READ -> {
                        1
                    }
                    else -> {
                        3
                    }
                }
            }

        }
        // With a null RecyclerView no layout manager is set, and the span rules are never used.
        mRv?.layoutManager = manager
    }

    /**
     * Passes null for the type first, then stores at most the first three books: a list of five
     * keeps indexes 0 to 2, and a null list leaves only the null put before the full refresh.
     */
    fun setAllRead(list: List<Books.Book>?) {
        mData.putAll(TYPE_DATA_ALL_READ, null)
        list?.apply {
            val subList = list.filterIndexed { index, _ -> index < 3 }
            mData.putAll(TYPE_DATA_ALL_READ, subList)
        }
        notifyDataSetChanged()
    }

    /**
     * Same trimming to three books as setAllRead, applied to the similar-books type.
     */
    fun setSimilarBook(list: List<Books.Book>?) {
        mData.putAll(TYPE_DATA_SIMILAR, null)
        list?.apply {
            val subList = list.filterIndexed { index, _ -> index < 3 }
            mData.putAll(TYPE_DATA_SIMILAR, subList)
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        if (viewType == TYPE_TITLE_ALL_READ || viewType == TYPE_TITLE_SIMILAR) {
            return TitleVH(mLayoutInflater.inflate(R.layout.item_rm_title, parent, false))
        }else if(viewType == TYPE_BACK_TO_SHUJIA) {
            return ShuJiaVH(mLayoutInflater.inflate(R.layout.item_back_shujia, parent, false))
        }
        // Both data types fall through to SimilarVH.
        return SimilarVH(mLayoutInflater.inflate(R.layout.item_similar_data, parent, false))
    }

    override fun getItemViewType(position: Int): Int {
        return mData.getItemType(position)
    }

    override fun getItemCount(): Int {
        return mData.size()
    }

    override fun onBindViewHolder(holder: BaseVH, position: Int) {
        val item = mData.getItem(position)
        holder.bindData(item)
    }

    fun setEventListener(l: EventListener) {
        mEventListener = l
    }
    /**
     * The !! makes construction throw if itemView is null.
     */
    abstract class BaseVH(itemView: View?):RecyclerView.ViewHolder(itemView!!) {
        abstract fun bindData(any:Any?)
    }
    inner class TitleVH(itemView: View?) : BaseVH(itemView) {
        var mTitleNameTv:TextView?= itemView?.findViewById(R.id.tv_titlename)
        /**
         * Shows the entry's toString, so title rows display their seeded strings.
         */
        override fun bindData(any: Any?) {
                mTitleNameTv?.text = any.toString()
        }

    }

    inner class SimilarVH(itemView: View?) : BaseVH(itemView), View.OnClickListener {
        private var mIconIv :SimpleDraweeView? = itemView?.findViewById(R.id.iv_book_face)
        private var mBookNameTv:TextView? = itemView?.findViewById(R.id.tv_book_name)
        private var mAuthorTv:TextView? = itemView?.findViewById(R.id.tv_book_author)
        init {
            itemView?.setOnClickListener(this)
        }

        var mItemData:Books.Book?= null

        override fun bindData(any: Any?) {
            // The cast needs the entry to be a Books.Book or null; any other entry throws
            // ClassCastException.
            mItemData = any as Books.Book?
            mItemData?.apply {
                ImageLoaderHelper.load(mIconIv,this.cover)
                mBookNameTv?.text =book_name
                mAuthorTv?.text=author
            }
        }

        override fun onClick(p0: View?) {
            mItemData?.let {
                // 关闭弹窗并打开书籍详情
                mReadMoreDialog.dismiss()
                // The cast requires the adapter's context to be an Activity.
                BookDetailActivity.start(mContext as Activity, it.book_id)
            }
        }


    }


    inner class ShuJiaVH(itemView: View?):BaseVH(itemView), View.OnClickListener {
        init {
            itemView?.setOnClickListener(this)
        }

        /**
         * Nothing is bound here; the row shows only its inflated layout.
         */
        override fun bindData(any: Any?) {

        }

        override fun onClick(v: View?) {
            mEventListener?.onClickShujia()
        }

    }
    /**
     * onClickShujia is called by the shelf row's click handler; the listener is set through
     * setEventListener or the public mEventListener property.
     */
    interface EventListener {
        fun onClicksource(bookId:Int)
        fun onClickShujia()
    }


}
