/*
 * Feeds a RecyclerView with a top block of three buttons and a status tip, followed by titled
 * sections of book tiles, each with a footer. All rows live in an XList under view-type keys.
 * getItemViewType, getItemCount and onBindViewHolder all read from it, so the key an item is added
 * under picks both its holder and its grid span. The constructor adds the row skeleton with empty
 * book lists and attaches a four-column grid to the given RecyclerView. setAllRead and
 * setSimilarBook later fill the book lists and refresh, and taps on the top buttons go to a
 * registered EventListener.
 */
package com.midero.novel.page.read.readmore

import android.app.Activity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.midero.novel.R
import com.midero.novel.bean.Books
import com.midero.novel.commonViews.CateTitleView
import com.midero.novel.page.detail.BookDetailActivity
import com.midero.novel.utils.ImageLoaderHelper
import com.midero.novel.utils.XList
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_short.*
import kotlinx.android.synthetic.main.more_item_top.*
import kotlinx.android.synthetic.main.view_detail_title.*

class ReadMoreActivityAdapter(context: Activity, rv: RecyclerView?, book: Books.Book?) : RecyclerView.Adapter<ReadMoreActivityAdapter.BaseVH>() {

    // Kept as the Activity passed in; DataVH casts it back to Activity to open the detail screen.
    private var mContext = context
    private var mRv = rv
    // Only its status is read, by ShuJiaVH; a null book takes the non-zero branch there.
    private var mbook = book
    private var mLayoutInflater: LayoutInflater = LayoutInflater.from(context)

    // These ints serve both as XList keys and as RecyclerView view types, so onCreateViewHolder
    // and the span lookup must both handle any new value.
    private val TYPE_TITLE_ALL_READ = 1
    private val TYPE_DATA_ALL_READ = 2
    private val TYPE_BACK_TO_SHUJIA = 3

    private val TYPE_TITLE_SIMILAR = 4
    private val TYPE_DATA_SIMILAR = 5


    private val TYPE_FOOT_ALL_READ = 11
    private val TYPE_FOOT_SIMILAR = 12

    private val mData = XList()


    // Titles, footers and the top row are added before any book data exists, so they show while
    // the book sections are still empty.
    init {
        mData.addAll(TYPE_BACK_TO_SHUJIA, listOf("返回书架"))
        mData.add(TYPE_FOOT_ALL_READ, null)
        mData.add(TYPE_TITLE_SIMILAR, TitleData("相似书籍"))
        mData.addAll(TYPE_DATA_SIMILAR, ArrayList<Books.Book>())
        mData.add(TYPE_FOOT_SIMILAR, null)

        mData.add(TYPE_TITLE_ALL_READ, TitleData("大家都在看"))
        mData.addAll(TYPE_DATA_ALL_READ, ArrayList<Books.Book>())
        setLayoutManager()
    }

    private fun setLayoutManager() {
        // Four columns match the four-book cap in the setters: 4 books × span 1 fill exactly one
        // row, while a title with span 4 takes a row alone.
        val manager = GridLayoutManager(mContext, 4)
        // Book items take one of four columns, every other row spans the full width.
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val viewType = getItemViewType(position)
                return when (viewType) {
                    TYPE_DATA_SIMILAR, TYPE_DATA_ALL_READ -> {
                        1
                    }
                    else -> {
                        4
                    }
                }
            }
        }
        // With a null rv the grid is attached nowhere.
        mRv?.layoutManager = manager
    }

    // putAll with a null list is called on the section before adding, then only indices 0–3 are
    // kept; e.g. 7 books gives 4 tiles, and a null list adds none. The whole list is then rebound.
    fun setAllRead(list: List<Books.Book>?) {
        mData.putAll(TYPE_DATA_ALL_READ, null)
        list?.let {
            mData.addAll(TYPE_DATA_ALL_READ, it.filterIndexed { index, book -> index < 4 })
        }
        notifyDataSetChanged()
    }

    // Same steps as setAllRead, applied to the similar-books section.
    fun setSimilarBook(list: List<Books.Book>?) {
        mData.putAll(TYPE_DATA_SIMILAR, null)
        list?.let {
            mData.addAll(TYPE_DATA_SIMILAR, it.filterIndexed { index, book -> index < 4 })
        }
        notifyDataSetChanged()
    }

    // Title and footer kinds each share one layout across both sections; any type not matched,
    // including both data types, falls to item_short with DataVH.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReadMoreActivityAdapter.BaseVH {

        return if (viewType == TYPE_TITLE_ALL_READ || viewType == TYPE_TITLE_SIMILAR) {
            val view = mLayoutInflater.inflate(R.layout.view_detail_title, parent, false)
            TitleVH(view)
        } else if (viewType == TYPE_FOOT_SIMILAR || viewType == TYPE_FOOT_ALL_READ) {
            val view = mLayoutInflater.inflate(R.layout.view_detail_footer, parent, false)
            FooterVH(view)
        } else if (viewType == TYPE_BACK_TO_SHUJIA) {
            val view = mLayoutInflater.inflate(R.layout.more_item_top, parent, false)
            ShuJiaVH(view)
        } else {
            val view = mLayoutInflater.inflate(R.layout.item_short, parent, false)
            DataVH(view)
        }
    }

    internal inner class TitleData(var mTitle: String)


    override fun getItemViewType(position: Int): Int {
        return mData.getItemType(position)
    }

    override fun getItemCount(): Int {
        return mData.size()
    }

    override fun onBindViewHolder(holder: ReadMoreActivityAdapter.BaseVH, position: Int) {
        // Each holder casts the item to the type it expects, so an item added under a key meant
        // for another kind throws ClassCastException here.
        holder.bindData(mData.getItem(position))
    }

    // The synthetic view references in subclasses resolve against containerView; the !! throws if
    // a null view is passed.
    open inner class BaseVH(override val containerView: View?) : RecyclerView.ViewHolder(containerView!!), LayoutContainer {
        open fun bindData(o: Any?) {}
    }

    internal inner class TitleVH(itemView: View?) : BaseVH(itemView) {

        var mItemData: TitleData? = null

        /**
         * A null item returns early and leaves the view as it was.
         */
        override fun bindData(o: Any?) {
            if (o == null) return
            mItemData = (o as TitleData)
            ct_cate.setTitle(mItemData?.mTitle)
            ct_cate.setLeaderResource(R.drawable.ic_man)
        }
    }

    internal inner class DataVH(itemView: View) : BaseVH(itemView), View.OnClickListener {
        init {
            itemView.setOnClickListener(this)
        }

        var mItemData: Books.Book? = null
        override fun bindData(o: Any?) {
            if (o == null) return
            mItemData = (o as Books.Book)
            ImageLoaderHelper.load(iv_short_icon, mItemData?.cover)
            tv_short_book_name.text = mItemData?.book_name
            tv_short_author.text = mItemData?.author
        }

        override fun onClick(v: View) {
            // Before any bind, mItemData is null and book id 0 is passed.
            BookDetailActivity.start(mContext as Activity, mItemData?.book_id ?: 0)
        }
    }

    inner class SimilarVH(itemView: View?) : BaseVH(itemView), View.OnClickListener {
        var mItemData: Books.Book? = null
        private var mIconIv: SimpleDraweeView? = null
        private var mBookNameTv: TextView? = null
        private var mAuthorTv: TextView? = null


        init {
            mIconIv = itemView?.findViewById(R.id.iv_book_face)
            mBookNameTv = itemView?.findViewById(R.id.tv_book_name)
            mAuthorTv = itemView?.findViewById(R.id.tv_book_author)
            itemView?.setOnClickListener(this)
        }

        override fun bindData(o: Any?) {
            mItemData = o as Books.Book?
            mItemData?.let {
                ImageLoaderHelper.load(mIconIv, it.cover)
                mBookNameTv?.text = it.book_name
                mAuthorTv?.text = it.author
            }
        }

        override fun onClick(v: View?) {
            mItemData?.let {
                BookDetailActivity.start(mContext as Activity, it.book_id)
            }
        }

    }

    // bindData ignores its argument: the tip depends only on the adapter's book, where status 0
    // shows one message and any other status, or a null book, shows the other.
    inner class ShuJiaVH(itemView: View?) : BaseVH(itemView), View.OnClickListener {
        init {
            mConLeft.setOnClickListener(this)
            mConMid.setOnClickListener(this)
            mConright.setOnClickListener(this)
        }

        override fun bindData(o: Any?) {
            if (mbook?.status == 0) {
                mTvTip.text = "作者努力更新中，后续章节敬请期待！"
            } else {
                mTvTip.text = "恭喜，又读完一本！"
            }
        }

        /**
         * Maps the left, middle and right buttons to codes 1, 2 and 3 for onClickTop; with no
         * listener set, a tap does nothing.
         */
        override fun onClick(v: View?) {
            if (v == mConLeft) {
                mEventListener?.onClickTop(1)
            } else if (v == mConMid) {
                mEventListener?.onClickTop(2)
            } else if (v == mConright) {
                mEventListener?.onClickTop(3)
            }
        }
    }

    // Footer rows carry no data; the inherited empty bindData leaves the inflated layout as is.
    internal inner class FooterVH(itemView: View?) : BaseVH(itemView)

    //========================================EventListener================================================
    var mEventListener: EventListener? = null

    // Replaces any earlier listener; only ShuJiaVH clicks call it.
    fun setEventListener(l: EventListener) {
        this.mEventListener = l
    }

    interface EventListener {
        fun onClickTop(type: Int)
    }

}
